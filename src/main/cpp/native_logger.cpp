// Writes possibly long messages to Logcat through android.util.Log, in chunks that fit one entry.
#include "jni_helper.h"

#include <algorithm>

static void logChunks(JNIEnv* env, const char* level, jstring tag, jstring message) {
    const size_t chunk = 4000;
    jclass log = env->FindClass("android/util/Log");
    jmethodID write = log ? env->GetStaticMethodID(log, level, "(Ljava/lang/String;Ljava/lang/String;)I") : nullptr;
    if (!write) return;
    u16 text = str(env, message);
    size_t start = 0;
    do {
        size_t length = std::min(chunk, text.size() - start);
        // A surrogate pair stays in one chunk
        if (length == chunk && text[start + length - 1] >= 0xD800 && text[start + length - 1] <= 0xDBFF) length--;
        jstring part = jstr(env, text.substr(start, length));
        env->CallStaticIntMethod(log, write, tag, part);
        env->DeleteLocalRef(part);
        if (env->ExceptionCheck()) return;
        start += length;
    } while (start < text.size());
}

extern "C" JNIEXPORT void JNICALL
Java_com_elvalio_device_1intelligence_1android_NativeLogger_logi(JNIEnv* env, jobject, jstring tag, jstring message) {
    logChunks(env, "i", tag, message);
}

extern "C" JNIEXPORT void JNICALL
Java_com_elvalio_device_1intelligence_1android_NativeLogger_loge(JNIEnv* env, jobject, jstring tag, jstring message) {
    logChunks(env, "e", tag, message);
}
