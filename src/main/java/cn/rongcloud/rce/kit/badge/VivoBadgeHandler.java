/*
 * Broadcasts the count with this app's package and launcher class names to the launcher. The
 * update is skipped when no launcher activity exists.
 */
package cn.rongcloud.rce.kit.badge;

import android.content.Context;
import android.content.Intent;

/**
 * Vivo launcher: the count goes out as the launcher's notification-number broadcast.
 */
public class VivoBadgeHandler implements IBadgeHandler {
    private final Context context;

    public VivoBadgeHandler(Context context) {
        // Holds the application context rather than the caller's.
        this.context = context.getApplicationContext();
    }

    @Override
    public void updateBadgeCount(int count) {
        String launcher = IBadgeHandler.getLauncherClassName(context);
        if (launcher == null) {
            return;
        }
        // The count travels in notificationNum, keyed to the app by packageName and className.
        Intent intent = new Intent("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM");
        intent.putExtra("packageName", context.getPackageName());
        intent.putExtra("className", launcher);
        intent.putExtra("notificationNum", count);
        context.sendBroadcast(intent);
    }
}
