// Stand-in for the remote-desktop SDK's desktop plug-in, written from this app's calls: a JavaPlugin
// whose native side (libremotedesktop, stubs/native) holds the remote screen and takes the input.
// The native stand-in shows a connected desktop with a blank screen once the plug-in connects.
package com.brivatia.sunlogin.plugin.remotedesktop;

import android.graphics.Bitmap;

import com.brivatia.sunlogin.plugin.JavaPlugin;

import java.util.ArrayList;

public class RemoteDesktopJni extends JavaPlugin {
    // Input kinds passed to nativeSendMouse / nativeSendKey / nativeSendCommand.
    private static final int MOUSE_MOVE = 0;
    private static final int MOUSE_HOVER = 1;
    private static final int MOUSE_LB_DOWN = 2;
    private static final int MOUSE_LB_UP = 3;
    private static final int MOUSE_RB_DOWN = 4;
    private static final int MOUSE_RB_UP = 5;
    private static final int MOUSE_WHEEL = 6;
    private static final int MOUSE_HWHEEL = 7;
    private static final int KEY_DOWN = 0;
    private static final int KEY_UP = 1;
    private static final int KEY_HOTKEY = 2;
    private static final int KEY_STRING = 3;
    private static final int COMMAND_WIN_L = 0;
    private static final int COMMAND_RESTART = 1;
    private static final int COMMAND_SHUTDOWN = 2;

    private static RemoteDesktopJni instance;
    private final ArrayList<IRemoteDesktopListener> mListeners = new ArrayList<IRemoteDesktopListener>();

    static {
        System.loadLibrary("remotedesktop");
    }

    private RemoteDesktopJni() {
    }

    public static synchronized RemoteDesktopJni getInstance() {
        if (instance == null) {
            instance = new RemoteDesktopJni();
        }
        return instance;
    }

    @Override
    protected long onCreateCxxObject() {
        return nativeCreateCxxObject();
    }

    /** The media channel is up: the desktop sends its size and first frame. */
    @Override
    protected void onConnected() {
        nativeShowDesktop();
    }

    public boolean addRemoteDesktopListener(IRemoteDesktopListener l) {
        if (l == null || mListeners.contains(l)) {
            return false;
        }
        return mListeners.add(l);
    }

    public boolean removeRemoteDesktopListener(IRemoteDesktopListener l) {
        return mListeners.remove(l);
    }

    public Bitmap getBitmap() {
        return nativeGetBitmap();
    }

    public long getTotalFrame() {
        return nativeGetTotalFrame();
    }

    public int GetDisplaySizeWidth() {
        return nativeGetDisplayWidth();
    }

    public int GetDisplaySizeHeight() {
        return nativeGetDisplayHeight();
    }

    public int GetScreenCount() {
        return nativeGetScreenCount();
    }

    public int getScreenIndex() {
        return nativeGetScreenIndex();
    }

    public void SwitchScreen(int index) {
        nativeSwitchScreen(index);
    }

    public UserItem[] EnumUsers() {
        return nativeEnumUsers();
    }

    public void SwitchUser(String name, int userId) {
        nativeSwitchUser(name, userId);
    }

    public void EnableControl(boolean enable) {
        nativeEnableControl(enable);
    }

    public void SendSingleTouch(int x, int y, int isDown, int pointerId) {
        nativeSendTouch(x, y, isDown, pointerId);
    }

    public void SendKeyDown(String key, int modifier) {
        nativeSendKey(KEY_DOWN, key, null, modifier);
    }

    public void SendKeyUp(String key, int modifier) {
        nativeSendKey(KEY_UP, key, null, modifier);
    }

    public void SendHotKeyMessage(String key, String modifier) {
        nativeSendKey(KEY_HOTKEY, key, modifier, 0);
    }

    public void SendStringMessage(String text, int length) {
        nativeSendKey(KEY_STRING, text, null, length);
    }

    public void SendMouseMove(String button, int x, int y, boolean absolute) {
        nativeSendMouse(MOUSE_MOVE, button, x, y, 0, absolute);
    }

    public void SendMouseHover(String button, int x, int y, boolean absolute) {
        nativeSendMouse(MOUSE_HOVER, button, x, y, 0, absolute);
    }

    public void SendMouseLBDown(String button, int x, int y, boolean absolute) {
        nativeSendMouse(MOUSE_LB_DOWN, button, x, y, 0, absolute);
    }

    public void SendMouseLBUp(String button, int x, int y, boolean absolute) {
        nativeSendMouse(MOUSE_LB_UP, button, x, y, 0, absolute);
    }

    public void SendMouseRBDown(String button, int x, int y, boolean absolute) {
        nativeSendMouse(MOUSE_RB_DOWN, button, x, y, 0, absolute);
    }

    public void SendMouseRBUp(String button, int x, int y, boolean absolute) {
        nativeSendMouse(MOUSE_RB_UP, button, x, y, 0, absolute);
    }

    public void SendMouseWheel(String button, int x, int y, int delta, boolean absolute) {
        nativeSendMouse(MOUSE_WHEEL, button, x, y, delta, absolute);
    }

    public void SendMouseHWheel(String button, int x, int y, int delta, boolean absolute) {
        nativeSendMouse(MOUSE_HWHEEL, button, x, y, delta, absolute);
    }

    public void SendWinL() {
        nativeSendCommand(COMMAND_WIN_L);
    }

    public void RestartRemote() {
        nativeSendCommand(COMMAND_RESTART);
    }

    public void ShutdownRemote() {
        nativeSendCommand(COMMAND_SHUTDOWN);
    }

    /** Called from native code; listeners run on the main thread. */
    private void jniCallOnNewFrame(final int shareIdx) {
        postMainThread(new Runnable() {
            @Override
            public void run() {
                for (IRemoteDesktopListener l : new ArrayList<IRemoteDesktopListener>(mListeners)) {
                    l.onNewFrame(shareIdx);
                }
            }
        });
    }

    /** Called from native code; listeners run on the main thread. */
    private void jniCallOnDisplayChanged(final int width, final int height, final int depth) {
        postMainThread(new Runnable() {
            @Override
            public void run() {
                for (IRemoteDesktopListener l : new ArrayList<IRemoteDesktopListener>(mListeners)) {
                    l.onDisplayChanged(width, height, depth);
                }
            }
        });
    }

    private native int nativeCreateCxxObject();

    private native void nativeShowDesktop();

    private native Bitmap nativeGetBitmap();

    private native long nativeGetTotalFrame();

    private native int nativeGetDisplayWidth();

    private native int nativeGetDisplayHeight();

    private native int nativeGetScreenCount();

    private native int nativeGetScreenIndex();

    private native void nativeSwitchScreen(int index);

    private native UserItem[] nativeEnumUsers();

    private native void nativeSwitchUser(String name, int userId);

    private native void nativeEnableControl(boolean enable);

    private native void nativeSendTouch(int x, int y, int isDown, int pointerId);

    private native void nativeSendKey(int kind, String key, String modifier, int value);

    private native void nativeSendMouse(int kind, String button, int x, int y, int delta, boolean absolute);

    private native void nativeSendCommand(int command);
}
