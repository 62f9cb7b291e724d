/*
 * Wraps a biometric authentication failure in a message supplied by the caller.
 */
package com.elvalio.device_intelligence_android

class BiometricAuthError(message : String) : ElvalioException(message)
