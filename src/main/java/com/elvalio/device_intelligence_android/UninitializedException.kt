package com.elvalio.device_intelligence_android

/**
 * Fixed-message error for any use of the SDK before initialize.
 */
class UninitializedException : ElvalioException("Elvalio init has to be called first!")
