/*
 * Gson target; getCode returns the value of the JSON token key.
 */
package cn.rongcloud.rce.lib.model;

import com.google.gson.annotations.SerializedName;

public class VerificationCodeInfo {
    @SerializedName("token")
    private String verificationCode;

    public String getCode() {
        return verificationCode;
    }
}
