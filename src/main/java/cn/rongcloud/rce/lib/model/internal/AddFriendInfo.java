/*
 * Read-only Gson holder of a string "code" and a "msg"; code is a String here, unlike
 * GsonBaseInfo's int, so compare it with equals and not ==.
 */
package cn.rongcloud.rce.lib.model.internal;

import com.google.gson.annotations.SerializedName;

/**
 * 添加外部联系人接口的应答（另一套约定：code 为 "1" 表示成功）。
 */
public class AddFriendInfo {
    @SerializedName("code")
    private String code;
    @SerializedName("msg")
    private String msg;

    public AddFriendInfo() {
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
