/*
 * Gson-mapped reply holding a "datas" list of per-platform entries and a "duration" value. Each
 * DatasEntity inherits its fields and JSON mapping from LoginInfo.LoginStatusEntity without adding
 * any of its own.
 */
package cn.rongcloud.rce.lib.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 订阅某人登录状态的应答：各平台的状态与订阅时长（秒）。
 */
public class PresenceInfo {
    /**
     * The key is "datas", not "data". A missing key leaves the list null rather than empty.
     */
    @SerializedName("datas")
    private List<DatasEntity> datas;
    @SerializedName("duration")
    private long duration;

    public PresenceInfo() {
    }

    public List<DatasEntity> getDatas() {
        return datas;
    }

    public void setDatas(List<DatasEntity> datas) {
        this.datas = datas;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * 一个平台的状态，与 LoginInfo.LoginStatusEntity 同形。
     */
    public static class DatasEntity extends LoginInfo.LoginStatusEntity {
    }
}
