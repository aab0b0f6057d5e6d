/*
 * Thin wrapper over android.util.Log that prefixes the tag.
 */
package cn.rongcloud.rce.lib.log;

import android.util.Log;

/**
 * 日志输出，统一加上 "Rce-" 前缀，便于过滤。
 */
public class RceLog {
    private static final String PREFIX = "Rce-";

    private RceLog() {
    }

    public static void d(String tag, String msg) {
        // String.valueOf turns a null message into "null", because android.util.Log throws
        // NullPointerException when given a null message.
        Log.d(PREFIX + tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(PREFIX + tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(PREFIX + tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(PREFIX + tag, String.valueOf(msg));
    }
}
