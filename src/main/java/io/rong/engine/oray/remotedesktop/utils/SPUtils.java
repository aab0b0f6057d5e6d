package io.rong.engine.oray.remotedesktop.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Flags of the remote desktop screen (e.g. whether the gesture guide was shown), kept in their
 * own preferences file.
 */
public class SPUtils {
    private static final String FILE_NAME = "remote_desktop";

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean defValue, Context context) {
        return getPreferences(context).getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value, Context context) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }
}
