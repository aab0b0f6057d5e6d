/*
 * Read-only Gson holder of three reply fields. The JSON keys mix camelCase "jielongId" with
 * snake_case "create_dt", and the Java names follow them, giving getters getJielongId and
 * getCreate_dt.
 */
package cn.rongcloud.rce.lib.model.internal;

import com.google.gson.annotations.SerializedName;

/**
 * 创建接龙的应答，原样交给网页。
 */
public class InternalCreateJieLong {
    @SerializedName("jielongId")
    private String jielongId;
    @SerializedName("uid")
    private String uid;
    @SerializedName("create_dt")
    private long create_dt;

    public InternalCreateJieLong() {
    }

    public String getJielongId() {
        return jielongId;
    }

    public String getUid() {
        return uid;
    }

    public long getCreate_dt() {
        return create_dt;
    }
}
