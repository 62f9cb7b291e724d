// Gathers the device's signals for the checks that the settings turn on, sends them to the
// backend and returns its verdict.
#include "jni_helper.h"

#include <functional>

static const u16 NONE = u"null";

static u16 boolean(bool value) { return value ? u"true" : u"false"; }

static u16 number(double value) {
    char text[32];
    std::snprintf(text, sizeof text, "%.10g", value);
    return str(text);
}

static bool granted(JNIEnv* env, jobject context, const char* permission) {
    std::string name = std::string("android.permission.") + permission;
    return call<jint>(env, context, "checkSelfPermission", "(Ljava/lang/String;)I", jstr(env, name.c_str())) == 0;
}

static jobject service(JNIEnv* env, jobject context, const char* name) {
    return call(env, context, "getSystemService", "(Ljava/lang/String;)Ljava/lang/Object;", jstr(env, name));
}

// Runs visit on each item of a java.util.List, each in its own local reference frame
static void forEach(JNIEnv* env, jobject list, const std::function<void(jobject)>& visit) {
    jint size = call<jint>(env, list, "size", "()I");
    for (jint i = 0; i < size && !env->ExceptionCheck(); i++) {
        env->PushLocalFrame(16);
        visit(call(env, list, "get", "(I)Ljava/lang/Object;", i));
        env->PopLocalFrame(nullptr);
    }
}

// A JSON array of a list's items, each written by item
static u16 array(JNIEnv* env, jobject list, const std::function<u16(jobject)>& item) {
    u16 out = u"[";
    forEach(env, list, [&](jobject value) {
        if (out.size() > 1) out += u',';
        out += item(value);
    });
    return out + u"]";
}

static u16 strings(JNIEnv* env, jobject list) {
    return array(env, list, [&](jobject value) { return quote(str(env, static_cast<jstring>(value))); });
}

static jobject signatures(JNIEnv* env, jobject context) {
    jobject manager = call(env, context, "getPackageManager", "()Landroid/content/pm/PackageManager;");
    jobject name = call(env, context, "getPackageName", "()Ljava/lang/String;");
    const jint GET_SIGNATURES = 0x40;
    jobject info = call(env, manager, "getPackageInfo", "(Ljava/lang/String;I)Landroid/content/pm/PackageInfo;", name, GET_SIGNATURES);
    jobject list = make(env, "java/util/ArrayList", "()V");
    jobject digest = callStatic(env, "java/security/MessageDigest", "getInstance",
        "(Ljava/lang/String;)Ljava/security/MessageDigest;", jstr(env, "SHA-256"));
    if (env->ExceptionCheck()) return nullptr;
    jclass infoType = env->GetObjectClass(info);
    auto all = static_cast<jobjectArray>(env->GetObjectField(info, env->GetFieldID(infoType, "signatures", "[Landroid/content/pm/Signature;")));
    for (jsize i = 0; all && i < env->GetArrayLength(all) && !env->ExceptionCheck(); i++) {
        jobject certificate = call(env, env->GetObjectArrayElement(all, i), "toByteArray", "()[B");
        auto hash = call<jbyteArray>(env, digest, "digest", "([B)[B", certificate);
        if (env->ExceptionCheck()) return nullptr;
        jbyte bytes[32];
        env->GetByteArrayRegion(hash, 0, 32, bytes);
        char hex[65];
        for (int b = 0; b < 32; b++) std::snprintf(hex + 2 * b, 3, "%02x", static_cast<unsigned char>(bytes[b]));
        call<jboolean>(env, list, "add", "(Ljava/lang/Object;)Z", jstr(env, hex));
    }
    return list;
}

static u16 location(JNIEnv* env, jobject context) {
    if (!granted(env, context, "ACCESS_FINE_LOCATION") && !granted(env, context, "ACCESS_COARSE_LOCATION")) return NONE;
    jobject manager = service(env, context, "location");
    for (const char* provider : {"gps", "network", "passive"}) {
        jobject last = call(env, manager, "getLastKnownLocation", "(Ljava/lang/String;)Landroid/location/Location;", jstr(env, provider));
        if (cleared(env)) return NONE;
        if (!last) continue;
        u16 out = u"{";
        put(out, "latitude", number(call<jdouble>(env, last, "getLatitude", "()D")));
        put(out, "longitude", number(call<jdouble>(env, last, "getLongitude", "()D")));
        put(out, "provider", quote(str(provider)));
        return out + u"}";
    }
    return NONE;
}

// The active SIM subscriptions, each written by item; null without READ_PHONE_STATE
static u16 subscriptions(JNIEnv* env, jobject context, const std::function<u16(jobject)>& item) {
    if (!granted(env, context, "READ_PHONE_STATE")) return NONE;
    jobject manager = service(env, context, "telephony_subscription_service");
    jobject list = call(env, manager, "getActiveSubscriptionInfoList", "()Ljava/util/List;");
    u16 out = list ? array(env, list, item) : u"[]";
    return cleared(env) ? NONE : out;
}

static u16 simNumbersAndOperators(JNIEnv* env, jobject context) {
    if (!granted(env, context, "READ_PHONE_NUMBERS")) return NONE;
    return subscriptions(env, context, [&](jobject info) {
        u16 out = u"{";
        put(out, "number", quote(str(env, call<jstring>(env, info, "getNumber", "()Ljava/lang/String;"))));
        jobject carrier = call(env, info, "getCarrierName", "()Ljava/lang/CharSequence;");
        put(out, "operator", quote(str(env, call<jstring>(env, carrier, "toString", "()Ljava/lang/String;"))));
        return out + u"}";
    });
}

static u16 simIdentifiers(JNIEnv* env, jobject context) {
    return subscriptions(env, context, [&](jobject info) {
        return quote(str(env, call<jstring>(env, info, "getIccId", "()Ljava/lang/String;")));
    });
}

static u16 vpn(JNIEnv* env, jobject context) {
    jobject manager = service(env, context, "connectivity");
    jobject network = call(env, manager, "getActiveNetwork", "()Landroid/net/Network;");
    jobject capabilities = call(env, manager, "getNetworkCapabilities", "(Landroid/net/Network;)Landroid/net/NetworkCapabilities;", network);
    const jint TRANSPORT_VPN = 4;
    bool active = call<jboolean>(env, capabilities, "hasTransport", "(I)Z", TRANSPORT_VPN);
    return cleared(env) ? NONE : boolean(active);
}

static u16 installedPackages(JNIEnv* env, jobject context) {
    jobject manager = call(env, context, "getPackageManager", "()Landroid/content/pm/PackageManager;");
    jobject packages = call(env, manager, "getInstalledPackages", "(I)Ljava/util/List;", 0);
    u16 out = array(env, packages, [&](jobject info) {
        jclass type = env->GetObjectClass(info);
        auto name = static_cast<jstring>(env->GetObjectField(info, env->GetFieldID(type, "packageName", "Ljava/lang/String;")));
        return quote(str(env, name));
    });
    return cleared(env) ? NONE : out;
}

static bool enabled(JNIEnv* env, jobject settings, const char* name) {
    return call<jboolean>(env, settings, name, "()Z");
}

extern "C" JNIEXPORT jstring JNICALL
Java_com_elvalio_device_1intelligence_1android_NativeAnalyzer_getAppPackage(JNIEnv* env, jobject, jobject context) {
    return call<jstring>(env, context, "getPackageName", "()Ljava/lang/String;");
}

extern "C" JNIEXPORT jobject JNICALL
Java_com_elvalio_device_1intelligence_1android_NativeAnalyzer_getAppSignatures(JNIEnv* env, jobject, jobject context) {
    return signatures(env, context);
}

extern "C" JNIEXPORT jobject JNICALL
Java_com_elvalio_device_1intelligence_1android_NativeAnalyzer_analyze(
    JNIEnv* env, jobject, jobject activity, jobject settings, jstring additionalSettings, jstring sdkVersion,
    jstring merchantKey, jstring merchantAppId, jobject biometricResult) {
    auto package = call<jstring>(env, activity, "getPackageName", "()Ljava/lang/String;");
    jobject resolver = call(env, activity, "getContentResolver", "()Landroid/content/ContentResolver;");
    auto deviceId = static_cast<jstring>(callStatic(env, "android/provider/Settings$Secure", "getString",
        "(Landroid/content/ContentResolver;Ljava/lang/String;)Ljava/lang/String;", resolver, jstr(env, "android_id")));

    u16 biometric = u"{";
    put(biometric, "isAvailable", boolean(call<jboolean>(env, biometricResult, "isAvailable", "()Z")));
    put(biometric, "level", quote(str(env, call<jstring>(env, biometricResult, "getLevel", "()Ljava/lang/String;"))));
    put(biometric, "isChanged", boolean(call<jboolean>(env, biometricResult, "isChanged", "()Z")));

    u16 checks = u"{";
    if (enabled(env, settings, "isLocation")) put(checks, "location", location(env, activity));
    if (enabled(env, settings, "isSimNumbersAndOperators")) put(checks, "simNumbersAndOperators", simNumbersAndOperators(env, activity));
    if (enabled(env, settings, "isVpn")) put(checks, "vpn", vpn(env, activity));
    if (enabled(env, settings, "isOtpSpammingFunction")) put(checks, "otpSpamming", boolean(true));
    if (enabled(env, settings, "isAccountTakeoverFunction"))
        put(checks, "accountTakeover", quote(str(env, call<jstring>(env, settings, "getUserIdentifier", "()Ljava/lang/String;"))));
    if (enabled(env, settings, "isSuspiciousAppFunction")) put(checks, "suspiciousApps", installedPackages(env, activity));
    if (enabled(env, settings, "isAppTamperingFunction")) {
        u16 tampering = u"{";
        put(tampering, "package", quote(str(env, package)));
        put(tampering, "signatures", strings(env, signatures(env, activity)));
        put(checks, "appTampering", tampering + u"}");
    }
    if (enabled(env, settings, "isPromoAbuseFunction"))
        put(checks, "promoAbuse", strings(env, call(env, settings, "getPromos", "()Ljava/util/List;")));
    if (enabled(env, settings, "isSimSwapDetectionFunction")) put(checks, "simSwapDetection", simIdentifiers(env, activity));

    u16 request = u"{";
    put(request, "merchantKey", quote(str(env, merchantKey)));
    put(request, "merchantAppId", quote(str(env, merchantAppId)));
    put(request, "sdkVersion", quote(str(env, sdkVersion)));
    put(request, "additionalSettings", quote(str(env, additionalSettings)));
    put(request, "appPackage", quote(str(env, package)));
    put(request, "deviceId", deviceId ? quote(str(env, deviceId)) : NONE);
    put(request, "biometric", biometric + u"}");
    put(request, "checks", checks + u"}");
    if (env->ExceptionCheck()) return nullptr;

    jstring body = post(env, "/analyze", jstr(env, request + u"}"));
    jobject answer = body ? make(env, "org/json/JSONObject", "(Ljava/lang/String;)V", body) : nullptr;
    auto activityId = call<jstring>(env, answer, "optString", "(Ljava/lang/String;)Ljava/lang/String;", jstr(env, "activityId"));
    jboolean blocked = call<jboolean>(env, answer, "optBoolean", "(Ljava/lang/String;)Z", jstr(env, "isBlocked"));
    jboolean simSwap = call<jboolean>(env, answer, "optBoolean", "(Ljava/lang/String;)Z", jstr(env, "simSwap"));
    call<void>(env, settings, "setSimSwapFromNative", "(Z)V", simSwap);
    std::string resultType = std::string(PACKAGE) + "objects/AnalyzeResult";
    return make(env, resultType.c_str(), "(Ljava/lang/String;Z)V", activityId, blocked);
}
