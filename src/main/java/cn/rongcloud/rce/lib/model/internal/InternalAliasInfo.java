/*
 * Gson wrapper for a list of StaffAliasInfo under the data key, with total_count and version
 * beside it. Fields stay 0 or null when their keys are absent. version has a getter but no setter
 * in this class, so it is filled by deserialization.
 */
package cn.rongcloud.rce.lib.model.internal;

import cn.rongcloud.rce.lib.model.StaffAliasInfo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class InternalAliasInfo {

    @SerializedName("total_count")
    private int totalCount;

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    @SerializedName("data")
    private List<StaffAliasInfo> staffAliasInfoList;

    public List<StaffAliasInfo> getStaffAliasInfoList() {
        return staffAliasInfoList;
    }

    public void setStaffAliasInfoList(List<StaffAliasInfo> staffAliasInfoList) {
        this.staffAliasInfoList = staffAliasInfoList;
    }

    @SerializedName("version")
    private int version;

    public int getVersion() {
        return version;
    }
}
