/*
 * Gson model for an organization diff response: "data" fills the list of organization nodes and
 * "timestamp" fills the version that the next diff request should send.
 */
package cn.rongcloud.rce.lib.model.internal;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 组织关系增量（GET /organization/diff/{version}）。
 */
public class InternalDiffOrganizationList {
    @SerializedName("data")
    private List<InternalOrganizationNodeInfo> deptMemberList;
    @SerializedName("timestamp")
    private long timestamp;

    public InternalDiffOrganizationList() {
    }

    public List<InternalOrganizationNodeInfo> getDeptMemberList() {
        return deptMemberList;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
