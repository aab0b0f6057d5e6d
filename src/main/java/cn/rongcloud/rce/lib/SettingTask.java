/*
 * Stores the quiet-hours notification setting in the local settings table and keeps it in step
 * with the server. Settings are pulled from the server during post-login sync and whenever a
 * User_Setting_Updated status command arrives, and each typed item is upserted locally. The
 * quiet-hours row keeps the start time in value and the span in minutes in extra; the end time is
 * derived from both. Reads query the database on the caller's thread, except getNeedNotify, which
 * runs on the work handler.
 */
package cn.rongcloud.rce.lib;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import cn.rongcloud.rce.lib.db.DbHelper;
import cn.rongcloud.rce.lib.db.adapter.SQLiteStatement;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.message.UpdateStatusMessage;
import cn.rongcloud.rce.lib.model.UserType;
import cn.rongcloud.rce.lib.model.internal.GsonBaseInfo;
import cn.rongcloud.rce.lib.net.HttpClientHelper;
import cn.rongcloud.rce.lib.utils.DateUtils;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 个人设置：消息免打扰时段（开始时间 "HH:mm:ss" 与分钟数），存于 t_setting 并同步到服务器。
 * 时长 1439 分钟（全天）表示不接收新消息通知。
 */
public class SettingTask extends ITask {
    private static final String USER_SETTINGS = "/user/settings";
    private static final String USER_SETTING = "/user/settings/%s";
    private static final String TYPE_QUIET_HOURS = "notification_quiet_hours";
    private static final String TIME_FORMAT = "HH:mm:ss";
    /**
     * 1439 is 24 × 60 − 1. A span of 1439 or more counts as all day.
     */
    private static final int ALL_DAY_MINUTES = 1439;

    /**
     * 服务器上的一项设置。
     */
    static class SettingItem {
        @SerializedName("setting_type")
        String settingType;
        String value;
        String extra;
    }

    private static class SingleTonHolder {
        private static SettingTask sIns = new SettingTask();
    }

    public static SettingTask getInstance() {
        return SingleTonHolder.sIns;
    }

    private SettingTask() {
    }

    @Override
    protected void onInit(Context context, TaskDispatcher dispatcher) {
        super.onInit(context, dispatcher);
        // A server-side settings change triggers a full re-pull, not a patch of one item.
        onUpdateStatus(UpdateStatusMessage.CommandType.User_Setting_Updated, new Runnable() {
            @Override
            public void run() {
                syncSettings();
            }
        });
    }

    @Override
    public void onPrepareSyncData(UserType userType, SyncDataResultCallback callback) {
        syncSettings();
    }

    private void syncSettings() {
        taskDispatcher.getHttpClientHelper().get(USER_SETTINGS, new HttpClientHelper.Callback<List<SettingItem>>() {
            @Override
            public void onSuccess(List<SettingItem> items) {
                if (items == null) {
                    return;
                }
                for (SettingItem item : items) {
                    // Items without a type are skipped, because setting_type is the key that
                    // readSetting looks up.
                    if (!TextUtils.isEmpty(item.settingType)) {
                        saveSetting(item.settingType, item.value, item.extra);
                    }
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                RceLog.e(TAG, "sync settings failed: " + errorCode);
            }
        });
    }

    /**
     * 是否接收新消息通知（免打扰时段不是全天）。
     */
    public void getNeedNotify(final SimpleResultCallback<Boolean> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                // A missing or unparsable span reads as 0, so notifications stay on. Example: span
                // 1439 gives false, span 480 gives true.
                boolean needNotify = getQuietSpan() < ALL_DAY_MINUTES;
                if (callback != null) {
                    callback.onSuccess(needNotify);
                }
            }
        });
    }

    /**
     * 是否设置了（非全天的）免打扰时段。
     */
    public boolean openNotificationQuietHours() {
        int span = getQuietSpan();
        // Example: span 480 with start "22:00:00" gives true; span 0, span 1439, or no start time
        // gives false.
        return span > 0 && span < ALL_DAY_MINUTES && !TextUtils.isEmpty(getNotificationQuiteHoursStartTime());
    }

    /**
     * @return 免打扰开始时间 "HH:mm:ss"，未设置时为 null
     */
    public String getNotificationQuiteHoursStartTime() {
        String[] setting = readSetting(TYPE_QUIET_HOURS);
        // An empty stored value is reported as not set, the same as a missing row.
        return setting == null || TextUtils.isEmpty(setting[0]) ? null : setting[0];
    }

    /**
     * @return 免打扰结束时间 "HH:mm:ss"（开始时间加时长），未设置时为 null
     */
    public String getNotificationQuiteHoursEndTime() {
        String start = getNotificationQuiteHoursStartTime();
        Date startDate = DateUtils.stringToDate(start, TIME_FORMAT);
        // No usable start time means no end time.
        if (startDate == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        // Only HH:mm:ss is formatted, so the end wraps past midnight: start 22:00:00 plus 480
        // minutes gives 06:00:00.
        calendar.add(Calendar.MINUTE, getQuietSpan());
        return DateUtils.dateToString(calendar.getTime(), TIME_FORMAT);
    }

    /**
     * 记下免打扰时段并同步到服务器；startTime 为 null、spanMinutes 为 0 表示取消。
     */
    public void updateNotificationQuiteHours(final String startTime, final int spanMinutes) {
        // The local write is posted to the work handler, while the PUT goes out immediately. The
        // two do not wait for each other, and a failed PUT only logs, leaving the local value
        // changed.
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                saveSetting(TYPE_QUIET_HOURS, startTime, String.valueOf(spanMinutes));
            }
        });
        Map<String, Object> params = new HashMap<>();
        // The server receives an empty string for a null start time; the local copy stores null.
        params.put("value", startTime == null ? "" : startTime);
        params.put("extra", String.valueOf(spanMinutes));
        taskDispatcher.getHttpClientHelper().put(String.format(USER_SETTING, TYPE_QUIET_HOURS), params,
                new HttpClientHelper.Callback<GsonBaseInfo>() {
                    @Override
                    public void onSuccess(GsonBaseInfo result) {
                    }

                    @Override
                    public void onFail(RceErrorCode errorCode) {
                        RceLog.e(TAG, "update quiet hours failed: " + errorCode);
                    }
                });
    }

    private int getQuietSpan() {
        String[] setting = readSetting(TYPE_QUIET_HOURS);
        // Index 1 is the extra column, which holds the span in minutes.
        if (setting == null || TextUtils.isEmpty(setting[1])) {
            return 0;
        }
        try {
            // Text that is not an integer falls back to 0 in the catch below.
            return Integer.parseInt(setting[1]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * @return {value, extra}，没有该设置时为 null
     */
    private String[] readSetting(String type) {
        // Also covers calls made before onInit has set taskDispatcher, returning null instead of
        // throwing.
        DbHelper dbHelper = taskDispatcher == null ? null : taskDispatcher.getDbHelper();
        if (dbHelper == null) {
            return null;
        }
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(
                "SELECT value, extra FROM " + DbHelper.TABLE_NAME_SETTING + " WHERE setting_type = ?", new String[]{type});
        String[] result = null;
        if (cursor.moveToFirst()) {
            result = new String[]{cursor.getString(0), cursor.getString(1)};
        }
        cursor.close();
        return result;
    }

    private void saveSetting(String type, String value, String extra) {
        DbHelper dbHelper = taskDispatcher.getDbHelper();
        if (dbHelper == null) {
            return;
        }
        SQLiteStatement statement = dbHelper.getWritableDatabase().compileStatement(
                "INSERT OR REPLACE INTO " + DbHelper.TABLE_NAME_SETTING + " (setting_type, value, extra) VALUES (?, ?, ?)");
        statement.bindString(1, type);
        // An empty value is bound as null, so the start-time getter later reports it as not set.
        statement.bindString(2, TextUtils.isEmpty(value) ? null : value);
        statement.bindString(3, extra);
        statement.executeInsert();
        statement.close();
    }
}
