// Sends the crash logs to the backend.
#include "jni_helper.h"

extern "C" JNIEXPORT jstring JNICALL
Java_com_elvalio_device_1intelligence_1android_NativeApiCall_postCrashLogs(JNIEnv* env, jobject, jstring logsJson) {
    return post(env, "/crash-logs", logsJson);
}
