package com.elvalio.device_intelligence_android

/**
 * Carries the raw server response; the exception message is empty.
 */
class ResponseException(val response: Any) : ElvalioException("")
