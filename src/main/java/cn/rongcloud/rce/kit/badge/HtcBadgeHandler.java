/*
 * Sends the badge count as a broadcast that names this app's launcher component and carries the
 * count. Nothing is sent when the app has no launcher activity.
 */
package cn.rongcloud.rce.kit.badge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * HTC launcher: the count goes out as the launcher's set-notification broadcast.
 */
public class HtcBadgeHandler implements IBadgeHandler {
    private final Context context;

    public HtcBadgeHandler(Context context) {
        // Holds the application context rather than the caller's, so the handler keeps no activity
        // alive.
        this.context = context.getApplicationContext();
    }

    @Override
    public void updateBadgeCount(int count) {
        String launcher = IBadgeHandler.getLauncherClassName(context);
        if (launcher == null) {
            return;
        }
        Intent intent = new Intent("com.htc.launcher.action.SET_NOTIFICATION");
        // The flattened short form is package/class, with the class written as .Name when it lies
        // inside the package.
        intent.putExtra("com.htc.launcher.extra.COMPONENT", new ComponentName(context.getPackageName(), launcher).flattenToShortString());
        intent.putExtra("com.htc.launcher.extra.COUNT", count);
        context.sendBroadcast(intent);
    }
}
