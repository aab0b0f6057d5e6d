/*
 * Stand-in for the remote-desktop SDK's native plug-in layer (libplugin_interface), written from
 * the calls of com.brivatia.sunlogin.plugin.JavaPlugin. There is no media server to reach: a
 * connect that names an address and a session is reported at once as logging in and connected,
 * through JavaPlugin.jniCallOnConnectorOnEvent; a disconnect of a connected plug-in reports
 * DISCONNECTED. The vendor's account sign-in (Login/Logout) is not rebuilt.
 */
#include <jni.h>
#include <string.h>

enum { EVENT_LOGIN = 2, EVENT_CONNECTED = 3, EVENT_DISCONNECTED = 4 };
enum { ERROR_NONE = 0, ERROR_BAD_PARAM = 1 };

#define MAX_PLUGINS 16
#define MAX_TEXT 512

struct plugin {
    jweak obj;
    int connected;
    char address[MAX_TEXT];
    char session[MAX_TEXT];
};

static struct plugin plugins[MAX_PLUGINS];

/* The state of one Java plug-in object; a slot whose object was collected is reused. */
static struct plugin *find_plugin(JNIEnv *env, jobject thiz, int create) {
    struct plugin *free_slot = NULL;
    for (int i = 0; i < MAX_PLUGINS; i++) {
        struct plugin *p = &plugins[i];
        int dead = p->obj == NULL || (*env)->IsSameObject(env, p->obj, NULL);
        if (!dead && (*env)->IsSameObject(env, p->obj, thiz)) {
            return p;
        }
        if (dead && free_slot == NULL) {
            free_slot = p;
        }
    }
    if (!create || free_slot == NULL) {
        return NULL;
    }
    if (free_slot->obj != NULL) {
        (*env)->DeleteWeakGlobalRef(env, free_slot->obj);
    }
    memset(free_slot, 0, sizeof(*free_slot));
    free_slot->obj = (*env)->NewWeakGlobalRef(env, thiz);
    return free_slot;
}

static void report(JNIEnv *env, jobject thiz, int event, int error) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID method = (*env)->GetMethodID(env, cls, "jniCallOnConnectorOnEvent", "(II)V");
    (*env)->DeleteLocalRef(env, cls);
    if (method != NULL) {
        (*env)->CallVoidMethod(env, thiz, method, event, error);
    }
}

/* Copies a Java string; returns its length, or 0 for null. */
static size_t copy_string(JNIEnv *env, jstring s, char *out) {
    out[0] = '\0';
    if (s == NULL) {
        return 0;
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    if (chars == NULL) {
        return 0;
    }
    strncpy(out, chars, MAX_TEXT - 1);
    out[MAX_TEXT - 1] = '\0';
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return strlen(out);
}

JNIEXPORT jint JNICALL
Java_com_brivatia_sunlogin_plugin_JavaPlugin_nativeConnectPlugin(JNIEnv *env, jobject thiz, jstring address,
        jstring session, jstring remoteip, jstring serv, jstring sid) {
    struct plugin *p = find_plugin(env, thiz, 1);
    if (p == NULL) {
        return -1;
    }
    size_t address_len = copy_string(env, address, p->address);
    size_t session_len = copy_string(env, session, p->session);
    if (address_len == 0 || session_len == 0) {
        p->connected = 0;
        report(env, thiz, EVENT_DISCONNECTED, ERROR_BAD_PARAM);
        return -1;
    }
    report(env, thiz, EVENT_LOGIN, ERROR_NONE);
    if ((*env)->ExceptionCheck(env)) {
        return -1;
    }
    p->connected = 1;
    report(env, thiz, EVENT_CONNECTED, ERROR_NONE);
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_brivatia_sunlogin_plugin_JavaPlugin_nativeDisconnectPlugin(JNIEnv *env, jobject thiz) {
    struct plugin *p = find_plugin(env, thiz, 0);
    if (p == NULL || !p->connected) {
        return -1;
    }
    p->connected = 0;
    report(env, thiz, EVENT_DISCONNECTED, ERROR_NONE);
    return 0;
}

JNIEXPORT jstring JNICALL
Java_com_brivatia_sunlogin_plugin_JavaPlugin_nativeGetSession(JNIEnv *env, jobject thiz, jstring address) {
    struct plugin *p = find_plugin(env, thiz, 0);
    char wanted[MAX_TEXT];
    copy_string(env, address, wanted);
    if (p == NULL || !p->connected || strcmp(wanted, p->address) != 0) {
        return NULL;
    }
    return (*env)->NewStringUTF(env, p->session);
}

JNIEXPORT jstring JNICALL
Java_com_brivatia_sunlogin_plugin_JavaPlugin_nativeGetAddress(JNIEnv *env, jobject thiz) {
    struct plugin *p = find_plugin(env, thiz, 0);
    if (p == NULL || !p->connected) {
        return NULL;
    }
    return (*env)->NewStringUTF(env, p->address);
}

JNIEXPORT void JNICALL
Java_com_brivatia_sunlogin_plugin_JavaPlugin_Login(JNIEnv *env, jobject thiz, jstring username, jstring pwd) {
}

JNIEXPORT void JNICALL
Java_com_brivatia_sunlogin_plugin_JavaPlugin_Logout(JNIEnv *env, jobject thiz) {
}
