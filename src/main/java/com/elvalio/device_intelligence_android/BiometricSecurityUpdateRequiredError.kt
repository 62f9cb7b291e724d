package com.elvalio.device_intelligence_android

/**
 * Reported when a security vulnerability was found and the sensor is unusable until an update.
 */
class BiometricSecurityUpdateRequiredError : ElvalioException(
    "User can't authenticate because a security vulnerability has been discovered with one or more hardware sensors."
)
