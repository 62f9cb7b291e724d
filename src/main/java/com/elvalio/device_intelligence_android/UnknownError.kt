package com.elvalio.device_intelligence_android

/**
 * Wraps an exception, using its stack trace as the message when it has none.
 */
class UnknownError(e : Exception) : ElvalioException(e.message?:e.stackTraceToString())
