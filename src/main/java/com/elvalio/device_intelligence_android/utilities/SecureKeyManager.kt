/*
 * Holds one AES/CBC key under a fixed alias in the Android key store and hands out ciphers bound
 * to it. generateKey creates the key. The two getters build an encrypt cipher, or a decrypt cipher
 * with a given IV, and return null instead of throwing. A decrypt needs the IV that the encrypt
 * cipher chose for the same data.
 */
package com.elvalio.device_intelligence_android.utilities

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import androidx.annotation.RequiresApi
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

/**
 * Keeps one AES key in the Android key store. It can be used only after the user authenticates
 * and is invalidated when the biometric enrollment changes; a cipher that can't be made is null.
 */
object SecureKeyManager {
    private const val KEY_STORE = "AndroidKeyStore"
    private const val KEY_NAME = "elvalio-biometric-key"
    private const val TRANSFORMATION = "AES/CBC/PKCS7Padding"

    /**
     * This needs API 24 because setInvalidatedByBiometricEnrollment was added there.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    fun generateKey() {
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE)
        generator.init(
            KeyGenParameterSpec.Builder(KEY_NAME, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(true)
                .build()
        )
        generator.generateKey()
    }

    fun getEncryptCipher(): Cipher? = makeCipher { init(Cipher.ENCRYPT_MODE, it) }

    /**
     * The IV must be the one the encrypt cipher produced for this data; in CBC a different IV
     * garbles the first decrypted block.
     */
    fun getDecryptCipher(iv: IvParameterSpec): Cipher? = makeCipher { init(Cipher.DECRYPT_MODE, it, iv) }

    // No key yet, or a key invalidated by a new enrollment, gives null
    private fun makeCipher(initialize: Cipher.(SecretKey) -> Unit): Cipher? {
        return try {
            // A KeyStore instance must be loaded before any lookup, and the Android key store
            // takes no stream.
            val keyStore = KeyStore.getInstance(KEY_STORE).apply { load(null) }
            // A missing alias gives null from getKey, and the nullable cast lets it through, so
            // this returns null early instead of failing at the cast.
            val key = keyStore.getKey(KEY_NAME, null) as SecretKey? ?: return null
            Cipher.getInstance(TRANSFORMATION).apply { initialize(key) }
        } catch (e: Exception) {
            // Every other exception, such as an unavailable transformation, also becomes null, so
            // a null result doesn't say which failure occurred.
            null
        }
    }
}
