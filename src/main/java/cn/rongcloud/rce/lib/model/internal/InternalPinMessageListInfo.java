/*
 * Gson model for one page of pinned messages and its paging fields.
 */
package cn.rongcloud.rce.lib.model.internal;

import cn.rongcloud.rce.lib.model.PinMessageInfo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 一页 Ding 消息与分页信息。
 */
public class InternalPinMessageListInfo {
    @SerializedName("data")
    private List<PinMessageInfo> data;
    /**
     * The number of items in this page; with offset and total_count, a caller can tell whether
     * more pages remain.
     */
    @SerializedName("count")
    private int count;
    @SerializedName("offset")
    private int offset;
    /**
     * Read from "total_count"; it stays 0 when the key is absent.
     */
    @SerializedName("total_count")
    private int totalCount;

    public InternalPinMessageListInfo() {
    }

    public List<PinMessageInfo> getData() {
        return data;
    }

    public int getCount() {
        return count;
    }

    public int getOffset() {
        return offset;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
