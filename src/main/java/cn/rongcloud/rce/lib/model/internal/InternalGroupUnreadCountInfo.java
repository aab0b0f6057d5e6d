/*
 * Gson model carrying the unread_count integer, 0 when absent, behind getUnreadCount and
 * setUnreadCount.
 */
package cn.rongcloud.rce.lib.model.internal;

import com.google.gson.annotations.SerializedName;

public class InternalGroupUnreadCountInfo {

    @SerializedName("unread_count")
    private int unread_count;

    public int getUnreadCount() {
        return unread_count;
    }

    public void setUnreadCount(int unread_count) {
        this.unread_count = unread_count;
    }
}
