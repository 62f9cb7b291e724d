/*
 * Tests the biometric path of analyze. BiometricManager refusals must become exceptions before any
 * request, and prompt errors must reach the callback. A successful prompt must lead to an analysis
 * whose biometric object reports the level and any enrollment change. Keys live in
 * AndroidKeyStoreStandIn, registered in init. answerPrompt waits for the prompt to appear before
 * answering, since it shows only after analyze has started.
 */
package com.elvalio.device_intelligence_android

import android.hardware.biometrics.BiometricManager
import androidx.fragment.app.FragmentActivity
import com.elvalio.device_intelligence_android.objects.AnalyzeResult
import com.elvalio.device_intelligence_android.utilities.SharedPreferenceManager
import com.elvalio.stubs.AndroidKeyStoreStandIn
import java.security.KeyStore
import javax.crypto.spec.IvParameterSpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class BiometricTest : BackendTest() {
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    /**
     * register adds the provider only once per JVM, while initialize resets the library for every
     * test.
     */
    init {
        AndroidKeyStoreStandIn.register()
        initialize(activity)
    }

    private fun popup(levelHigh: Boolean = false) =
        ElvalioFactory.getInstance().setup(activity).withBiometricPopup().withBiometricLevelHigh(levelHigh)

    // Analyzes, and answers the prompt once it shows
    private fun ElvalioSettings.answerPrompt(answer: () -> Unit = ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully): AnalyzeResult {
        var result: AnalyzeResult? = null
        analyze { result = it }
        // Answering only once getCurrentPrompt is non-null makes sure the answer goes to this
        // analysis's prompt.
        waitUntil { ShadowBiometricPrompt.getCurrentPrompt() != null }
        answer()
        waitUntil { result != null }
        return result!!
    }

    /**
     * Deletes every alias from the shared in-memory store. The library's next key lookup then
     * finds nothing, which these tests use in place of a new enrollment.
     */
    private fun dropKeys() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.run { aliases().toList().forEach(::deleteEntry) }

    /**
     * Reads the biometric object of the most recent request the backend accepted.
     */
    private fun sentBiometric() = backend.analyses.last().getJSONObject("biometric").toString()

    @Test
    fun whatCanAuthenticateRefusesReachesTheCallback() {
        val manager = Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java))
        // Each triple holds the canAuthenticate flag, the authenticator type and the exception
        // class the callback must receive.
        for ((canAuthenticate, type, expected) in listOf(Triple(false, 0, BiometricUnavailableError::class),
                Triple(true, 11, BiometricNoneEnrolledError::class), Triple(false, 15, BiometricSecurityUpdateRequiredError::class))) {
            manager.setCanAuthenticate(canAuthenticate)
            manager.setAuthenticatorType(type)
            assertEquals(expected, popup().awaitResult().getException()::class)
        }
        // None of the refusals may get as far as a request.
        assertTrue(backend.analyses.isEmpty())
    }

    @Test
    fun aPromptErrorReachesTheCallbackWithItsText() {
        // The prompt's error text, not its code, is expected as the exception's message.
        val error = popup().answerPrompt { ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "Cancelled by user") }
        assertEquals(BiometricAuthError::class to "Cancelled by user", error.getException().let { it::class to it.message })
    }

    @Test
    fun successAtLevelLowGoesOnToTheAnalysis() {
        val settings = popup().setBiometricMessage("Confirm the payment")
        val result = settings.answerPrompt {
            // The text passed to setBiometricMessage is expected to become the prompt's title.
            assertEquals("Confirm the payment", ShadowBiometricPrompt.getCurrentPrompt()!!.title)
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        }
        assertTrue(!result.hasException && !result.isBlocked)
        assertEquals("""{"isAvailable":true,"level":"LOW","isChanged":false}""", sentBiometric())
    }

    @Test
    fun levelHighTellsWhetherTheEnrollmentChanged() {
        // Makes the key that the level-HIGH runs check against.
        ElvalioFactory.getInstance().generateNewSecretKey(activity)
        val unchanged = """{"isAvailable":true,"level":"HIGH","isChanged":false}"""
        popup(levelHigh = true).answerPrompt()
        assertEquals(unchanged, sentBiometric())
        // The second run must also report no change, so whatever the first run stored counts as
        // unchanged.
        popup(levelHigh = true).answerPrompt()
        assertEquals(unchanged, sentBiometric())
        // A new enrollment invalidates the key
        dropKeys()
        // With the key gone, isChanged turns true, and the backend blocks on that flag.
        assertTrue(popup(levelHigh = true).answerPrompt().isBlocked)
        assertEquals("""{"isAvailable":true,"level":"HIGH","isChanged":true}""", sentBiometric())
    }

    @Test
    fun generateNewSecretKeyDropsTheStoredValuesAndMakesAKey() {
        val preferences = SharedPreferenceManager(activity)
        // Fills indexes 0 and 1 with both entries, four preference keys in all.
        for (index in 0..1) {
            preferences.saveEncryptedString(index, "encrypted")
            preferences.saveIVParameter(index, IvParameterSpec(ByteArray(16)))
        }
        // Starting with no key shows that the key counted below is the newly made one.
        dropKeys()
        ElvalioFactory.getInstance().generateNewSecretKey(activity)
        assertEquals(emptySet<String>(), preferences.getAccountIndexSet())
        assertEquals(1, KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.size())
    }
}
