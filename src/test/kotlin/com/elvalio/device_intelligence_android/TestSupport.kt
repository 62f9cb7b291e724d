/*
 * Shared test helpers. waitUntil polls a condition while draining the main looper. awaitResult
 * turns analyze's callback into a return value. BackendTest gives each test instance a fresh
 * backend and points the library at it. Afterwards it restores the crash handler and stops the
 * backend.
 */
package com.elvalio.device_intelligence_android

import android.content.Context
import android.os.Looper
import com.elvalio.device_intelligence_android.objects.AnalyzeResult
import com.elvalio.stubs.BackendStandIn
import org.junit.After
import org.robolectric.Shadows.shadowOf

// Idles the main looper, where the library hands its results, until the condition holds
fun waitUntil(condition: () -> Boolean) {
    // After 20 s this fails with IllegalStateException, so a callback that never comes fails the
    // test instead of hanging it.
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        // The sleep lets work on other threads, such as HTTP calls, progress between idles.
        Thread.sleep(10)
    }
}

fun ElvalioSettings.awaitResult(): AnalyzeResult {
    var result: AnalyzeResult? = null
    analyze { result = it }
    waitUntil { result != null }
    return result!!
}

// Each test gets its own backend stand-in; the crash handler that initialize installs goes after it
abstract class BackendTest {
    protected val backend = BackendStandIn()
    protected val originalHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

    protected fun initialize(context: Context, merchantKey: String = "merchant-key") {
        System.setProperty("elvalio.api.url", backend.url)
        // A repeated initialize keeps the first keys, so the flag is reset to make this call take
        // effect.
        ElvalioImpl.isInitialized = false
        ElvalioFactory.getInstance().initialize(context, merchantKey, "merchant-app")
    }

    @After
    fun restore() {
        Thread.setDefaultUncaughtExceptionHandler(originalHandler)
        backend.stop()
    }
}
