/*
 * Stand-in for the remote-desktop SDK's desktop library (libremotedesktop), written from the calls
 * of com.brivatia.sunlogin.plugin.remotedesktop.RemoteDesktopJni. It stands for a remote computer
 * with one 1280x720 screen and one console user whose desktop is blank: once the plug-in is
 * connected the picture (a bitmap made by PluginUtil.jniCreateEmptyBitmap, filled with one colour)
 * is announced through jniCallOnDisplayChanged and jniCallOnNewFrame, and sent again when control
 * is enabled, the screen or user is switched. Mouse, key and touch input change nothing on the
 * blank screen; a restart or shutdown of the remote computer (with control enabled) ends the
 * connection.
 */
#include <jni.h>

enum { EVENT_DISCONNECTED = 4 };
enum { COMMAND_WIN_L = 0, COMMAND_RESTART = 1, COMMAND_SHUTDOWN = 2 };

#define DESKTOP_WIDTH 1280
#define DESKTOP_HEIGHT 720
#define DESKTOP_DEPTH 32
#define DESKTOP_COLOR ((jint) 0xFF1E3A5F)
#define SCREEN_COUNT 1
#define CONSOLE_USER_ID 1
#define CONSOLE_USER_TYPE 1

static jobject bitmap;          /* global reference to the picture, once shown */
static jlong total_frames;
static int showing;             /* connected and showing the desktop */
static int control_enabled;
static int screen_index;

static void call_void(JNIEnv *env, jobject thiz, const char *name, const char *sig, jint a, jint b, jint c) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID method = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    if (method != NULL) {
        (*env)->CallVoidMethod(env, thiz, method, a, b, c);
    }
}

/* The picture comes from the plug-in's own helper: JavaPlugin.jniGetPluginUtil().jniCreateEmptyBitmap. */
static jobject create_bitmap(JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jclass plugin_cls = (*env)->GetSuperclass(env, cls);
    (*env)->DeleteLocalRef(env, cls);
    jmethodID get_util = (*env)->GetStaticMethodID(env, plugin_cls, "jniGetPluginUtil", "()Ljava/lang/Class;");
    if (get_util == NULL) {
        return NULL;
    }
    jclass util = (jclass) (*env)->CallStaticObjectMethod(env, plugin_cls, get_util);
    (*env)->DeleteLocalRef(env, plugin_cls);
    if ((*env)->ExceptionCheck(env) || util == NULL) {
        return NULL;
    }
    jmethodID create = (*env)->GetStaticMethodID(env, util, "jniCreateEmptyBitmap",
            "(IILjava/lang/String;)Landroid/graphics/Bitmap;");
    if (create == NULL) {
        return NULL;
    }
    jstring config = (*env)->NewStringUTF(env, "ARGB_8888");
    jobject local = (*env)->CallStaticObjectMethod(env, util, create, DESKTOP_WIDTH, DESKTOP_HEIGHT, config);
    (*env)->DeleteLocalRef(env, config);
    (*env)->DeleteLocalRef(env, util);
    if ((*env)->ExceptionCheck(env) || local == NULL) {
        return NULL;
    }
    jclass bitmap_cls = (*env)->GetObjectClass(env, local);
    jmethodID erase = (*env)->GetMethodID(env, bitmap_cls, "eraseColor", "(I)V");
    (*env)->DeleteLocalRef(env, bitmap_cls);
    if (erase != NULL) {
        (*env)->CallVoidMethod(env, local, erase, DESKTOP_COLOR);
    }
    jobject global = (*env)->NewGlobalRef(env, local);
    (*env)->DeleteLocalRef(env, local);
    return global;
}

static void send_frame(JNIEnv *env, jobject thiz) {
    if (!showing || bitmap == NULL) {
        return;
    }
    total_frames++;
    call_void(env, thiz, "jniCallOnNewFrame", "(I)V", screen_index, 0, 0);
}

JNIEXPORT jint JNICALL
Java_com_brivatia_sunlogin_plugin_remotedesktop_RemoteDesktopJni_nativeCreateCxxObject(JNIEnv *env, jobject thiz) {
    return 1;
}

JNIEXPORT void JNICALL
Java_com_brivatia_sunlogin_plugin_remotedesktop_RemoteDesktopJni_nativeShowDesktop(JNIEnv *env, jobject thiz) {
    if (bitmap == NULL) {
        bitmap = create_bitmap(env, thiz);
        if (bitmap == NULL) {
            return;
        }
    }
    showing = 1;
    call_void(env, thiz, "jniCallOnDisplayChanged", "(III)V", DESKTOP_WIDTH, DESKTOP_HEIGHT, DESKTOP_DEPTH);
    send_frame(env, thiz);
}

JNIEXPORT jobject JNICALL
Java_com_brivatia_sunlogin_plugin_remotedesktop_RemoteDesktopJni_nativeGetBitmap(JNIEnv *env, jobject thiz) {
    return bitmap == NULL ? NULL : (*env)->NewLocalRef(env, bitmap);
}

JNIEXPORT jlong JNICALL
Java_com_brivatia_sunlogin_plugin_remotedesktop_RemoteDesktopJni_nativeGetTotalFrame(JNIEnv *env, jobject thiz) {
    return total_frames;
}

JNIEXPORT jint JNICALL
Java_com_brivatia_sunlogin_plugin_remotedesktop_RemoteDesktopJni_nativeGetDisplayWidth(JNIEnv *env, jobject thiz) {
    return DESKTOP_WIDTH;
}

JNIEXPORT jint JNICALL
Java_com_brivatia_sunlogin_plugin_remotedesktop_RemoteDesktopJni_nativeGetDisplayHeight(JNIEnv *env, jobject thiz) {
    return DESKTOP_HEIGHT;
}

JNIEXPORT jint JNICALL
Java_com_brivatia_sunlogin_plugin_remotedesktop_RemoteDesktopJni_nativeGetScreenCount(JNIEnv *env, jobject thiz) {
    return SCREEN_COUNT;
}

JNIEXPORT jint JNICALL
Java_com_brivatia_sunlogin_plugin_remotedesktop_RemoteDesktopJni_nativeGetScreenIndex(JNIEnv *env, jobject thiz) {
    return screen_index;
}

JNIEXPORT void JNICALL
Java_com_brivatia_sunlogin_plugin_remotedesktop_RemoteDesktopJni_nativeSwitchScreen(JNIEnv *env, jobject thiz, jint index) {
    if (index < 0 || index >= SCREEN_COUNT) {
        return;
    }
    screen_index = index;
    send_frame(env, thiz);
}

JNIEXPORT jobjectArray JNICALL
Java_com_brivatia_sunlogin_plugin_remotedesktop_RemoteDesktopJni_nativeEnumUsers(JNIEnv *env, jobject thiz) {
    jclass user_cls = (*env)->FindClass(env, "com/brivatia/sunlogin/plugin/remotedesktop/UserItem");
    if (user_cls == NULL) {
        return NULL;
    }
    jmethodID ctor = (*env)->GetMethodID(env, user_cls, "<init>", "()V");
    jmethodID set_id = (*env)->GetMethodID(env, user_cls, "jniSetUserid", "(I)V");
    jmethodID set_type = (*env)->GetMethodID(env, user_cls, "jniSetUsertype", "(I)V");
    jmethodID set_name = (*env)->GetMethodID(env, user_cls, "jniSetUsername", "(Ljava/lang/String;)V");
    if (ctor == NULL || set_id == NULL || set_type == NULL || set_name == NULL) {
        return NULL;
    }
    jobjectArray users = (*env)->NewObjectArray(env, 1, user_cls, NULL);
    jobject user = (*env)->NewObject(env, user_cls, ctor);
    if (users == NULL || user == NULL) {
        return NULL;
    }
    (*env)->CallVoidMethod(env, user, set_id, CONSOLE_USER_ID);
    (*env)->CallVoidMethod(env, user, set_type, CONSOLE_USER_TYPE);
    jstring name = (*env)->NewStringUTF(env, "Administrator");
    (*env)->CallVoidMethod(env, user, set_name, name);
    (*env)->DeleteLocalRef(env, name);
    (*env)->SetObjectArrayElement(env, users, 0, user);
    (*env)->DeleteLocalRef(env, user);
    (*env)->DeleteLocalRef(env, user_cls);
    return users;
}

JNIEXPORT void JNICALL
Java_com_brivatia_sunlogin_plugin_remotedesktop_RemoteDesktopJni_nativeSwitchUser(JNIEnv *env, jobject thiz, jstring name, jint id) {
    if (id != CONSOLE_USER_ID) {
        return;
    }
    send_frame(env, thiz);
}

JNIEXPORT void JNICALL
Java_com_brivatia_sunlogin_plugin_remotedesktop_RemoteDesktopJni_nativeEnableControl(JNIEnv *env, jobject thiz, jboolean enable) {
    control_enabled = enable ? 1 : 0;
    send_frame(env, thiz);
}

JNIEXPORT void JNICALL
Java_com_brivatia_sunlogin_plugin_remotedesktop_RemoteDesktopJni_nativeSendTouch(JNIEnv *env, jobject thiz, jint x, jint y,
        jint is_down, jint pointer_id) {
    /* Nothing on the blank screen reacts to input. */
}

JNIEXPORT void JNICALL
Java_com_brivatia_sunlogin_plugin_remotedesktop_RemoteDesktopJni_nativeSendKey(JNIEnv *env, jobject thiz, jint kind, jstring key,
        jstring modifier, jint value) {
    /* Nothing on the blank screen reacts to input. */
}

JNIEXPORT void JNICALL
Java_com_brivatia_sunlogin_plugin_remotedesktop_RemoteDesktopJni_nativeSendMouse(JNIEnv *env, jobject thiz, jint kind,
        jstring button, jint x, jint y, jint delta, jboolean absolute) {
    /* Nothing on the blank screen reacts to input. */
}

JNIEXPORT void JNICALL
Java_com_brivatia_sunlogin_plugin_remotedesktop_RemoteDesktopJni_nativeSendCommand(JNIEnv *env, jobject thiz, jint command) {
    if (!showing || !control_enabled) {
        return;
    }
    if (command == COMMAND_RESTART || command == COMMAND_SHUTDOWN) {
        /* The remote computer goes down and the media channel with it. */
        showing = 0;
        call_void(env, thiz, "jniCallOnConnectorOnEvent", "(II)V", EVENT_DISCONNECTED, 0, 0);
    }
}
