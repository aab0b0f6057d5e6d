/*
 * Gson model of the Ding feature: an on/off switch plus a receiver limit.
 */
package cn.rongcloud.rce.lib.config.model;

import com.google.gson.annotations.SerializedName;

/**
 * Ding 消息配置。
 */
public class Pin {
    private boolean enable;
    /**
     * A primitive int, so a missing max_receiver_count reads as 0 rather than "no limit".
     */
    @SerializedName("max_receiver_count")
    private int maxReceiverCount;

    public boolean getEnable() {
        return enable;
    }

    public int getMaxReceiverCount() {
        return maxReceiverCount;
    }
}
