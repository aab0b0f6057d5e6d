/*
 * Gson model of the QR code settings; loginEnable defaults to false, and shareUrl is null when
 * share_url is missing.
 */
package cn.rongcloud.rce.lib.config.model;

import com.google.gson.annotations.SerializedName;

/**
 * 二维码配置：扫码登录开关与分享地址。
 */
public class QrCode {
    @SerializedName("login_enable")
    private boolean loginEnable;
    @SerializedName("share_url")
    private String shareUrl;

    public boolean isLoginEnable() {
        return loginEnable;
    }

    public String getShareUrl() {
        return shareUrl;
    }
}
