/*
 * Implements the public Elvalio entry points on top of process-wide state kept in the companion
 * object. initialize records the merchant credentials, installs a crash handler and starts
 * ErrorReporterService. setup wraps an activity in a fresh ElvalioSettings for the analysis.
 * ElvalioSettings.analyze reads isInitialized, so initialize must run before any analysis.
 */
package com.elvalio.device_intelligence_android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.annotation.RequiresApi

import com.elvalio.device_intelligence_android.interfaces.Elvalio
import com.elvalio.device_intelligence_android.services.ErrorReporterService
import com.elvalio.device_intelligence_android.utilities.Analyzer
import com.elvalio.device_intelligence_android.utilities.SecureKeyManager
import com.elvalio.device_intelligence_android.utilities.SharedPreferenceManager

internal class ElvalioImpl : Elvalio {
    /**
     * Only the first call has any effect; later calls return at once, even when they pass
     * different keys.
     */
    override fun initialize(context: Context, merchantKey: String, merchantAppId: String) {
        if (isInitialized)
            return
        Companion.merchantKey = merchantKey
        Companion.merchantAppId = merchantAppId
        // Both the crash handler and the service intent use the application context, so the
        // caller's activity is not held.
        ErrorReporterService.installCrashHandler(context.applicationContext)
        context.startService(Intent(context.applicationContext, ErrorReporterService::class.java))
        isInitialized = true
    }

    override fun setup(activity: Activity): ElvalioSettings {
        return ElvalioSettings(Analyzer(activity))
    }

    /**
     * Removes each stored account's encrypted string and IV parameter first, then
     * SecureKeyManager.generateKey creates the replacement key.
     */
    @RequiresApi(value = Build.VERSION_CODES.N)
    override fun generateNewSecretKey(context: Context) {
        val manager = SharedPreferenceManager(context)
        manager.getAccountIndexSet().forEach {
            manager.removeEncryptedString(it.toInt())
            manager.removeIVParameter(it.toInt())
        }
        SecureKeyManager.generateKey()
    }

    override fun getAppSignatures(context: Context): List<String> {
        return NativeAnalyzer.getAppSignatures(context)
    }

    /**
     * Stored in the companion object, so the value is shared by every instance and overwritten on
     * each call.
     */
    override fun setAdditionalSettings(settings: String) {
        storedAdditionalSettings = settings
    }


    /**
     * Plain mutable vars, so every ElvalioImpl and any reader in this package see the same values.
     */
    companion object {
        var merchantAppId : String = ""
        var merchantKey : String = ""
        /**
         * initialize sets this flag, and ElvalioSettings.analyze checks it before starting work.
         */
        var isInitialized = false

        var storedAdditionalSettings : String = ""

        var sdkVersion = BuildConfig.VERSION_NAME
    }
}
