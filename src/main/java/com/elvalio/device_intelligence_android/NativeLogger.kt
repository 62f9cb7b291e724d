package com.elvalio.device_intelligence_android

/**
 * The native-logger library is loaded the first time this object is used. Both calls log under the
 * given tag.
 */
internal object NativeLogger {
    init {
        System.loadLibrary("native-logger")
    }

    /**
     * Prints a possibly long message to Logcat at "Info" level.
     * @param tag your tag to filter out Logcat. Use "adb logcat -s <your tag>" in command line
     * @param longString your message
     */
    external fun logi(tag: String, longString: String)

    /**
     * Prints a possibly long message to Logcat at "Error" level.
     * @param tag your tag to filter out Logcat. Use "adb logcat -s <your tag>" in command line
     * @param longString your message
     */
    external fun loge(tag: String, longString: String)
}
