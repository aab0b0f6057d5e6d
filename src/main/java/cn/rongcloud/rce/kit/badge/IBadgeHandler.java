package cn.rongcloud.rce.kit.badge;

import android.content.Context;
import android.content.Intent;

/**
 * Sets the unread count shown on the launcher icon.
 */
public interface IBadgeHandler {
    void updateBadgeCount(int counts);

    /**
     * Class name of the app's launcher activity, which the vendor launchers key badges by; null
     * when the app has none.
     */
    static String getLauncherClassName(Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return launch == null || launch.getComponent() == null ? null : launch.getComponent().getClassName();
    }
}
