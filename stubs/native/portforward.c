/*
 * Stand-in for the remote-desktop SDK's port-forwarding library (libportforward), written from the
 * calls of com.brivatia.sunlogin.plugin.portforward.PortForwardJni. No traffic is forwarded: it
 * keeps the table of channels, so a channel gets an id when opened and can be closed by that id.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define MAX_CHANNELS 32
#define ID_LEN 16

static char channels[MAX_CHANNELS][ID_LEN];
static int next_channel = 1;

JNIEXPORT jint JNICALL
Java_com_brivatia_sunlogin_plugin_portforward_PortForwardJni_nativeCreateCxxObject(JNIEnv *env, jobject thiz) {
    return 1;
}

JNIEXPORT jstring JNICALL
Java_com_brivatia_sunlogin_plugin_portforward_PortForwardJni_nativeNewChannel(JNIEnv *env, jobject thiz, jstring cmd) {
    if (cmd == NULL) {
        return NULL;
    }
    for (int i = 0; i < MAX_CHANNELS; i++) {
        if (channels[i][0] == '\0') {
            snprintf(channels[i], ID_LEN, "%d", next_channel++);
            return (*env)->NewStringUTF(env, channels[i]);
        }
    }
    return NULL;
}

JNIEXPORT jboolean JNICALL
Java_com_brivatia_sunlogin_plugin_portforward_PortForwardJni_nativeDeleteChannel(JNIEnv *env, jobject thiz, jstring cmd) {
    if (cmd == NULL) {
        return JNI_FALSE;
    }
    const char *id = (*env)->GetStringUTFChars(env, cmd, NULL);
    jboolean found = JNI_FALSE;
    for (int i = 0; id != NULL && i < MAX_CHANNELS; i++) {
        if (channels[i][0] != '\0' && strcmp(channels[i], id) == 0) {
            channels[i][0] = '\0';
            found = JNI_TRUE;
        }
    }
    if (id != NULL) {
        (*env)->ReleaseStringUTFChars(env, cmd, id);
    }
    return found;
}

JNIEXPORT jboolean JNICALL
Java_com_brivatia_sunlogin_plugin_portforward_PortForwardJni_nativeDeleteAllChannel(JNIEnv *env, jobject thiz) {
    memset(channels, 0, sizeof(channels));
    return JNI_TRUE;
}
