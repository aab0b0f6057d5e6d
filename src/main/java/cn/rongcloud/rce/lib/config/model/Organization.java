/*
 * Gson model of the organization section, the same shape as EAB but with getEnable, which
 * FeatureConfigManager reads for CONFIG_ORG_STRUCTURE.
 */
package cn.rongcloud.rce.lib.config.model;

import com.google.gson.annotations.SerializedName;

public class Organization {
    private boolean enable;
    @SerializedName("staff_user_compatibility_on")
    private boolean isCompatibility;

    public boolean getEnable() {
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
