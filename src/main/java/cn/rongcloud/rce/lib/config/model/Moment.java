/*
 * Gson model of the moment feature; enable defaults to false, and serverAddress is null when
 * server_address is missing.
 */
package cn.rongcloud.rce.lib.config.model;

import com.google.gson.annotations.SerializedName;

/**
 * 工作圈配置：开关与工作圈服务器地址。
 */
public class Moment {
    private boolean enable;
    @SerializedName("server_address")
    private String serverAddress;

    public boolean isEnable() {
        return enable;
    }

    public String getServerAddress() {
        return serverAddress;
    }
}
