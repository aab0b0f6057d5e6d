// Stand-in for stetho's internal logger (stetho is not served), written from this app's calls: the
// app passes plain text (a message, or a tag and a message), so the parts are joined, not formatted.
package com.facebook.stetho.common;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "stetho";

    public static void d(String format, Object... args) {
        Log.d(TAG, join(format, args));
    }

    public static void e(String format, Object... args) {
        Log.e(TAG, join(format, args));
    }

    private static String join(String first, Object... rest) {
        StringBuilder text = new StringBuilder(String.valueOf(first));
        for (Object part : rest) {
            text.append(' ').append(part);
        }
        return text.toString();
    }
}
