/*
 * Receives one timeline page from the feed_ids key through Gson; the list is null when the key is
 * absent.
 */
package io.rongcloud.moment.lib.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 时间线的一页：动态 id，新的在前。
 */
public class TimeLineData {
    @SerializedName("feed_ids")
    private List<Long> feedIds;

    public TimeLineData() {
    }

    public List<Long> getFeedIds() {
        return feedIds;
    }
}
