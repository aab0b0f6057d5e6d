// Stand-in for the IM SDK's push settings cache, written from this app's calls.
package io.rong.push.common;

import android.content.Context;

public class PushCacheHelper {
    private static final String PREFS = "push_cache";
    private static final PushCacheHelper INSTANCE = new PushCacheHelper();

    public static PushCacheHelper getInstance() {
        return INSTANCE;
    }

    /** Whether notifications show the message text or only that something arrived. */
    public void setPushContentShowStatus(Context context, boolean show) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("pushContentShow", show).apply();
    }

    public boolean getPushContentShowStatus(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("pushContentShow", true);
    }
}
