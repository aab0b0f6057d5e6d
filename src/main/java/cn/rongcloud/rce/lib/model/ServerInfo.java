/*
 * Holds the server's version and name as Gson reads them from the version reply; a field stays
 * null when its key is absent.
 */
package cn.rongcloud.rce.lib.model;

import com.google.gson.annotations.SerializedName;

/**
 * 服务器版本（GET /misc/version）。
 */
public class ServerInfo {
    @SerializedName("version")
    private String version;
    @SerializedName("name")
    private String name;

    public ServerInfo() {
    }

    public String getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }
}
