/*
 * Read-only Gson holder of a "data" list of OrganizationMemberInfo plus a "total_count"; nothing
 * ties total_count to the list's size, and data is null when absent.
 */
package cn.rongcloud.rce.lib.model.internal;

import cn.rongcloud.rce.lib.model.OrganizationMemberInfo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 一页组织成员。
 */
public class InternalDepartmentMemberListInfo {
    @SerializedName("data")
    private List<OrganizationMemberInfo> data;
    @SerializedName("total_count")
    private int total_count;

    public InternalDepartmentMemberListInfo() {
    }

    public List<OrganizationMemberInfo> getData() {
        return data;
    }

    public int getTotal_count() {
        return total_count;
    }
}
