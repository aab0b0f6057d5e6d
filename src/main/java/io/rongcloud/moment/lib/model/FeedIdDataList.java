/*
 * Wraps the feed id entries sent under the key feeds when several feeds are fetched in one
 * request; the list starts null.
 */
package io.rongcloud.moment.lib.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 批量取动态的请求体。
 */
public class FeedIdDataList {
    @SerializedName("feeds")
    private List<FeedIdData> feeds;

    public FeedIdDataList() {
    }

    public List<FeedIdData> getFeeds() {
        return feeds;
    }

    public void setFeeds(List<FeedIdData> feeds) {
        this.feeds = feeds;
    }
}
