package cn.rongcloud.rce.kit.config;

import android.content.Context;

import cn.rongcloud.rce.kit.badge.BadgeHandler;

/**
 * Keeps the launcher badge in step with pushes: each arriving push adds one, logout clears it.
 */
public class NotificationModule {

    private static boolean badgeInitialized;

    /**
     * BadgeHandler stores nothing until it is initialised, so the first call here does that.
     */
    private static void initBadge(Context context) {
        if (!badgeInitialized) {
            BadgeHandler.init(context.getApplicationContext());
            badgeInitialized = true;
        }
    }

    public static void applyPushCount(Context context) {
        initBadge(context);
        BadgeHandler.getInstance().updatePushMessageCount();
    }

    public static void removeCount(Context context) {
        initBadge(context);
        BadgeHandler.getInstance().updateBadgeCount(0);
    }
}
