/*
 * Gson model holding the need_join_permit integer, which is 0 when the key is absent; this class
 * does not interpret its values.
 */
package cn.rongcloud.rce.lib.model.internal;

import com.google.gson.annotations.SerializedName;

public class InternalGroupInviteInfo {

    @SerializedName("need_join_permit")
    private int needJoniPermit;

    public void setNeedJoniPermit(int needJoniPermit) {
        this.needJoniPermit = needJoniPermit;
    }

    public int getNeedJoniPermit() {
        return needJoniPermit;
    }
}
