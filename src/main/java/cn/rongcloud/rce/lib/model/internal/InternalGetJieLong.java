/*
 * Gson model for one JieLong record: a header of uid, creator_uid, creator_name, create_dt, title
 * and portrait_url, a count, and its entries as InternalJieLongItem objects under data. Each field
 * reads the JSON key named in its annotation and keeps the Java default, null or 0, when that key
 * is absent.
 */
package cn.rongcloud.rce.lib.model.internal;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class InternalGetJieLong {

    @SerializedName("count")
    private int count;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @SerializedName("data")
    private List<InternalJieLongItem> data;

    public List<InternalJieLongItem> getData() {
        return data;
    }

    public void setData(List<InternalJieLongItem> data) {
        this.data = data;
    }

    @SerializedName("uid")
    private String uid;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @SerializedName("creator_uid")
    private String creator_uid;

    public String getCreator_uid() {
        return creator_uid;
    }

    public void setCreator_uid(String creator_uid) {
        this.creator_uid = creator_uid;
    }

    @SerializedName("creator_name")
    private String creator_name;

    public String getCreator_name() {
        return creator_name;
    }

    /**
     * Despite its name, this setter writes creator_name, which getCreator_name returns.
     */
    public void setCreator_nam(String creator_nam) {
        this.creator_name = creator_nam;
    }

    @SerializedName("create_dt")
    private long create_dt;

    public long getCreate_dt() {
        return create_dt;
    }

    public void setCreate_dt(long create_dt) {
        this.create_dt = create_dt;
    }

    @SerializedName("title")
    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @SerializedName("portrait_url")
    private String portrait_url;

    public String getPortrait_url() {
        return portrait_url;
    }

    public void setPortrait_url(String portrait_url) {
        this.portrait_url = portrait_url;
    }
}
