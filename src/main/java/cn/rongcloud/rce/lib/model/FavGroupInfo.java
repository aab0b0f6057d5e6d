/*
 * Gson-mapped row for a favourited group: id, name, portrait URL, member count, group type and
 * creation time. The type is kept as the raw int from JSON and becomes a GroupInfo.GroupType only
 * when getType is called.
 */
package cn.rongcloud.rce.lib.model;

import com.google.gson.annotations.SerializedName;

/**
 * 收藏的群组（t_fav_group 连 t_group）。
 */
public class FavGroupInfo {
    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("portrait_url")
    private String portraitUrl;
    /**
     * The Java field is named count, but the JSON key is member_count.
     */
    @SerializedName("member_count")
    private int count;
    /**
     * Gson writes this int directly and never calls setType. getType converts it with
     * GroupType.valueOf, so 1 reads as DEPARTMENT and an unknown 7 falls back to CUSTOM.
     */
    @SerializedName("type")
    private int type;
    @SerializedName("create_dt")
    private long createDt;

    public FavGroupInfo() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getCreateDt() {
        return createDt;
    }

    public void setCreateDt(long createDt) {
        this.createDt = createDt;
    }

    public GroupInfo.GroupType getType() {
        return GroupInfo.GroupType.valueOf(type);
    }
}
