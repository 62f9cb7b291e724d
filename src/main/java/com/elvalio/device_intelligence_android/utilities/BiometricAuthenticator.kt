/*
 * Runs a suspending biometric or screen-lock prompt and reports the outcome as a Boolean or as a
 * typed error. It first rejects unsecured devices and unusable authenticator states. It then
 * builds a BiometricPrompt whose callback resumes the coroutine. In strong mode on Android N and
 * later, a stored IV in SharedPreferenceManager decides the cipher's role: with no IV it encrypts
 * textToValidate and stores it, and with an IV it decrypts the stored value and compares it.
 * Cancelling the coroutine cancels the prompt.
 */
package com.elvalio.device_intelligence_android.utilities

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import android.util.Base64
import androidx.annotation.RequiresApi
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import com.elvalio.device_intelligence_android.BiometricAuthError
import com.elvalio.device_intelligence_android.BiometricNoneEnrolledError
import com.elvalio.device_intelligence_android.BiometricSecurityUpdateRequiredError
import com.elvalio.device_intelligence_android.BiometricUnavailableError
import com.elvalio.device_intelligence_android.BiometricUnsupportedError
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

class BiometricAuthenticator {
    /**
     * Chosen just before authenticate is called, and read later by the success callback to decide
     * what to do with the unlocked cipher.
     */
    enum class CipherMode {
        // The protected value should be encrypted with user authentication.
        Encrypt,
        // The protected value should be decrypted with user authentication.
        Decrypt,
        // No cipher is used for the authentication.
        None
    }

    /**
     * Authenticates the user using biometrics.
     * @param activity The activity used for biometric authentication.
     * @param biometricMessage The message to display as the biometric prompt title.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    suspend fun openBiometric(
        activity: Activity,
        isBiometricLevelHigh: Boolean,
        textToValidate: String,
        biometricMessage: String,
    ): Boolean = suspendCancellableCoroutine { continuation ->
        val authenticators = if (isBiometricLevelHigh) {
            // Strong mode accepts only strong biometrics, and it is also the only branch that can
            // later attach a cipher to the prompt.
            BiometricManager.Authenticators.BIOMETRIC_STRONG
        } else {
            // Otherwise weak biometrics or the screen-lock PIN, pattern or password are accepted,
            // which is why the prompt below gets no Cancel button in this mode.
            BiometricManager.Authenticators.BIOMETRIC_WEAK or
                    BiometricManager.Authenticators.DEVICE_CREDENTIAL
        }

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            // On Android Q and below, require a secured device (pin, pattern or password).
            val keyguardManager = activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            // This check runs before the authenticator check, so an unsecured device reports
            // BiometricNoneEnrolledError in either mode.
            if (!keyguardManager.isDeviceSecure) {
                continuation.resumeWithException(BiometricNoneEnrolledError())
                return@suspendCancellableCoroutine
            }
        }

        val biometricManager = BiometricManager.from(activity)

        // First, verify that the biometric authentication status is available.
        when (biometricManager.canAuthenticate(authenticators)) {
            // Any status not listed here, such as success or an unknown status, falls through to
            // showing the prompt.
            BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED -> {
                continuation.resumeWithException(BiometricUnsupportedError())
                return@suspendCancellableCoroutine
            }
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE,
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> {
                continuation.resumeWithException(BiometricUnavailableError())
                return@suspendCancellableCoroutine
            }
            BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> {
                continuation.resumeWithException(BiometricSecurityUpdateRequiredError())
                return@suspendCancellableCoroutine
            }
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                continuation.resumeWithException(BiometricNoneEnrolledError())
                return@suspendCancellableCoroutine
            }
        }

        // Once the biometrics authentication status is determined, create biometric prompt and
        // promptInfo objects.
        var isNonAuthCipherError = false
        // Assigned after the prompt object exists but before authenticate is called, and read
        // inside the callback when it fires, so it must be set before authenticate runs.
        var cipherMode = CipherMode.None
        // Every stored ciphertext and IV uses slot 0.
        val accountIndex = 0

        // The inline executor runs each callback on the thread that delivers it, without switching
        // threads.
        val biometricPrompt = BiometricPrompt(
            activity as FragmentActivity,
            { command -> command.run() },
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    // The isActive check keeps the coroutine from being resumed twice, for example
                    // after it was cancelled or already completed.
                    if (continuation.isActive) {
                        continuation.resumeWithException(BiometricAuthError(errString.toString()))
                    }
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)

                    if (!continuation.isActive) {
                        return
                    }

                    // No usable key was available, so the stored value cannot be checked.
                    if (isNonAuthCipherError) {
                        // Resumes true without reading or writing storage.
                        continuation.resume(true)
                        return
                    }

                    val sharedPref = SharedPreferenceManager(activity)

                    when (cipherMode) {
                        CipherMode.None -> {
                            // Reached when no cipher was attached, which happens in weak mode or
                            // in strong mode below Android N.
                            continuation.resume(false)
                        }
                        CipherMode.Encrypt -> {
                            // On the first strong authentication, the unlocked cipher encrypts
                            // textToValidate. The ciphertext is stored as unwrapped Base64
                            // together with the cipher's generated IV, and the presence of that IV
                            // makes later calls decrypt.
                            val aes = result.cryptoObject!!.cipher!!
                            val encrypted = aes.doFinal(textToValidate.toByteArray())
                            val encoded = Base64.encodeToString(encrypted, Base64.NO_WRAP)

                            sharedPref.saveEncryptedString(accountIndex, encoded)
                            sharedPref.saveIVParameter(accountIndex, IvParameterSpec(aes.iv))

                            continuation.resume(false)
                        }
                        CipherMode.Decrypt -> {
                            val aes = result.cryptoObject!!.cipher!!
                            // A missing entry becomes an empty string and a Base64 failure becomes
                            // an empty array, and both go on to doFinal.
                            val encoded = sharedPref.loadEncryptedString(accountIndex) ?: ""
                            val encrypted = try {
                                Base64.decode(encoded, Base64.DEFAULT)
                            } catch (exception: Exception) {
                                byteArrayOf()
                            }

                            val decrypted = aes.doFinal(encrypted)
                            val plainTextStr = String(decrypted)
                            // Resumes true when the decrypted text differs from textToValidate,
                            // and false when the two match.
                            continuation.resume(textToValidate != plainTextStr)
                        }
                    }
                }
            })

        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(biometricMessage)
            .setAllowedAuthenticators(authenticators)
            .apply {
                if (isBiometricLevelHigh) {
                    // androidx requires negative button text when device credential is not allowed
                    // and rejects it when it is allowed, and only strong mode leaves device
                    // credential out.
                    setNegativeButtonText("Cancel")
                }
            }
            .build()

        // A cipher is attached only on Android N or later in strong mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isBiometricLevelHigh) {
            val cipher: Cipher?
            val ivParameter = SharedPreferenceManager(activity).loadIvParameter(accountIndex)

            // No stored IV means nothing has been encrypted yet, so this run encrypts. Otherwise
            // the stored IV rebuilds the matching decrypt cipher.
            if (ivParameter == null) {
                cipherMode = CipherMode.Encrypt
                cipher = SecureKeyManager.getEncryptCipher()
            } else {
                cipherMode = CipherMode.Decrypt
                cipher = SecureKeyManager.getDecryptCipher(ivParameter)
            }

            if (cipher == null) {
                // No cipher could be created: authenticate without a crypto object.
                isNonAuthCipherError = true
                biometricPrompt.authenticate(promptInfo)
            } else {
                biometricPrompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher))
            }
        } else {
            biometricPrompt.authenticate(promptInfo)
        }

        // Cancelling the coroutine dismisses the open prompt through cancelAuthentication.
        continuation.invokeOnCancellation {
            biometricPrompt.cancelAuthentication()
        }
    }
}
