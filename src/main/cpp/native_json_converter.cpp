// Builds the JSON requests that the crash reporter sends.
#include "jni_helper.h"

extern "C" JNIEXPORT jstring JNICALL
Java_com_elvalio_device_1intelligence_1android_NativeJsonConverter_toCrashLogRequest(
    JNIEnv* env, jobject, jlong timestamp, jstring message, jstring logtype, jstring service, jstring hostname,
    jint maxLogCharacters) {
    std::string formatterType = std::string(PACKAGE) + "utilities/DateFormatter";
    jobject formatter = make(env, formatterType.c_str(), "()V");
    jobject date = call(env, formatter, "fromMilliseconds", "(J)Ljava/util/Date;", timestamp);
    auto time = call<jstring>(env, formatter, "formatISO8601WithOffset", "(Ljava/util/Date;)Ljava/lang/String;", date);
    if (env->ExceptionCheck()) return nullptr;

    u16 text = str(env, message);
    if (maxLogCharacters >= 0 && text.size() > static_cast<size_t>(maxLogCharacters)) text.resize(maxLogCharacters);
    u16 json = u"{";
    put(json, "timestamp", quote(str(env, time)));
    put(json, "message", quote(text));
    put(json, "logtype", quote(str(env, logtype)));
    put(json, "service", quote(str(env, service)));
    put(json, "hostname", quote(str(env, hostname)));
    return jstr(env, json + u"}");
}
