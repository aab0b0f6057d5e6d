/*
 * Gson wrapper for a list of FriendRequestInfo under data plus a long version. Both are null or 0
 * when their keys are absent, and the getter returns the stored list itself, so changes made by
 * callers show up in this object.
 */
package cn.rongcloud.rce.lib.model.internal;

import cn.rongcloud.rce.lib.model.FriendRequestInfo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class InternalFriendRequestInfo {

    @SerializedName("data")
    private List<FriendRequestInfo> friendRequestInfoList;

    public List<FriendRequestInfo> getFriendRequestInfoList() {
        return friendRequestInfoList;
    }

    public void setFriendRequestInfoList(List<FriendRequestInfo> friendRequestInfoList) {
        this.friendRequestInfoList = friendRequestInfoList;
    }

    @SerializedName("version")
    private long version;

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }
}
