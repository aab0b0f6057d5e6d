/*
 * Single-field Gson wrapper for a "count" value, which reads 0 when the key is missing.
 */
package cn.rongcloud.rce.lib.model;

import com.google.gson.annotations.SerializedName;

/**
 * Ding 相关的计数（未确认数、未读评论数等）。
 */
public class PinCountInfo {
    @SerializedName("count")
    private int count;

    public PinCountInfo() {
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
