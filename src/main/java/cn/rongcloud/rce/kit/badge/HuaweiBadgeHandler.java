/*
 * Passes the badge count to the launcher's badge content provider by calling its change_badge
 * method with the package, the launcher class and the number. The call is skipped when the app has
 * no launcher activity.
 */
package cn.rongcloud.rce.kit.badge;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import io.rong.common.RLog;

/**
 * Huawei launcher: the count is handed to the launcher's badge provider.
 */
public class HuaweiBadgeHandler implements IBadgeHandler {
    private static final String TAG = "HuaweiBadgeHandler";
    /**
     * The launcher's badge provider URI; it is used only as the target of ContentResolver.call.
     */
    private static final Uri BADGE_URI = Uri.parse("content://com.huawei.android.launcher.settings/badge/");
    private final Context context;

    public HuaweiBadgeHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void updateBadgeCount(int count) {
        String launcher = IBadgeHandler.getLauncherClassName(context);
        if (launcher == null) {
            return;
        }
        Bundle extra = new Bundle();
        extra.putString("package", context.getPackageName());
        extra.putString("class", launcher);
        extra.putInt("badgenumber", count);
        try {
            // Any exception from the call is logged and swallowed, so updateBadgeCount never
            // throws to its caller.
            context.getContentResolver().call(BADGE_URI, "change_badge", null, extra);
        } catch (Exception e) {
            // The launcher has no badge provider.
            RLog.e(TAG, "updateBadgeCount failed: " + e.getMessage());
        }
    }
}
