/*
 * Tests analyze end to end against the per-test backend from BackendTest. It checks which checks
 * and identifiers reach the request and that the callback runs on the main looper. It also checks
 * how SIM changes show across two analyses, and how a stopped or refusing server surfaces as an
 * exception. Each test initializes through start, which resets the library's initialized flag
 * first.
 */
package com.elvalio.device_intelligence_android

import android.content.Context
import android.content.pm.Signature
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import android.telephony.SubscriptionManager
import androidx.fragment.app.FragmentActivity
import com.elvalio.device_intelligence_android.objects.AnalyzeResult
import java.security.MessageDigest
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSubscriptionManager

@RunWith(RobolectricTestRunner::class)
class AnalyzeTest : BackendTest() {
    /**
     * This is built when the class is constructed, so every test gets a fresh activity, which
     * serves as both Context and FragmentActivity.
     */
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    private fun start(merchantKey: String = "merchant-key"): ElvalioSettings {
        initialize(activity, merchantKey)
        return ElvalioFactory.getInstance().setup(activity)
    }

    @Test
    fun analyzeSendsOnlyTheChosenChecksAndCallsBackOnTheMainThread() {
        // Fixing ANDROID_ID lets the request's deviceId be compared exactly.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)!!
        val vpn = ShadowNetworkCapabilities.newInstance()
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        // Marks the active network as a VPN. The backend blocks any request whose vpn check is
        // true, hence the isBlocked assertion below.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, vpn)
        val settings = start().withVpn().withLocation().withOtpSpammingFunction()
            .withAccountTakeoverFunction("user-7").withPromoAbuseFunction("P1", "P2")
        // These settings are set after the checks are chosen but before analyze, and they still
        // reach the request.
        ElvalioFactory.getInstance().setAdditionalSettings("""{"channel":"app"}""")

        var onMainThread = false
        var result: AnalyzeResult? = null
        settings.analyze { onMainThread = Looper.myLooper() == Looper.getMainLooper(); result = it }
        waitUntil { result != null }

        assertTrue(onMainThread)
        // This throws unless activityId parses as a UUID, which makes it the assertion.
        UUID.fromString(result!!.activityId)
        assertTrue(result!!.isBlocked)
        val request = backend.analyses.single()
        // Joins five fields with '/' so that a mismatch shows all of them at once.
        assertEquals("merchant-key/merchant-app/1.1.7/device-1/{\"channel\":\"app\"}", listOf("merchantKey", "merchantAppId",
            "sdkVersion", "deviceId", "additionalSettings").joinToString("/") { request.getString(it) })
        // No biometric option was chosen, yet the request still carries a biometric object with
        // these values.
        assertEquals("""{"isAvailable":false,"level":"LOW","isChanged":false}""", request.getJSONObject("biometric").toString())
        // Location goes without its data: the app lacks the permission
        assertEquals("""{"location":null,"vpn":true,"otpSpamming":true,"accountTakeover":"user-7","promoAbuse":["P1","P2"]}""",
            request.getJSONObject("checks").toString())
    }

    @Test
    fun appSignaturesAreTheirSha256() {
        val certificate = byteArrayOf(1, 2, 3)
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).signatures =
            arrayOf(Signature(certificate))
        // Each digest byte becomes two lower-case hex digits, so the 32 bytes give 64 characters.
        val expected = MessageDigest.getInstance("SHA-256").digest(certificate).joinToString("") { "%02x".format(it) }
        assertEquals(listOf(expected), ElvalioFactory.getInstance().getAppSignatures(activity))
    }

    @Test
    fun aChangedSimIsASimSwap() {
        shadowOf(activity.application).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.READ_PHONE_NUMBERS")
        val subscriptions = shadowOf(activity.getSystemService(SubscriptionManager::class.java)!!)
        // Replaces the whole active subscription list with one SIM, so calling it again acts as
        // swapping the card.
        fun insertSim(iccId: String) = subscriptions.setActiveSubscriptionInfoList(listOf(ShadowSubscriptionManager.SubscriptionInfoBuilder
            .newBuilder().setIccId(iccId).setNumber("+100").setCarrierName("Carrier").buildSubscriptionInfo()))
        val settings = start().withSimNumbersAndOperators().withSimSwapDetectionFunction()
        insertSim("sim-a")
        // On the first analysis the backend holds no earlier SIM list for this device, so there is
        // no swap.
        assertFalse(settings.awaitResult().isBlocked)
        assertFalse(settings.isSimSwap())
        assertEquals("""{"simNumbersAndOperators":[{"number":"+100","operator":"Carrier"}],"simSwapDetection":["sim-a"]}""",
            backend.analyses.single().getJSONObject("checks").toString())
        insertSim("sim-b")
        // The stored list was ["sim-a"] and is now ["sim-b"]. The backend sees a different string
        // for the same device, flags a swap and blocks.
        assertTrue(settings.awaitResult().isBlocked)
        assertTrue(settings.isSimSwap())
    }

    @Test
    fun aServerThatIsDownGivesBadConnectionException() {
        val settings = start().withVpn()
        // The server is stopped after initialize, so the settings are built but no connection can
        // be made.
        backend.stop()
        assertTrue(settings.awaitResult().getException() is BadConnectionException)
    }

    @Test
    fun aRefusalGivesResponseExceptionWithTheBody() {
        // An empty merchant key makes the backend answer 401 with an error body, which the
        // exception is expected to carry unchanged as response.
        val error = start(merchantKey = "").awaitResult().getException() as ResponseException
        assertEquals("""{"error":"Unknown merchant key"}""", error.response)
    }
}
