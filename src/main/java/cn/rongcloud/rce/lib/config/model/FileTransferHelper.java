/*
 * Gson model holding the robot id from the robot_id key; the id is null when the key is absent.
 */
package cn.rongcloud.rce.lib.config.model;

import com.google.gson.annotations.SerializedName;

/**
 * 文件传输助手（机器人）的配置。
 */
public class FileTransferHelper {
    @SerializedName("robot_id")
    private String robotId;

    public String getRobotId() {
        return robotId;
    }
}
