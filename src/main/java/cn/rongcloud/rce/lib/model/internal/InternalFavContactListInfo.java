/*
 * Gson model for the starred-contact response; "data" holds the contacts and "version" holds the
 * list version.
 */
package cn.rongcloud.rce.lib.model.internal;

import cn.rongcloud.rce.lib.model.FavContactInfo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 星标联系人列表与版本。
 */
public class InternalFavContactListInfo {
    @SerializedName("data")
    private List<FavContactInfo> data;
    @SerializedName("version")
    private long version;

    public InternalFavContactListInfo() {
    }

    public List<FavContactInfo> getData() {
        return data;
    }

    public long getVersion() {
        return version;
    }
}
