package com.elvalio.device_intelligence_android

import com.elvalio.device_intelligence_android.objects.AnalyzeResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Runs the analysis and hands the result, or the error wrapped in a result, to the callback on the main thread
class AnalyzeRunner(private val settings: ElvalioSettings, private val callback: (AnalyzeResult) -> Unit) {
    suspend operator fun invoke() {
        var delivered = false
        try {
            val result = settings.analyzer.analyze(settings)
             // The callback runs on the main thread. If it throws, the catch below only logs it.
             withContext(Dispatchers.Main) { delivered = true; callback(result) }
        } catch (e: Throwable) {
            NativeLogger.loge("Elvalio Analyze Error", e.stackTraceToString())
            if (delivered) return
            // ElvalioException reaches the callback as is; any other Throwable is wrapped as
            // UnknownError.
            if (e is ElvalioException) {
                withContext(Dispatchers.Main) { callback(AnalyzeResult(e)) }
            } else {
                withContext(Dispatchers.Main) { callback(AnalyzeResult(UnknownError(Exception(e)))) }
            }
        }
    }
}
