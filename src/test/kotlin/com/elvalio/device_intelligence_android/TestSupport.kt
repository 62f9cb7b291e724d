package com.elvalio.device_intelligence_android

import android.os.Looper
import com.elvalio.device_intelligence_android.objects.AnalyzeResult
import org.robolectric.Shadows.shadowOf

// Idles the main looper, where the library hands its results, until the condition holds
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

fun ElvalioSettings.awaitResult(): AnalyzeResult {
    var result: AnalyzeResult? = null
    analyze { result = it }
    waitUntil { result != null }
    return result!!
}
