/*
 * Builder-style options for a single analysis run. Each with* method stores a flag and returns
 * this same object, so calls can be chained, and the matching is* or get* method reads the value
 * back. The permission and API annotations are lint hints only; the setters just store the flag.
 * analyze checks that ElvalioImpl was initialized, then starts a new thread that runs
 * AnalyzeRunner with this object and the callback. simSwap is not an option; it holds an outcome
 * written through setSimSwapFromNative.
 */
package com.elvalio.device_intelligence_android

import android.Manifest
import android.os.Build

import androidx.annotation.RequiresApi
import androidx.annotation.RequiresPermission

import com.elvalio.device_intelligence_android.objects.AnalyzeResult
import com.elvalio.device_intelligence_android.utilities.Analyzer

import kotlinx.coroutines.runBlocking

/**
 * The analyzer is built from the activity passed to ElvalioImpl.setup.
 */
class ElvalioSettings(internal val analyzer: Analyzer) {
    //optional
    private var location = false
    private var simNumbersAndOperators = false
    private var vpn = false
    private var biometricPopup = false
    private var biometricLevelHigh = false
    private var otpSpammingFunction = false
    private var accountTakeoverFunction = false
    private var suspiciousAppFunction = false
    private var appTamperingFunction = false
    private var promoAbuseFunction = false
    private var simSwapDetectionFunction = false

    /**
     * Holds a result rather than an option; only setSimSwapFromNative writes it, and isSimSwap
     * reads it.
     */
    private var simSwap = false

    private var biometricMessage = "Biometric Required"
    /**
     * Publicly readable, but it can only be set through withAccountTakeoverFunction.
     */
    var userIdentifier = ""
        private set
    private var promos = ArrayList<String>() //promo IDs



    /**
     * Each call creates its own thread, and runBlocking keeps that thread alive until the suspend
     * lambda finishes.
     */
    private fun runOnAnotherThread(runnable: suspend () -> Unit) {
        Thread {
            runBlocking {
                runnable()
            }
        }.start()
    }

    /**
     * JvmOverloads gives Java a no-argument overload that turns the option on.
     */
    @JvmOverloads
    @RequiresPermission(anyOf = ["android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"])
    fun withLocation(value : Boolean = true) : ElvalioSettings {
        location = value
        return this
    }
    fun isLocation() : Boolean { return location }

    @JvmOverloads
    @RequiresApi(value = Build.VERSION_CODES.LOLLIPOP_MR1)
    @RequiresPermission(allOf = [Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PHONE_STATE])
    fun withSimNumbersAndOperators(value : Boolean = true) : ElvalioSettings {
        simNumbersAndOperators = value
        return this
    }
    fun isSimNumbersAndOperators() : Boolean { return simNumbersAndOperators }

    @JvmOverloads
    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    fun withVpn(value : Boolean = true) : ElvalioSettings {
        vpn = value
        return this
    }
    fun isVpn() : Boolean { return vpn }

    @JvmOverloads
    @RequiresApi(value = Build.VERSION_CODES.M)
    fun withBiometricPopup(value : Boolean = true) : ElvalioSettings {
        biometricPopup = value
        return this
    }
    fun isBiometricPopup() : Boolean { return biometricPopup }

    @JvmOverloads
    @RequiresApi(value = Build.VERSION_CODES.N)
    fun withBiometricLevelHigh(value : Boolean = true) : ElvalioSettings {
        biometricLevelHigh = value
        return this
    }
    fun isBiometricLevelHigh() : Boolean { return biometricLevelHigh }

    /**
     * Has no default argument, so a message is always required.
     */
    fun setBiometricMessage(message : String) : ElvalioSettings {
        biometricMessage = message
        return this
    }
    fun getBiometricMessage() : String { return biometricMessage }

    @JvmOverloads
    fun withOtpSpammingFunction(value : Boolean = true) : ElvalioSettings {
        otpSpammingFunction = value
        return this
    }
    fun isOtpSpammingFunction() : Boolean { return otpSpammingFunction }

    /**
     * The identifier is stored even when value is false.
     */
    @JvmOverloads
    fun withAccountTakeoverFunction(userIdentifier : String, value: Boolean = true): ElvalioSettings {
        this.userIdentifier = userIdentifier
        accountTakeoverFunction = value
        return this
    }
    fun isAccountTakeoverFunction() : Boolean { return accountTakeoverFunction }

    @JvmOverloads
    fun withSuspiciousAppFunction(value: Boolean = true) : ElvalioSettings {
        suspiciousAppFunction = value
        return this
    }
    fun isSuspiciousAppFunction(): Boolean { return suspiciousAppFunction }

    @JvmOverloads
    fun withAppTamperingFunction(value : Boolean = true) : ElvalioSettings {
        appTamperingFunction = value
        return this
    }
    fun isAppTamperingFunction() : Boolean { return appTamperingFunction }

    /**
     * The promo list is replaced on each call, not appended to. For example, calling it with "a"
     * and "b" stores [a, b] and sets the flag. A later call with no IDs empties the list. Kotlin
     * callers must name value, because it follows the vararg.
     */
    @JvmOverloads
    fun withPromoAbuseFunction(vararg promoIds : String, value : Boolean = true) : ElvalioSettings {
        promos.clear()
        promos.addAll(promoIds)
        promoAbuseFunction = value
        return this
    }
    fun isPromoAbuseFunction() : Boolean { return promoAbuseFunction }
    /**
     * Returns the backing list itself, so a later withPromoAbuseFunction call changes what earlier
     * callers hold.
     */
    fun getPromos() : List<String> { return promos }

    @JvmOverloads
    @RequiresApi(value = Build.VERSION_CODES.LOLLIPOP_MR1)
    @RequiresPermission(allOf = [Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PHONE_STATE])
    fun withSimSwapDetectionFunction(value: Boolean = true): ElvalioSettings {
        simSwapDetectionFunction = value
        return this
    }
    fun isSimSwapDetectionFunction() : Boolean { return simSwapDetectionFunction }
    fun isSimSwap() : Boolean { return simSwap }

    @JvmName("setSimSwapFromNative")
    fun setSimSwapFromNative(value : Boolean){
        simSwap = value
    }

    /**
     * Before initialize, the callback runs at once on the calling thread with an
     * UninitializedException result. Otherwise AnalyzeRunner runs the analysis on a background
     * thread and the callback gets its result, or its error, later on the main thread.
     */
    fun analyze(callback: (AnalyzeResult) -> Unit) {
        // Without initialization, the callback runs right away on the calling thread and no thread
        // is started.
        if (!ElvalioImpl.isInitialized) {
            callback(AnalyzeResult(UninitializedException()))
            return
        }
        // Concurrent analyze calls each get a thread and share this same settings object.
        runOnAnotherThread {
            AnalyzeRunner(this, callback)()
        }
    }
}
