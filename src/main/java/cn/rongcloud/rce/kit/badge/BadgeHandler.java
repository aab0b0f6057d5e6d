/*
 * Keeps the launcher badge number in step with the unread count. Drawing is delegated to a
 * manufacturer-specific handler chosen once in init, and the count is stored in private shared
 * preferences. init must run before the other methods; before it, updates neither draw nor store
 * anything. On a device whose manufacturer matches none of the four names checked, counts are
 * still stored but no badge is drawn.
 */
package cn.rongcloud.rce.kit.badge;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import io.rong.common.RLog;

public class BadgeHandler implements IBadgeHandler {

    private static final String TAG = BadgeHandler.class.getSimpleName();
    /**
     * Stays null when no manufacturer matches, which makes badge drawing a no-op.
     */
    private static IBadgeHandler badgeHandler;
    public static final String TOTAL_UNREAD_COUNT = "total_unread_count";
    public static final String UNREAD_COUNT = "unread_count";
    private static SharedPreferences.Editor editor;
    private static SharedPreferences preferences;

    private BadgeHandler() {

    }


    private static class SingletonHolder {
        static BadgeHandler INSTANCE = new BadgeHandler();
    }

    public static BadgeHandler getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public static void init(Context context) {
        preferences = context.getSharedPreferences(TOTAL_UNREAD_COUNT,
                Context.MODE_PRIVATE);
        editor = preferences.edit();
        RLog.d(TAG, "Build.MANUFACTURER: " + Build.MANUFACTURER);
        if (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
            badgeHandler = new HuaweiBadgeHandler(context);
            return;
        }
        if (Build.MANUFACTURER.equalsIgnoreCase("vivo")) {
            badgeHandler = new VivoBadgeHandler(context);
            return;
        }
        if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
            badgeHandler = new SamsungBadgeHandler(context);
            return;
        }
        if (Build.MANUFACTURER.equalsIgnoreCase("HTC")) {
            badgeHandler = new HtcBadgeHandler(context);
            return;
        }
    }


    @Override
    public void updateBadgeCount(int counts) {
        if (badgeHandler != null) {
            RLog.d(TAG, "updateBadgeCount " + counts);
            badgeHandler.updateBadgeCount(counts);
        }
        if (editor != null) {
            editor.putInt(UNREAD_COUNT, counts);
            editor.commit();
        }
    }


    /**
     * Adds one to the stored count, so 4 becomes 5. It then passes 5 to updateBadgeCount, which
     * draws and stores that value. Does nothing before init.
     */
    public void updatePushMessageCount() {
        if (editor != null) {
            int unreadCount = preferences.getInt(UNREAD_COUNT, 0);
            unreadCount += 1;
            editor.putInt(UNREAD_COUNT, unreadCount);
            editor.commit();
            updateBadgeCount(unreadCount);
        }
    }

}
