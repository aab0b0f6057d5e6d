/*
 * Gson model for a staff list: the "data" key fills the staff entries and "timestamp" fills the
 * new version.
 */
package cn.rongcloud.rce.lib.model.internal;

import cn.rongcloud.rce.lib.model.StaffInfo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 员工列表（增量或批量），timestamp 为新的版本。
 */
public class InternalStaffList {
    @SerializedName("data")
    private List<StaffInfo> staffInfoList;
    @SerializedName("timestamp")
    private long timestamp;

    public InternalStaffList() {
    }

    public List<StaffInfo> getStaffInfoList() {
        return staffInfoList;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
