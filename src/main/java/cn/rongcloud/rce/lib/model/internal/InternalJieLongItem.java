/*
 * Gson model for one entry of InternalGetJieLong's data list: content, operate_uid, operate_name,
 * a nested MainOrg under main_org, and main_duty. Each field is null when its key is absent.
 */
package cn.rongcloud.rce.lib.model.internal;

import cn.rongcloud.rce.lib.model.MainOrg;

import com.google.gson.annotations.SerializedName;

public class InternalJieLongItem {

    @SerializedName("content")
    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @SerializedName("operate_uid")
    private String operate_uid;

    public String getOperate_uid() {
        return operate_uid;
    }

    public void setOperate_uid(String operate_uid) {
        this.operate_uid = operate_uid;
    }

    @SerializedName("operate_name")
    private String operate_name;

    public String getOperate_name() {
        return operate_name;
    }

    public void setOperate_name(String operate_name) {
        this.operate_name = operate_name;
    }

    @SerializedName("main_org")
    private MainOrg main_org;

    public MainOrg getMain_org() {
        return main_org;
    }

    public void setMain_org(MainOrg main_org) {
        this.main_org = main_org;
    }

    @SerializedName("main_duty")
    private String main_duty;

    public String getMain_duty() {
        return main_duty;
    }

    public void setMain_duty(String main_duty) {
        this.main_duty = main_duty;
    }
}
