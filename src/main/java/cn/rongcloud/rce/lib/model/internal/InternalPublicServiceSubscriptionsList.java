/*
 * Gson model for a list of PublicServiceInfo under the apps key, with update_dt read from the key
 * of the same name because that field has no annotation. The list is null when apps is absent.
 */
package cn.rongcloud.rce.lib.model.internal;

import cn.rongcloud.rce.lib.model.PublicServiceInfo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class InternalPublicServiceSubscriptionsList {
    private long update_dt;

    public long getUpdateDt() {
        return update_dt;
    }

    public void setUpdateDt(long update_dt) {
        this.update_dt = update_dt;
    }

    @SerializedName("apps")
    private List<PublicServiceInfo> publicServiceInfoList;

    public List<PublicServiceInfo> getPublicServiceInfoList() {
        return publicServiceInfoList;
    }

    public void setPublicServiceInfoList(List<PublicServiceInfo> publicServiceInfoList) {
        this.publicServiceInfoList = publicServiceInfoList;
    }
}
