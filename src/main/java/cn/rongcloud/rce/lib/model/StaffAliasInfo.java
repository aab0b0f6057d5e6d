/*
 * Pairs a staff member's id with the alias set for them, mapped by Gson to the JSON keys id and
 * alias; both stay null until set or parsed.
 */
package cn.rongcloud.rce.lib.model;

import com.google.gson.annotations.SerializedName;

/**
 * 给某员工设置的备注名。
 */
public class StaffAliasInfo {
    @SerializedName("id")
    private String id;
    @SerializedName("alias")
    private String alias;

    public StaffAliasInfo() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
