/*
 * Gson model of the EAB section: an enable flag plus a compatibility flag read from
 * staff_user_compatibility_on, both false when their keys are missing.
 */
package cn.rongcloud.rce.lib.config.model;

import com.google.gson.annotations.SerializedName;

public class EAB {
    private boolean enable;
    @SerializedName("staff_user_compatibility_on")
    private boolean isCompatibility;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isCompatibility() {
        return isCompatibility;
    }

    public void setCompatibility(boolean compatibility) {
        isCompatibility = compatibility;
    }
}
