package cn.rongcloud.rce.kit.config;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.ITask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.log.RceLog;

public class MomentModule {
    private static final String TAG = "MomentModule";

    private static final String MomentTask = "cn.calvalix.kxyj.MomentTask";

    /**
     * Creates a new instance on each call via the public no-argument constructor; a missing class
     * or failed cast is logged and yields null.
     */
    public static ITask getTask() {
        try {
            Class<?> cl = Class.forName(MomentTask);
            return (ITask) cl.getConstructor().newInstance();
        } catch (Exception e) {
            RceLog.e(TAG, "No module.");
            return null;
        }
    }

    /**
     * Class.forName throws rather than returning null when the class is absent, so the catch is
     * what yields false.
     */
    public static boolean isMounted() {
        try {
            Class<?> cl = Class.forName(MomentTask);
            return cl != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 跳转朋友圈
     */
    public static void startPublicMomentActivity(View view, SimpleResultCallback<Boolean> callback) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("rong")
                .authority(view.getContext().getPackageName() + ".rongcloud.moment")
                .appendPath("moment")
                .appendPath("public")
                .appendQueryParameter("is_moment_open_water_mark", String.valueOf(FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_WATER_MARK_ENABLE)))
                .appendQueryParameter("user_mobile_phone_num", !TextUtils.isEmpty(CacheTask.getInstance().getMyStaffInfo().getMobile()) ? CacheTask.getInstance().getMyStaffInfo().getMobile() : CacheTask.getInstance().getMyStaffInfo().getStaffNo());
        String uriString = builder.build().toString();
        Intent intent = new Intent(
                Intent.ACTION_VIEW, Uri.parse(uriString));
        // Limiting the intent to the app's own package keeps other apps that declare the same link
        // from receiving it.
        intent.setPackage(view.getContext().getPackageName());
        // A null result means no activity in the package handles the link, so the callback gets
        // false instead of startActivity throwing.
        if (intent.resolveActivity(view.getContext().getPackageManager()) != null) {
            view.getContext().startActivity(intent);
            if (callback != null) {
                callback.onSuccess(true);
            }
        } else {
            if (callback != null) {
                callback.onSuccess(false);
            }
            RceLog.d(TAG, "Intent Url, " + uriString + ", cannot be resolved.");
        }
    }

    /**
     * 个人朋友圈
     */
    public static void startPrivateMomentActivity(View view, String userId, SimpleResultCallback<Boolean> callback) {
        // Same link as the public screen, but with path private and the target user's id added;
        // appendQueryParameter encodes the id.
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("rong")
                .authority(view.getContext().getPackageName() + ".rongcloud.moment")
                .appendPath("moment")
                .appendPath("private")
                .appendQueryParameter(Const.USER_ID, userId)
                .appendQueryParameter("is_moment_open_water_mark", String.valueOf(FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_WATER_MARK_ENABLE)))
                .appendQueryParameter("user_mobile_phone_num", !TextUtils.isEmpty(CacheTask.getInstance().getMyStaffInfo().getMobile()) ? CacheTask.getInstance().getMyStaffInfo().getMobile() : CacheTask.getInstance().getMyStaffInfo().getStaffNo());
        String uriString = builder.build().toString();
        RceLog.d(TAG, "Intent Url is " + uriString);
        Intent intent = new Intent(
                Intent.ACTION_VIEW, Uri.parse(uriString));
        intent.setPackage(view.getContext().getPackageName());
        if (intent.resolveActivity(view.getContext().getPackageManager()) != null) {
            view.getContext().startActivity(intent);
            if (callback != null) {
                callback.onSuccess(true);
            }
        } else {
            if (callback != null) {
                callback.onSuccess(false);
            }
            RceLog.d(TAG, "Intent Url, " + uriString + ", cannot be resolved.");
        }
    }

    /**
     * Checks the feature flag first, so the class lookup runs only when the feature is switched
     * on.
     */
    public static boolean isEnabled() {
        return FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_MOMENT)
                && isMounted();
    }
}
