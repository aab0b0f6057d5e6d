/*
 * Reads the app version, OS release, device brand and model, network type, time zone and carrier
 * name for login reports. Each method returns a fallback ("", 0, "NONE" or "UNKNOWN") instead of
 * null or an exception when the value cannot be read.
 */
package cn.rongcloud.rce.lib.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.TimeZone;

/**
 * 登录时上报的设备信息。
 */
public class DeviceInfoUtils {
    private DeviceInfoUtils() {
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /**
     * Looks up this app's own package; a NameNotFoundException gives null, which callers turn into
     * "" or 0.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** 系统版本，例如 "15"。 */
    public static String getBuildVersion() {
        // Build fields are read as they are; a null field gives "".
        return Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
    }

    public static String getPhoneBrand() {
        return Build.BRAND == null ? "" : Build.BRAND;
    }

    public static String getPhoneModel() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }

    /** 当前网络："WIFI"、"MOBILE" 等，无网络时为 "NONE"。 */
    public static String getCurrentNetType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // An active network that is not yet connected also counts as "NONE".
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        // The system type name is upper-cased, for example "WIFI" or "MOBILE".
        return info.getTypeName() == null ? "UNKNOWN" : info.getTypeName().toUpperCase();
    }

    /** 时区，例如 "Asia/Shanghai"。 */
    public static String getCurrentTimeZone() {
        // This is the process default time zone, not one set by the server.
        return TimeZone.getDefault().getID();
    }

    /** 运营商名称，读不到时为空串。 */
    public static String getProvidersName(Context context) {
        // On devices without telephony the manager or the operator name may be missing, and both
        // cases give "".
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String name = manager == null ? null : manager.getNetworkOperatorName();
        return TextUtils.isEmpty(name) ? "" : name;
    }
}
