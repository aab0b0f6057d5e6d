/*
 * Keeps the gesture-password settings in one private preferences file, through static methods that
 * each take a Context. The pattern string is never stored as given: savePattern and checkPattern
 * both pass it through digest, so a check compares two hex digests. The enabled flag, the stored
 * pattern, the allowed flag and the wrong-attempt count are separate keys that change on their
 * own, and nothing here links them or acts on the count.
 */
package cn.rongcloud.rce.kit.lock.manager;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stores the gesture password (as a SHA-256 digest of the dot sequence), whether it is in use, and
 * the count of wrong attempts. After MAX_ERROR_COUNT wrong attempts the gesture is no longer
 * allowed and the login password has to be given instead; a login allows it again.
 */
public class PatternLockManager {
    private static final String SP_NAME = "pattern_lock";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_PATTERN = "pattern";
    private static final String KEY_ALLOWED = "allowed";
    private static final String KEY_ERROR_COUNT = "error_count";

    public static final int MAX_ERROR_COUNT = 5;
    /**
     * 手势密码最少连接的点数
     */
    public static final int MIN_PATTERN_SIZE = 4;

    private static SharedPreferences getPreferences(Context context) {
        // Writes use apply(), which updates the in-memory values at once and saves to disk later,
        // so a read right after a write in the same process already sees the new value.
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isEnabled(Context context) {
        return getPreferences(context).getBoolean(KEY_ENABLED, false);
    }

    public static void setIsEnabled(Context context, boolean enabled) {
        getPreferences(context).edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    public static void savePattern(Context context, String pattern) {
        getPreferences(context).edit().putString(KEY_PATTERN, digest(pattern)).apply();
    }

    public static boolean checkPattern(Context context, String pattern) {
        // With no stored digest every input fails, even when the enabled flag is set.
        String saved = getPreferences(context).getString(KEY_PATTERN, null);
        return saved != null && saved.equals(digest(pattern));
    }

    public static void clearPattern(Context context) {
        getPreferences(context).edit().remove(KEY_PATTERN).apply();
    }

    public static boolean isAllowed(Context context) {
        // Defaults to true, so the gesture counts as allowed until false is stored.
        return getPreferences(context).getBoolean(KEY_ALLOWED, true);
    }

    public static void setIsAllowed(Context context, boolean allowed) {
        getPreferences(context).edit().putBoolean(KEY_ALLOWED, allowed).apply();
    }

    public static int getErrorCount(Context context) {
        return getPreferences(context).getInt(KEY_ERROR_COUNT, 0);
    }

    public static void setErrorCount(Context context, int count) {
        getPreferences(context).edit().putInt(KEY_ERROR_COUNT, count).apply();
    }

    private static String digest(String pattern) {
        try {
            // Saving and checking both hash the UTF-8 bytes of the dot string, for example
            // "0-1-2-5", so equal strings give equal digests.
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(pattern.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) {
                // Each of the 32 bytes becomes two lowercase hex digits, negative bytes included,
                // so the result is always 64 characters long.
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Wraps the checked exception in an unchecked one, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }
}
