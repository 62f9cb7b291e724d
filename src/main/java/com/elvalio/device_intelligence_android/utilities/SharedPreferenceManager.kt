/*
 * Stores, per integer account index, one encrypted string and the IV it needs, as two separate
 * entries in a private preferences file. IVs are written as NO_WRAP Base64 and decoded back into
 * an IvParameterSpec on load. Each value is saved and removed on its own, and every write goes
 * through apply, so it is asynchronous.
 */
package com.elvalio.device_intelligence_android.utilities

import android.content.Context
import android.util.Base64
import javax.crypto.spec.IvParameterSpec

/**
 * Keeps the encrypted biometric marker and its IV for each account index in the app's
 * SharedPreferences, under the keys "encrypted_<index>" and "iv_<index>".
 */
class SharedPreferenceManager(context: Context) {
    private val preferences = context.getSharedPreferences("elvalio-biometric", Context.MODE_PRIVATE)

    /** The account indexes that hold a string or an IV. */
    fun getAccountIndexSet(): Set<String> {
        // This strips everything up to the first '_', so "encrypted_3" and "iv_3" both give "3"
        // and collapse into one entry. A key without '_' would be kept whole.
        return preferences.all.keys.map { it.substringAfter('_') }.toSet()
    }

    fun saveEncryptedString(index: Int, value: String) {
        preferences.edit().putString("encrypted_$index", value).apply()
    }

    fun loadEncryptedString(index: Int): String? {
        return preferences.getString("encrypted_$index", null)
    }

    fun removeEncryptedString(index: Int) {
        preferences.edit().remove("encrypted_$index").apply()
    }

    fun saveIVParameter(index: Int, iv: IvParameterSpec) {
        preferences.edit().putString("iv_$index", Base64.encodeToString(iv.iv, Base64.NO_WRAP)).apply()
    }

    fun loadIvParameter(index: Int): IvParameterSpec? {
        return preferences.getString("iv_$index", null)?.let { IvParameterSpec(Base64.decode(it, Base64.NO_WRAP)) }
    }

    fun removeIVParameter(index: Int) {
        preferences.edit().remove("iv_$index").apply()
    }
}
