/*
 * Runs the native device analysis for an activity, optionally preceded by a biometric prompt.
 * Below Android M, or when the settings disable the popup, analysis receives a fixed unavailable,
 * LOW, unchanged result. Otherwise the prompt runs first and its changed flag goes into the result
 * passed to NativeAnalyzer.analyze along with the stored SDK values.
 */
package com.elvalio.device_intelligence_android.utilities

import android.app.Activity
import android.os.Build
import com.elvalio.device_intelligence_android.ElvalioImpl
import com.elvalio.device_intelligence_android.ElvalioSettings
import com.elvalio.device_intelligence_android.NativeAnalyzer
import com.elvalio.device_intelligence_android.objects.AnalyzeResult
import com.elvalio.device_intelligence_android.objects.BiometricResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class Analyzer(private val activity: Activity) {

    suspend fun analyze(settings: ElvalioSettings): AnalyzeResult {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !settings.isBiometricPopup())
            return NativeAnalyzer.analyze(activity, settings,
                ElvalioImpl.storedAdditionalSettings, ElvalioImpl.sdkVersion, ElvalioImpl.merchantKey, ElvalioImpl.merchantAppId,
                BiometricResult(false, "LOW", false))

        // The prompt is UI work, so it runs on the main dispatcher; analyze suspends until
        // openBiometric returns.
        val isBiometricChanged = withContext(Dispatchers.Main) {
            BiometricAuthenticator().openBiometric(activity, settings.isBiometricLevelHigh(), "abc123", settings.getBiometricMessage())
        }

        return NativeAnalyzer.analyze(activity, settings,
            ElvalioImpl.storedAdditionalSettings, ElvalioImpl.sdkVersion, ElvalioImpl.merchantKey, ElvalioImpl.merchantAppId,
            BiometricResult(settings.isBiometricPopup(), if (settings.isBiometricLevelHigh()) "HIGH" else "LOW", isBiometricChanged)
        )
    }
}
