/*
 * Signals a failed server connection; a null message falls back to default text.
 */
package com.elvalio.device_intelligence_android

class BadConnectionException(message: String? = null) : ElvalioException(message ?: "Failed to reach server.")
