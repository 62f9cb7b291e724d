/*
 * Fixed-message error for when biometric hardware or a keyguard is missing or unavailable.
 */
package com.elvalio.device_intelligence_android

class BiometricUnavailableError : ElvalioException(
    "User can't authenticate because there is no suitable hardware " +
            "(e.g. no biometric sensor or no keyguard) or the hardware is unavailable."
)
