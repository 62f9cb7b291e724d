package com.elvalio.device_intelligence_android

/**
 * The native-json-converter library is loaded the first time this object is used. The message is
 * capped at maxLogCharacters.
 */
internal object NativeJsonConverter {
    init {
        System.loadLibrary("native-json-converter")
    }

    /**
     * Builds the crash log request
     * @param timestamp time of the log entry
     * @param message log message
     * @param logtype type of the log
     * @param service app identifier
     * @param hostname host name of the device
     * @param maxLogCharacters maximum amount of characters of the log message
     * @return string in JSON, crash data
     */
    external fun toCrashLogRequest(timestamp: Long, message: String, logtype : String, service: String, hostname: String, maxLogCharacters: Int) : String
}
