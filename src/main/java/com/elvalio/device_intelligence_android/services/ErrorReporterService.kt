/*
 * Collects crash stack traces into a shared set that is kept in private SharedPreferences, and
 * uploads them later from a started service. installCrashHandler must run first: it reloads
 * previously saved logs and installs a default uncaught-exception handler. That handler records
 * and saves each crash before passing it on. When the service starts, a background thread posts
 * each stored log. Only logs whose upload did not throw are removed and re-saved, so failed ones
 * wait for the next start.
 */
package com.elvalio.device_intelligence_android.services

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.IBinder
import com.elvalio.device_intelligence_android.NativeAnalyzer
import com.elvalio.device_intelligence_android.NativeApiCall
import com.elvalio.device_intelligence_android.NativeJsonConverter
import com.elvalio.device_intelligence_android.NativeLogger
import kotlinx.coroutines.runBlocking
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

class ErrorReporterService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Logs a short tag per stored log: the text before the first colon, or the first 40
        // characters when there is no colon; for a stack trace like
        // "java.lang.IllegalStateException: msg" that is the exception class name.
        NativeLogger.logi("CrashReporterSets", crashLogs.joinToString(",") { it.substringBefore(":", it.take(40)) })

        // Uploads every stored crash log on a background thread, drops the ones that were sent,
        // then stops the service
        Thread {
            runBlocking {
                // Iterates over a snapshot, so removals inside the loop do not disturb it; crashes
                // recorded during the upload are left for the next start.
                for (log in crashLogs.toSet()) {
                    try {
                        val requestBody = NativeJsonConverter.toCrashLogRequest(
                            timestamp = Date().time,
                            message = log,
                            logtype = "android-logs",
                            service = "crash-reporter-service",
                            hostname = NativeAnalyzer.getAppPackage(this@ErrorReporterService),
                            maxLogCharacters = MAX_LOG_LENGTH
                        )

                        val result = NativeApiCall.postCrashLogs(requestBody)
                        NativeLogger.logi("CrashReporterUpload", result)
                        // Removal and save happen only after postCrashLogs returns without
                        // throwing, so a failed upload leaves the log stored and persisted.
                        crashLogs.remove(log)
                        saveLogs(this@ErrorReporterService)
                    } catch (e: Exception) {
                        NativeLogger.loge("CrashReporterErr", e.message ?: e.stackTraceToString())
                    }
                }
            }
            // Stops with this start's id, so the service keeps running if a newer start command
            // arrived meanwhile.
            stopSelf(startId)
        }.start()

        // The service is not restarted after being killed; pending logs stay saved and are sent on
        // the next explicit start.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    companion object CrashLogManager {
        private const val MAX_LOG_LENGTH = 2048

        // Concurrent: the crash handler adds to it while an upload thread iterates and removes
        private var crashLogs: MutableSet<String> = ConcurrentHashMap.newKeySet()

        private fun getPreferences(context: Context): SharedPreferences {
            return context.getSharedPreferences("elvalio-crash-logs", Context.MODE_PRIVATE)
        }

        @SuppressLint("ApplySharedPref")
        private fun saveLogs(context: Context) {
            // commit writes synchronously, which matters in the crash path because the process may
            // end right after the previous handler runs.
            getPreferences(context).edit().putStringSet("logs", crashLogs).commit()
        }

        // Stores the crash's stack trace, then hands the crash on to the previous handler
        private fun handleUncaughtException(applicationContext: Context, defaultHandler: Thread.UncaughtExceptionHandler?, t: Thread, e: Throwable) {
            // Traces are cut to MAX_LOG_LENGTH (2048) characters; because this is a set, an
            // identical trace seen twice is stored once.
            crashLogs.add(
                e.stackTraceToString()
                    .take(MAX_LOG_LENGTH)
            )
            saveLogs(applicationContext)
            NativeLogger.logi("CrashReporter", "Crash log written successfully (Class ${e.javaClass.name})")
            defaultHandler?.uncaughtException(t, e)
        }

        fun installCrashHandler(applicationContext: Context) {
            // Copies the saved logs into a new concurrent set, since the set SharedPreferences
            // returns should not be modified; with nothing saved it starts empty.
            crashLogs = getPreferences(applicationContext)
                .getStringSet("logs", setOf())
                ?.toCollection(ConcurrentHashMap.newKeySet()) ?: ConcurrentHashMap.newKeySet()

            // The previous handler is captured before being replaced, so crashes still reach it
            // after being recorded.
            val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { t, e ->
                handleUncaughtException(applicationContext, defaultHandler, t, e)
            }
        }
    }
}
