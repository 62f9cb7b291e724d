// Small JNI helpers shared by the native libraries. The call helpers do nothing while a Java
// exception is pending, so a chain of calls is checked once at its end.
#pragma once

#include <jni.h>

#include <cstdio>
#include <string>
#include <type_traits>

using u16 = std::u16string;

constexpr const char* PACKAGE = "com/elvalio/device_intelligence_android/";

inline u16 str(JNIEnv* env, jstring s) {
    if (!s || env->ExceptionCheck()) return u"";
    const jchar* chars = env->GetStringChars(s, nullptr);
    u16 out(reinterpret_cast<const char16_t*>(chars), env->GetStringLength(s));
    env->ReleaseStringChars(s, chars);
    return out;
}

inline u16 str(const char* s) { return u16(s, s + std::char_traits<char>::length(s)); }

inline jstring jstr(JNIEnv* env, const u16& s) {
    if (env->ExceptionCheck()) return nullptr;
    return env->NewString(reinterpret_cast<const jchar*>(s.data()), static_cast<jsize>(s.size()));
}

inline jstring jstr(JNIEnv* env, const char* s) { return jstr(env, str(s)); }

template <typename R, typename... A>
R invoke(JNIEnv* env, jobject object, jmethodID method, A... args) {
    if constexpr (std::is_same_v<R, void>) env->CallVoidMethod(object, method, args...);
    else if constexpr (std::is_same_v<R, jboolean>) return env->CallBooleanMethod(object, method, args...);
    else if constexpr (std::is_same_v<R, jint>) return env->CallIntMethod(object, method, args...);
    else if constexpr (std::is_same_v<R, jdouble>) return env->CallDoubleMethod(object, method, args...);
    else return static_cast<R>(env->CallObjectMethod(object, method, args...));
}

// Calls an instance method; a null object gives the default value
template <typename R = jobject, typename... A>
R call(JNIEnv* env, jobject object, const char* name, const char* signature, A... args) {
    if (!object || env->ExceptionCheck()) return R();
    jclass type = env->GetObjectClass(object);
    jmethodID method = env->GetMethodID(type, name, signature);
    env->DeleteLocalRef(type);
    if (!method) return R();
    return invoke<R>(env, object, method, args...);
}

template <typename... A>
jobject callStatic(JNIEnv* env, const char* typeName, const char* name, const char* signature, A... args) {
    if (env->ExceptionCheck()) return nullptr;
    jclass type = env->FindClass(typeName);
    jmethodID method = type ? env->GetStaticMethodID(type, name, signature) : nullptr;
    return method ? env->CallStaticObjectMethod(type, method, args...) : nullptr;
}

template <typename... A>
jobject make(JNIEnv* env, const char* typeName, const char* signature, A... args) {
    if (env->ExceptionCheck()) return nullptr;
    jclass type = env->FindClass(typeName);
    jmethodID constructor = type ? env->GetMethodID(type, "<init>", signature) : nullptr;
    return constructor ? env->NewObject(type, constructor, args...) : nullptr;
}

// Drops a pending Java exception; true when there was one
inline bool cleared(JNIEnv* env) {
    if (!env->ExceptionCheck()) return false;
    env->ExceptionClear();
    return true;
}

// Appends s as a JSON string literal
inline void quote(u16& out, const u16& s) {
    out += u'"';
    for (char16_t c : s) {
        if (c == u'"' || c == u'\\') {
            out += u'\\';
            out += c;
        } else if (c == u'\n') {
            out += u"\\n";
        } else if (c == u'\r') {
            out += u"\\r";
        } else if (c == u'\t') {
            out += u"\\t";
        } else if (c < 0x20) {
            char escaped[8];
            std::snprintf(escaped, sizeof escaped, "\\u%04x", c);
            out += str(escaped);
        } else {
            out += c;
        }
    }
    out += u'"';
}

inline u16 quote(const u16& s) {
    u16 out;
    quote(out, s);
    return out;
}

// Appends "key":value to the JSON object being written in out
inline void put(u16& out, const char* key, const u16& value) {
    if (out.back() != u'{') out += u',';
    quote(out, str(key));
    out += u':';
    out += value;
}

// Throws a project exception built from one argument (a String or an Object)
inline void throwProject(JNIEnv* env, const char* name, const char* signature, jobject argument) {
    std::string type = std::string(PACKAGE) + name;
    jobject error = make(env, type.c_str(), signature, argument);
    if (error) env->Throw(static_cast<jthrowable>(error));
}

// Posts JSON to the backend, whose base URL is the system property elvalio.api.url, and returns
// the response body. A failed connection throws BadConnectionException, an error status
// ResponseException carrying the body.
inline jstring post(JNIEnv* env, const char* path, jstring json) {
    auto base = static_cast<jstring>(callStatic(env, "java/lang/System", "getProperty",
        "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;",
        jstr(env, "elvalio.api.url"), jstr(env, "http://localhost:8080")));
    jobject url = make(env, "java/net/URL", "(Ljava/lang/String;)V", jstr(env, str(env, base) + str(path)));
    jobject connection = call(env, url, "openConnection", "()Ljava/net/URLConnection;");
    call<void>(env, connection, "setRequestMethod", "(Ljava/lang/String;)V", jstr(env, "POST"));
    call<void>(env, connection, "setDoOutput", "(Z)V", JNI_TRUE);
    call<void>(env, connection, "setRequestProperty", "(Ljava/lang/String;Ljava/lang/String;)V",
        jstr(env, "Content-Type"), jstr(env, "application/json; charset=utf-8"));
    jobject output = call(env, connection, "getOutputStream", "()Ljava/io/OutputStream;");
    jstring utf8 = jstr(env, "UTF-8");
    call<void>(env, output, "write", "([B)V", call(env, json, "getBytes", "(Ljava/lang/String;)[B", utf8));
    call<void>(env, output, "close", "()V");
    jint status = call<jint>(env, connection, "getResponseCode", "()I");
    jobject input = call(env, connection, status >= 400 ? "getErrorStream" : "getInputStream", "()Ljava/io/InputStream;");
    jobject bytes = input || env->ExceptionCheck() ? call(env, input, "readAllBytes", "()[B") : env->NewByteArray(0);
    auto body = static_cast<jstring>(make(env, "java/lang/String", "([BLjava/lang/String;)V", bytes, utf8));
    if (env->ExceptionCheck()) {
        jthrowable cause = env->ExceptionOccurred();
        env->ExceptionClear();
        throwProject(env, "BadConnectionException", "(Ljava/lang/String;)V",
            call(env, cause, "toString", "()Ljava/lang/String;"));
        return nullptr;
    }
    if (status >= 400) {
        throwProject(env, "ResponseException", "(Ljava/lang/Object;)V", body);
        return nullptr;
    }
    return body;
}
