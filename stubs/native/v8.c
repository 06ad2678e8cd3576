/*
 * Stand-in for the native V8/Node library (libv8.so): PlutoJS's native methods reach the Java
 * stand-in org.lormerex.autojspro.v8.j2v8.V8, which runs the JavaScript on Rhino.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL
Java_org_lormerex_autojspro_v8_PlutoJS__1pumpMessageLoop(JNIEnv *env, jclass cls, jlong runtimePtr,
                                                         jboolean awaitActivity) {
    jclass v8 = (*env)->FindClass(env, "org/lormerex/autojspro/v8/j2v8/V8");
    if (v8 == NULL) {
        return JNI_FALSE;
    }
    jmethodID pump = (*env)->GetStaticMethodID(env, v8, "pumpMessageLoop", "(JZ)Z");
    if (pump == NULL) {
        return JNI_FALSE;
    }
    return (*env)->CallStaticBooleanMethod(env, v8, pump, runtimePtr, awaitActivity);
}

/* DNS set-up for Node; the stand-in has no network I/O, so there is nothing to set up. */
JNIEXPORT void JNICALL
Java_org_lormerex_autojspro_v8_PlutoJS__1initAres(JNIEnv *env, jclass cls, jobject connectivityManager) {
}
