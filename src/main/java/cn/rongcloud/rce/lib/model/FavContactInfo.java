/*
 * Gson-mapped row for a starred contact: the contact's id plus create and update timestamps held
 * as longs.
 */
package cn.rongcloud.rce.lib.model;

import com.google.gson.annotations.SerializedName;

/**
 * 星标联系人（t_fav_contact）。
 */
public class FavContactInfo {
    @SerializedName("id")
    private String id;
    /**
     * A missing key leaves the long at 0, and the same holds for update_dt.
     */
    @SerializedName("create_dt")
    private long create_dt;
    @SerializedName("update_dt")
    private long update_dt;

    public FavContactInfo() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getCreate_dt() {
        return create_dt;
    }

    public void setCreate_dt(long create_dt) {
        this.create_dt = create_dt;
    }

    public long getUpdate_dt() {
        return update_dt;
    }

    public void setUpdate_dt(long update_dt) {
        this.update_dt = update_dt;
    }
}
