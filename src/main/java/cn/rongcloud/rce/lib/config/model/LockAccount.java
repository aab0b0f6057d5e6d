/*
 * Gson model of the lock-account section, holding one flag read from clear_local_data_enable that
 * FeatureConfigManager reports for CONFIG_LOCK_ACCOUNT.
 */
package cn.rongcloud.rce.lib.config.model;

import com.google.gson.annotations.SerializedName;

public class LockAccount {

    /**
     * clear_local_data_enable : false
     */

    @SerializedName("clear_local_data_enable") private boolean clearLocalDataEnable;

    /**
     * With no no-argument constructor, Gson builds the object without calling this one, so the
     * flag is false when the key is absent.
     */
    public LockAccount(boolean clearLocalDataEnable) {
        this.clearLocalDataEnable = clearLocalDataEnable;
    }

    public boolean isClearLocalDataEnable() {
        return clearLocalDataEnable;
    }

    public void setClearLocalDataEnable(boolean clearLocalDataEnable) {
        this.clearLocalDataEnable = clearLocalDataEnable;
    }
}
