/*
 * Fixed-message error for devices with no biometric or device credential enrolled.
 */
package com.elvalio.device_intelligence_android

class BiometricNoneEnrolledError : ElvalioException(
    "User can't authenticate because no biometric or device credential is enrolled."
)
