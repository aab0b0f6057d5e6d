// Stand-in for the remote-desktop SDK's key table, written from this app's calls: Android key codes
// to the key names the desktop plug-in takes (the names the app's own keyboards send).
package com.brivatia.sunlogin.entity;

import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Map;

public class KeyMapping {

    public static final Map<Integer, String> mAndroidKeysMap = new HashMap<Integer, String>();

    static {
        for (int code = KeyEvent.KEYCODE_A; code <= KeyEvent.KEYCODE_Z; code++) {
            mAndroidKeysMap.put(code, String.valueOf((char) ('a' + code - KeyEvent.KEYCODE_A)));
        }
        for (int code = KeyEvent.KEYCODE_0; code <= KeyEvent.KEYCODE_9; code++) {
            mAndroidKeysMap.put(code, String.valueOf((char) ('0' + code - KeyEvent.KEYCODE_0)));
        }
        for (int code = KeyEvent.KEYCODE_F1; code <= KeyEvent.KEYCODE_F12; code++) {
            mAndroidKeysMap.put(code, "F" + (code - KeyEvent.KEYCODE_F1 + 1));
        }
        mAndroidKeysMap.put(KeyEvent.KEYCODE_TAB, "TAB");
        mAndroidKeysMap.put(KeyEvent.KEYCODE_DEL, "DEL");
        mAndroidKeysMap.put(KeyEvent.KEYCODE_FORWARD_DEL, "DELETE");
        mAndroidKeysMap.put(KeyEvent.KEYCODE_SPACE, "SPACE");
        mAndroidKeysMap.put(KeyEvent.KEYCODE_ENTER, "RETURN");
        mAndroidKeysMap.put(KeyEvent.KEYCODE_ESCAPE, "ESCAPE");
        mAndroidKeysMap.put(KeyEvent.KEYCODE_INSERT, "INSERT");
        mAndroidKeysMap.put(KeyEvent.KEYCODE_MOVE_HOME, "HOME");
        mAndroidKeysMap.put(KeyEvent.KEYCODE_MOVE_END, "END");
        mAndroidKeysMap.put(KeyEvent.KEYCODE_PAGE_UP, "PRIOR");
        mAndroidKeysMap.put(KeyEvent.KEYCODE_PAGE_DOWN, "NEXT");
        mAndroidKeysMap.put(KeyEvent.KEYCODE_DPAD_LEFT, "LEFT");
        mAndroidKeysMap.put(KeyEvent.KEYCODE_DPAD_UP, "UP");
        mAndroidKeysMap.put(KeyEvent.KEYCODE_DPAD_RIGHT, "RIGHT");
        mAndroidKeysMap.put(KeyEvent.KEYCODE_DPAD_DOWN, "DOWN");
        mAndroidKeysMap.put(KeyEvent.KEYCODE_SHIFT_LEFT, "LSHIFT");
        mAndroidKeysMap.put(KeyEvent.KEYCODE_CTRL_LEFT, "LCONTROL");
        mAndroidKeysMap.put(KeyEvent.KEYCODE_ALT_LEFT, "LALT");
    }
}
