package io.rongcloud.moment.kit.adapter;

/**
 * Header row of a moment list: carries the cover image shown above the feeds.
 */
public class MomentHeaderModel extends MomentItemModel {
    private String coverUrl;

    public MomentHeaderModel() {
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }
}
