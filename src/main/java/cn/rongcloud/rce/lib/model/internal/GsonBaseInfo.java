/*
 * Gson-mapped reply envelope with an int code and a message. A missing "code" key parses as 0,
 * which is not the success value, so a reply without it reads as a failure. toString prints both
 * fields for logging.
 */
package cn.rongcloud.rce.lib.model.internal;

import com.google.gson.annotations.SerializedName;

/**
 * 服务器应答的外层 {code, msg}；code 为 10000 表示成功。
 */
public class GsonBaseInfo {
    @SerializedName("code")
    private int code;
    @SerializedName("msg")
    private String msg;

    public GsonBaseInfo() {
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    public String toString() {
        return "GsonBaseInfo{code=" + code + ", msg='" + msg + "'}";
    }
}
