/*
 * Declares the SDK entry points as an interface whose methods all have default bodies that throw
 * NotImplementedError. An implementation must override every method its callers use, or the call
 * fails at runtime.
 */
package com.elvalio.device_intelligence_android.interfaces

import android.app.Activity
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import com.elvalio.device_intelligence_android.ElvalioSettings

public interface Elvalio {

    /** Sets up the SDK for the given activity
     *  @param activity the activity
     *  */
    public fun setup(activity: Activity): ElvalioSettings {
        throw NotImplementedError()
    }

    /**
     * Declares no return value, so an implementation reports setup failures only by throwing.
     */
    public fun initialize(context: Context, merchantKey: String, merchantAppId: String) {
        throw NotImplementedError()
    }

    /**
     * Generates a new secret key.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    public fun generateNewSecretKey(context: Context) {
        throw NotImplementedError()
    }

    public fun getAppSignatures(context: Context): List<String> {
        throw NotImplementedError()
    }

    public fun setAdditionalSettings(settings: String) {
        throw NotImplementedError()
    }
}
