/*
 * Gson target; getCode returns the value of the JSON phone_number key.
 */
package cn.rongcloud.rce.lib.model;

import com.google.gson.annotations.SerializedName;

public class VerifyCodeInfo {
    @SerializedName("phone_number")
    private String code;

    public String getCode() {
        return code;
    }
}
