/*
 * Read-only Gson holder of a "data" list of DepartmentInfo and a long "timestamp". When the keys
 * are missing, the list is null rather than empty and the timestamp is 0.
 */
package cn.rongcloud.rce.lib.model.internal;

import cn.rongcloud.rce.lib.model.DepartmentInfo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 部门增量（GET /departments/diff/{version}）：变化的部门与新的版本时间戳。
 */
public class InternalDepartmentList {
    @SerializedName("data")
    private List<DepartmentInfo> data;
    @SerializedName("timestamp")
    private long timestamp;

    public InternalDepartmentList() {
    }

    public List<DepartmentInfo> getData() {
        return data;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
