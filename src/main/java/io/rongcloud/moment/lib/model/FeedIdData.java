/*
 * Pairs a feed id with its update time, serialized by Gson under feed_id and update_dt. Both
 * values are boxed Longs, so either can be null.
 */
package io.rongcloud.moment.lib.model;

import com.google.gson.annotations.SerializedName;

/**
 * 动态 id 与其更新时间（用于批量取变化的动态）。
 */
public class FeedIdData {
    @SerializedName("feed_id")
    private Long feedId;
    @SerializedName("update_dt")
    private Long updateTime;

    public Long getUpdateTime() {
        return updateTime;
    }

    /**
     * Widens the int time into a Long and delegates to the Long constructor.
     */
    public FeedIdData(Long feedId, int updateTime) {
        this(feedId, Long.valueOf(updateTime));
    }

    public FeedIdData(Long feedId, Long updateTime) {
        this.feedId = feedId;
        this.updateTime = updateTime;
    }

    /**
     * Unboxes with a null guard and returns 0 rather than throwing when feedId is null.
     * getUpdateTime has no such guard and can return null.
     */
    public long getFeedId() {
        return feedId == null ? 0 : feedId;
    }
}
