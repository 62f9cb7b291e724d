/*
 * Tests crash reporting. initialize installs a crash handler and starts ErrorReporterService. The
 * handler stores each crash's stack trace in a preferences string set under "logs". The service
 * uploads the stored logs to the backend and removes those it sent. Tests fill or read that set
 * directly and drive the service through Robolectric. NativeLogger's splitting of long messages is
 * checked here as well.
 */
package com.elvalio.device_intelligence_android

import android.content.Context
import android.util.Log
import com.elvalio.device_intelligence_android.services.ErrorReporterService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CrashReportingTest : BackendTest() {
    private val app = RuntimeEnvironment.getApplication()
    private val preferences = app.getSharedPreferences("elvalio-crash-logs", Context.MODE_PRIVATE)

    private fun storedLogs() = preferences.getStringSet("logs", setOf())!!

    private fun startReporterWith(log: String) {
        // commit writes synchronously, so the log is in place before the service starts.
        preferences.edit().putStringSet("logs", setOf(log)).commit()
        ErrorReporterService.installCrashHandler(app)
        // startCommand runs onStartCommand directly, with flags 0 and start id 1.
        Robolectric.buildService(ErrorReporterService::class.java).create().startCommand(0, 1)
    }

    @Test
    fun initializeKeepsTheFirstKeysInstallsTheHandlerAndStartsTheReporter() {
        // Cleared so that this test's first initialize counts.
        ElvalioImpl.isInitialized = false
        ElvalioFactory.getInstance().initialize(app, "key-1", "app-1")
        // The second call, with other keys, must change nothing and start no second service.
        ElvalioFactory.getInstance().initialize(app, "key-2", "app-2")
        assertEquals("key-1", ElvalioImpl.merchantKey)
        assertEquals("app-1", ElvalioImpl.merchantAppId)
        assertNotSame(originalHandler, Thread.getDefaultUncaughtExceptionHandler())
        assertEquals(ErrorReporterService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // nextStartedService removes what it returns, so null here means the service was started
        // only once.
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    @Test
    fun aCrashIsStoredCappedAndHandedToThePreviousHandler() {
        val handed = mutableListOf<Throwable>()
        // Set before installCrashHandler so it becomes the previous handler that crashes must be
        // passed on to.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handed.add(e) }
        ErrorReporterService.installCrashHandler(app)
        // 5000 characters push the trace well past 2048, so the cap is exercised.
        val crash = IllegalStateException("x".repeat(5000))
        // The thread has no handler of its own, so the exception reaches the default handler, and
        // join waits until that has run.
        Thread { throw crash }.apply { start(); join() }
        assertEquals(setOf(crash.stackTraceToString().take(2048)), storedLogs())
        assertEquals(listOf(crash), handed)
    }

    @Test
    fun storedLogsReachTheBackendAndAreDropped() {
        System.setProperty("elvalio.api.url", backend.url)
        // The log contains a quote and a newline, so it must survive JSON encoding unchanged.
        startReporterWith("java.lang.Error: \"boom\"\n\tat Main")
        waitUntil { storedLogs().isEmpty() }
        val sent = backend.crashLogs.single()
        assertEquals("java.lang.Error: \"boom\"\n\tat Main", sent.getString("message"))
        assertEquals("android-logs", sent.getString("logtype"))
        assertEquals("crash-reporter-service", sent.getString("service"))
        assertEquals(app.packageName, sent.getString("hostname"))
        // The timestamp must be ISO 8601 to the second, with a colon-separated offset.
        assertTrue(sent.getString("timestamp").matches(Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d[+-]\d\d:\d\d""")))
    }

    @Test
    fun aLogThatFailsToUploadStaysStored() {
        backend.stop()
        System.setProperty("elvalio.api.url", backend.url)
        startReporterWith("java.lang.Error: unsent")
        // This waits for a CrashReporterErr entry rather than an empty set, because a failed
        // upload leaves the set as it was.
        waitUntil { ShadowLog.getLogsForTag("CrashReporterErr").isNotEmpty() }
        assertEquals(setOf("java.lang.Error: unsent"), storedLogs())
    }

    @Test
    fun longMessagesReachLogcatWhole() {
        // 9000 digits plus a non-ASCII tail, including a surrogate pair, must come back whole when
        // the entries are joined.
        val message = (1..9000).joinToString("") { (it % 10).toString() } + "\u00e9\ud83d\ude00"
        NativeLogger.logi("LongInfo", message)
        NativeLogger.loge("LongError", message)
        for ((tag, level) in listOf("LongInfo" to Log.INFO, "LongError" to Log.ERROR)) {
            val entries = ShadowLog.getLogsForTag(tag)
            // More than one entry shows the message was split, and every part must keep its level.
            assertTrue(entries.size > 1 && entries.all { it.type == level })
            assertEquals(message, entries.joinToString("") { it.msg })
        }
    }
}
