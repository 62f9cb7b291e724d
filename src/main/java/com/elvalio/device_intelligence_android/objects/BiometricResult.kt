/*
 * Bundles biometric availability, a level string and a changed flag for native analysis.
 */
package com.elvalio.device_intelligence_android.objects

data class BiometricResult(
    val isAvailable: Boolean,
    val level: String,
    val isChanged: Boolean
)
