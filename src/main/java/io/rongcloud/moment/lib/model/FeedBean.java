/*
 * Feed record that Gson fills from the JSON keys in its @SerializedName annotations and that can
 * cross process boundaries as a Parcelable. Type and status are kept as raw ints and turned into
 * FeedType and FeedStatus only in the getters. Content is kept as a string and parsed into a
 * FeedContentBean on demand. writeToParcel and the Parcel constructor must name the same fields in
 * the same order: the ten server fields first, then searchableKey, visibleScope, scopeIds and
 * orgIds. A new field has to be added at the same position in both methods, or every field read
 * after it shifts.
 */
package io.rongcloud.moment.lib.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import io.rongcloud.moment.lib.utils.JsonUtil;

import java.util.ArrayList;
import java.util.List;

public class FeedBean implements Parcelable {

    @SerializedName("user_id")
    private String creatorId;
    @SerializedName("feed_id")
    private long feedId;
    /**
     * The raw code is kept, so an unknown value such as 9 survives Gson and Parcel round trips
     * even though getFeedType reports it as TYPE_TEXT.
     */
    @SerializedName("type")
    private int feedType; // FeedType.class
    /**
     * Raw status code, converted by FeedStatus.getFeedStatus on each read.
     */
    @SerializedName("status")
    private int feedStatus; // FeedStatus.class
    /**
     * Holds either a serialised FeedContentBean or plain text; getContentBean handles both.
     */
    @SerializedName("content")
    private String jsonContent;
    @SerializedName("poi")
    private String poi;
    @SerializedName("create_dt")
    private long createTime;
    @SerializedName("update_dt")
    private long updateTime;
    @SerializedName("mentions")
    private List<String> mentions;
    @SerializedName("comments")
    private List<CommentBean> comments; // CommentBean.class

    private String searchableKey;
    private int visibleScope;
    private List<String> scopeIds;
    private List<String> orgIds;


    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public long getFeedId() {
        return feedId;
    }

    public void setFeedId(long feedId) {
        this.feedId = feedId;
    }

    public FeedType getFeedType() {

        return FeedType.getFeedType(feedType);
    }

    /**
     * Stores only the numeric code; a null argument throws NullPointerException.
     */
    public void setFeedType(FeedType feedType) {

        this.feedType = feedType.getValue();
    }

    public FeedStatus getFeedStatus() {

        return FeedStatus.getFeedStatus(feedStatus);
    }

    public void setFeedStatus(FeedStatus feedStatus) {

        this.feedStatus = feedStatus.getValue();
    }

    public String getJsonContent() {
        return jsonContent;
    }

    /**
     * Builds a new bean on every call. Empty or null content gives an empty bean. Otherwise
     * JsonUtil parses the string, and if that throws, the whole raw string becomes the text of the
     * empty bean, so plain-text content is still shown. Edits to the returned bean do not reach
     * this feed until setContentBean is called.
     */
    public FeedContentBean getContentBean() {

        FeedContentBean feedContentBean = new FeedContentBean();

        if (TextUtils.isEmpty(jsonContent))
            return feedContentBean;

        try {

            feedContentBean = JsonUtil.stringToObject(jsonContent, FeedContentBean.class);

        } catch (Exception e) {

            feedContentBean.setText(jsonContent);
        }
        return feedContentBean;
    }

    /**
     * Replaces jsonContent with the serialised bean, the reverse of getContentBean.
     */
    public void setContentBean(FeedContentBean contentBean) {

        jsonContent = JsonUtil.objectToString(contentBean);
    }

    public void setJsonContent(String jsonContent) {
        this.jsonContent = jsonContent;
    }

    public String getPoi() {
        return poi;
    }

    public void setPoi(String poi) {
        this.poi = poi;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public List<String> getMentions() {
        return mentions;
    }

    public void setMentions(List<String> mentions) {
        this.mentions = mentions;
    }

    /**
     * Creates and stores an empty list when none is set, so the result is never null and items
     * added to it stay on this feed.
     */
    public List<CommentBean> getComments() {

        if (comments == null)
            return this.comments = new ArrayList<>();
        else
            return comments;
    }

    public void setComments(List<CommentBean> comments) {
        this.comments = comments;
    }

    public String getSearchableKey() {
        return searchableKey;
    }

    public void setSearchableKey(String searchableKey) {
        this.searchableKey = searchableKey;
    }

    public int getVisibleScope() {
        return visibleScope;
    }

    public void setVisibleScope(int visibleScope) {
        this.visibleScope = visibleScope;
    }

    public List<String> getScopeIds() {
        return scopeIds;
    }

    public void setScopeIds(List<String> scopeIds) {
        this.scopeIds = scopeIds;
    }

    public List<String> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<String> orgIds) {
        this.orgIds = orgIds;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(creatorId);
        dest.writeLong(feedId);
        dest.writeInt(feedType);
        dest.writeInt(feedStatus);
        dest.writeString(jsonContent);
        dest.writeString(poi);
        dest.writeLong(createTime);
        dest.writeLong(updateTime);
        dest.writeStringList(mentions);
        // Elements are written with their own writeToParcel and are read back through
        // CommentBean.CREATOR.
        dest.writeTypedList(comments);

        dest.writeString(searchableKey);
        dest.writeInt(visibleScope);
        dest.writeStringList(scopeIds);
        dest.writeStringList(orgIds);
    }

    public FeedBean() {

    }

    /**
     * Field order here must match writeToParcel line by line.
     */
    protected FeedBean(Parcel in) {

        this.creatorId = in.readString();
        this.feedId = in.readLong();
        this.feedType = in.readInt();
        this.feedStatus = in.readInt();
        this.jsonContent = in.readString();
        this.poi = in.readString();
        this.createTime = in.readLong();
        this.updateTime = in.readLong();
        this.mentions = in.createStringArrayList();
        this.comments = in.createTypedArrayList(CommentBean.CREATOR);

        this.searchableKey = in.readString();
        this.visibleScope = in.readInt();
        this.scopeIds = in.createStringArrayList();
        this.orgIds = in.createStringArrayList();
    }

    public static final Parcelable.Creator<FeedBean> CREATOR = new Parcelable.Creator<FeedBean>() {

        @Override
        public FeedBean createFromParcel(Parcel source) {

            return new FeedBean(source);
        }

        @Override
        public FeedBean[] newArray(int size) {

            return new FeedBean[size];
        }
    };
}
