/*
 * Read-only Gson holder for one "token" string; with no setter, only deserialization fills it, and
 * it is null if the key is absent.
 */
package cn.rongcloud.rce.lib.model;

import com.google.gson.annotations.SerializedName;

/**
 * 刷新 IM token 的应答。
 */
public class RefreshTokenInfo {
    @SerializedName("token")
    private String token;

    public RefreshTokenInfo() {
    }

    public String getToken() {
        return token;
    }
}
