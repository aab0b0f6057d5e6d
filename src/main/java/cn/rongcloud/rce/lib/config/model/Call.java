/*
 * Gson model of the conference call switches, with one switch for staff and one for visitors.
 */
package cn.rongcloud.rce.lib.config.model;

import com.google.gson.annotations.SerializedName;

/**
 * 会议电话配置：员工与访客分别开关。
 */
public class Call {
    /**
     * Both switches are primitives, so a missing key reads as false.
     */
    @SerializedName("staff_enable")
    private boolean staffEnable;
    @SerializedName("visitor_enable")
    private boolean visitorEnable;

    public boolean getStaffEnable() {
        return staffEnable;
    }

    public boolean getVisitorEnable() {
        return visitorEnable;
    }
}
