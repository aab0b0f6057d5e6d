package cn.rongcloud.rce.kit.ui.oa.wps.moffice.demo.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings of opening documents with the WPS office app: the open mode ("WPSOPENMODE", "AIDL" for
 * the floating service), whether the floating view shows ("IsShowView") and the caller's package.
 */
public class SettingPreference {
    private static final String PREFS_NAME = "wps_setting";
    private final SharedPreferences preferences;

    public SettingPreference(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getSettingParam(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public boolean getSettingParam(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void setSettingParam(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
