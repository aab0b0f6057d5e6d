/*
 * Gson model that pairs a feed's text with its list of MediaData items under the text and
 * media_data keys. The setter stores the given list reference as is, so the caller and this object
 * share the same list.
 */
package io.rongcloud.moment.lib.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 动态的内容：文字与图片，整体以 JSON 存于 FeedBean 的 content。
 */
public class FeedContentBean {
    @SerializedName("text")
    private String text;
    @SerializedName("media_data")
    private List<MediaData> mediaData;

    public FeedContentBean() {
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<MediaData> getMediaData() {
        return mediaData;
    }

    public void setMediaData(List<MediaData> mediaData) {
        this.mediaData = mediaData;
    }
}
