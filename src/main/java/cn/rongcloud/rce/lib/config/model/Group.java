/*
 * Gson model of group-invite settings; the robot id read from group_invite_robot_id is exposed as
 * the approval robot id that FeatureConfigManager returns, with expire time read from
 * group_invite_expire_time.
 */
package cn.rongcloud.rce.lib.config.model;

import com.google.gson.annotations.SerializedName;

public class Group {
    @SerializedName("group_invite_expire_time")
    private long expireTime;
    @SerializedName("group_invite_robot_id")
    private String robotId;

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public void setApprovalRobotId(String robotId) {
        this.robotId = robotId;
    }

    public String getApprovalRobotId() {
        return robotId;
    }
}
