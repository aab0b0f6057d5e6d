/*
 * Read-only Gson holder of one "message" string, which is null when the reply omits it.
 */
package cn.rongcloud.rce.lib.model.internal;

import com.google.gson.annotations.SerializedName;

/**
 * 只带一条说明的应答（发送短信验证码等）。
 */
public class InternalCommonSimpleModel {
    @SerializedName("message")
    private String message;

    public InternalCommonSimpleModel() {
    }

    public String getMessage() {
        return message;
    }
}
