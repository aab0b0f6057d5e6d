/*
 * Stand-in for the remote-desktop SDK's remote sound library (libsoundchat), written from the calls
 * of com.brivatia.sunlogin.plugin.remotesoundchat.RemoteSoundChatJni. No sound is carried: capture
 * can be started only while the plug-in is connected (JavaPlugin.nativeGetAddress is set), and the
 * state is kept per process.
 */
#include <jni.h>

static int capturing;

static int is_connected(JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID method = (*env)->GetMethodID(env, cls, "nativeGetAddress", "()Ljava/lang/String;");
    (*env)->DeleteLocalRef(env, cls);
    if (method == NULL) {
        return 0;
    }
    jobject address = (*env)->CallObjectMethod(env, thiz, method);
    if ((*env)->ExceptionCheck(env) || address == NULL) {
        return 0;
    }
    (*env)->DeleteLocalRef(env, address);
    return 1;
}

JNIEXPORT jint JNICALL
Java_com_brivatia_sunlogin_plugin_remotesoundchat_RemoteSoundChatJni_nativeCreateCxxObject(JNIEnv *env, jobject thiz) {
    return 1;
}

JNIEXPORT jboolean JNICALL
Java_com_brivatia_sunlogin_plugin_remotesoundchat_RemoteSoundChatJni_nativeStartCaptureRemoteSound(JNIEnv *env, jobject thiz) {
    if (!is_connected(env, thiz)) {
        return JNI_FALSE;
    }
    capturing = 1;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_brivatia_sunlogin_plugin_remotesoundchat_RemoteSoundChatJni_nativeStopCaptureRemoteSound(JNIEnv *env, jobject thiz) {
    int was_capturing = capturing;
    capturing = 0;
    return was_capturing ? JNI_TRUE : JNI_FALSE;
}
