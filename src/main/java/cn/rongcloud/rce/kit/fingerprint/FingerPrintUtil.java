/*
 * Answers whether the device has fingerprint hardware and enrolled fingerprints, and stores the
 * user's on/off choice in a private preferences file. Both device checks return false rather than
 * throwing.
 */
package cn.rongcloud.rce.kit.fingerprint;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

/**
 * Fingerprint support of the device and the user's choice to unlock with it.
 */
public class FingerPrintUtil {
    private static final String SP_NAME = "fingerprint";
    private static final String KEY_ENABLED = "fingerprint_enabled";

    public static FingerprintManager getFingerprintManager(Context context) {
        // FingerprintManager exists only from API 23, so older devices get null and both checks
        // below treat null as unsupported.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }
        return (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    /**
     * 设备是否有指纹硬件
     */
    public static boolean checkIfSupportFingerPrint(Context context) {
        FingerprintManager manager = getFingerprintManager(context);
        // The manager calls throw SecurityException without the fingerprint permission, which is
        // reported as no support.
        try {
            return manager != null && manager.isHardwareDetected();
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * 系统中是否已录入指纹
     */
    public static boolean hasFingerPrint(Context context) {
        FingerprintManager manager = getFingerprintManager(context);
        try {
            return manager != null && manager.hasEnrolledFingerprints();
        } catch (SecurityException e) {
            return false;
        }
    }

    public static boolean getFingerPrintEnabled(Context context) {
        // Defaults to false, so a user who never chose is treated as having fingerprint unlock
        // off.
        return getPreferences(context).getBoolean(KEY_ENABLED, false);
    }

    public static void setFingerPrintEnabled(Context context, boolean enabled) {
        // apply writes to disk asynchronously, but later reads through getPreferences see the new
        // value at once.
        getPreferences(context).edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }
}
