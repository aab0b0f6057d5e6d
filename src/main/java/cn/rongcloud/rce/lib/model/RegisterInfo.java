/*
 * Read-only Gson holder for the "id" and "name" of a reply; with no setters, both come only from
 * JSON and are null when their keys are missing.
 */
package cn.rongcloud.rce.lib.model;

import com.google.gson.annotations.SerializedName;

/**
 * 访客注册的应答。
 */
public class RegisterInfo {
    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;

    public RegisterInfo() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
