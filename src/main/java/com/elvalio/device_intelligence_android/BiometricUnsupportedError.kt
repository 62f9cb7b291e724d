/*
 * Fixed-message error for biometric options the running Android version cannot support.
 */
package com.elvalio.device_intelligence_android

class BiometricUnsupportedError : ElvalioException(
    "User can't authenticate because the specified options are incompatible with the current Android version."
)
