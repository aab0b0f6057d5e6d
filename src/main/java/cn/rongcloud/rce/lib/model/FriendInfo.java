/*
 * Plain Gson-mapped holder for a friend's id, name, tel and portrait URL; the getters and setters
 * pass the fields straight through.
 */
package cn.rongcloud.rce.lib.model;

import com.google.gson.annotations.SerializedName;

/**
 * 好友的联系方式。
 */
public class FriendInfo {
    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    /**
     * Held as a String, so leading zeros or a leading plus sign survive parsing.
     */
    @SerializedName("tel")
    private String tel;
    @SerializedName("portrait_url")
    private String portraitUrl;

    public FriendInfo() {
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

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
    }
}
