/*
 * Gson model of the privacy setting from display_mobile; it reads false when the key is absent.
 */
package cn.rongcloud.rce.lib.config.model;

import com.google.gson.annotations.SerializedName;

/**
 * 隐私配置：资料页是否显示手机号。
 */
public class Privacy {
    @SerializedName("display_mobile")
    private boolean displayMobile;

    public boolean isDisplayMobile() {
        return displayMobile;
    }
}
