package com.elvalio.device_intelligence_android

import android.app.Activity
import android.content.Context

import com.elvalio.device_intelligence_android.objects.AnalyzeResult
import com.elvalio.device_intelligence_android.objects.BiometricResult

/**
 * The native-analyzer library is loaded the first time this object is used. The external functions
 * below bind to it.
 */
internal object NativeAnalyzer {
    init {
        System.loadLibrary("native-analyzer")
    }

    /**
     * A native method that takes in different parameters and analyzes the provided information, returning AnalyzeResult.
     *
     * @param activity The current activity to analyze.
     * @param elvalioSettings The settings of the current analysis.
     * @param additionalSettings Additional settings set by the app.
     * @param sdkVersion The version of this SDK.
     * @param merchantKey The key of the merchant.
     * @param merchantAppId The application ID of the merchant.
     * @param biometricResult The result of the biometric authentication.
     * @return AnalyzeResult of the analysis.
     */
    external fun analyze(
        activity: Activity,
        elvalioSettings: ElvalioSettings,
        additionalSettings: String,
        sdkVersion: String,
        merchantKey: String,
        merchantAppId: String,
        biometricResult: BiometricResult,
    ): AnalyzeResult

    /**
     * Retrieves the app signatures for the given context
     *
     * @param context The context for which to retrieve the app signatures.
     * @return A list of app signatures in string.
     */
    external fun getAppSignatures(context: Context): List<String>

    /**
     * Retrieves the app package name
     *
     * @param context The context for which to retrieve the app package name.
     * @return app's package name
     */
    external fun getAppPackage(context: Context): String
}
