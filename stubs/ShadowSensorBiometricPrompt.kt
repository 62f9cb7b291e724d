// Stand-in for the device's biometric sensor: Robolectric's ShadowBiometricPrompt drops the
// CryptoObject; this one hands it back on success, as a sensor does. Set for every test class in
// robolectric.properties.
package com.elvalio.stubs

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBiometricPrompt

@Implements(value = BiometricPrompt::class, minSdk = 28)
class ShadowSensorBiometricPrompt : ShadowBiometricPrompt() {
    @Implementation
    override fun authenticate(
        crypto: BiometricPrompt.CryptoObject,
        cancel: CancellationSignal,
        executor: Executor,
        callback: BiometricPrompt.AuthenticationCallback,
    ) {
        // The CryptoObject goes back as it came in; unlike a real sensor, nothing authorizes its
        // cipher's key for use.
        super.authenticate(crypto, cancel, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) =
                callback.onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult(crypto, result.authenticationType))

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) =
                callback.onAuthenticationError(errorCode, errString)

            override fun onAuthenticationFailed() = callback.onAuthenticationFailed()
        })
    }
}
