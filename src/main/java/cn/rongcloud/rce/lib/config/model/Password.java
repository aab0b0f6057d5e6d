/*
 * Gson model of the password section, holding the default security level read from
 * default_password_security_level and returned by FeatureConfigManager.getPasswordSecurityLevel.
 */
package cn.rongcloud.rce.lib.config.model;

import com.google.gson.annotations.SerializedName;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Password {

    @Retention(RetentionPolicy.SOURCE)
    public @interface PasswordSecurityLevel {}

    /**
     * Named level values; 0 also equals the field's default when the key is missing, so an absent
     * value reads as ENABLE_FORCE_CHANGE.
     */
    public static final int ENABLE_FORCE_CHANGE = 0;

    public static final int DISABLE_FORCE_CHANGE = 2;

    /**
     * default_password_security_level : 0
     */

    @SerializedName("default_password_security_level") private int defaultPasswordSecurityLevel;

    public int getDefaultPasswordSecurityLevel() {
        return defaultPasswordSecurityLevel;
    }

    public void setDefaultPasswordSecurityLevel(int defaultPasswordSecurityLevel) {
        this.defaultPasswordSecurityLevel = defaultPasswordSecurityLevel;
    }
}
