/*
 * Broadcasts the badge count together with the package and launcher class names, and does nothing
 * when the app has no launcher activity.
 */
package cn.rongcloud.rce.kit.badge;

import android.content.Context;
import android.content.Intent;

/**
 * Samsung launcher: the count goes out as the badge-count broadcast.
 */
public class SamsungBadgeHandler implements IBadgeHandler {
    private final Context context;

    public SamsungBadgeHandler(Context context) {
        // The application context is kept so no activity is held.
        this.context = context.getApplicationContext();
    }

    @Override
    public void updateBadgeCount(int count) {
        // Without a launcher class the receiver could not tell which icon to badge, so nothing is
        // sent.
        String launcher = IBadgeHandler.getLauncherClassName(context);
        if (launcher == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launcher);
        context.sendBroadcast(intent);
    }
}
