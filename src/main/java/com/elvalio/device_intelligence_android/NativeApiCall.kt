package com.elvalio.device_intelligence_android

/**
 * Loads native-api-call the first time this object is used.
 */
internal object NativeApiCall {
    init {
        System.loadLibrary("native-api-call")
    }

    /**
     * Send crash logs to the backend server
     * @param logsJson JSON of crash data
     * @return response string
     */
    external fun postCrashLogs(logsJson : String) : String

}
