/*
 * Small unit tests. ElvalioFactory must be a singleton, and analyze before initialize must call
 * back synchronously with UninitializedException. DateFormatter must write offsets as ±hh:mm, and
 * InvokeOnceLambda must run its body when invoked.
 */
package com.elvalio.device_intelligence_android

import android.app.Activity
import com.elvalio.device_intelligence_android.objects.AnalyzeResult
import com.elvalio.device_intelligence_android.utilities.DateFormatter
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ElvalioTest {
    @Test
    fun factoryHandsEveryCallerTheSameObject() {
        assertSame(ElvalioFactory.getInstance(), ElvalioFactory.getInstance())
    }

    @Test
    fun analyzeBeforeInitializeCallsBackAtOnce() {
        ElvalioImpl.isInitialized = false
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var result: AnalyzeResult? = null
        ElvalioFactory.getInstance().setup(activity).withVpn().analyze { result = it }
        // There is no waitUntil here, so the result must already be set when analyze returns.
        assertTrue(result!!.getException() is UninitializedException)
    }

    @Test
    fun dateFormatterWritesTheOffsetWithAColon() {
        val zone = TimeZone.getDefault()
        try {
            // A half-hour offset checks that the minutes are written too.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:30"))
            val formatter = DateFormatter()
            // 19,800,000 ms is 5 h 30 min, exactly the zone's offset, so the local time lands on
            // the epoch's midnight.
            assertEquals("1970-01-01T00:00:00-05:30", formatter.formatISO8601WithOffset(formatter.fromMilliseconds(19_800_000)))
        } finally {
            // The default zone is global to the JVM, so it is restored in finally to keep it from
            // leaking into other tests.
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun invokeOnceLambdaRunsItsCallback() {
        var runs = 0
        runBlocking { InvokeOnceLambda { runs++ }() }
        assertEquals(1, runs)
    }
}
