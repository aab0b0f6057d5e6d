/*
 * Gson-parsed holder for a device-management status response: a list of name/value pairs read from
 * the "data" key, null when that key is absent.
 */
package cn.rongcloud.rce.lib.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 设备管理状态（GET /devices/status）：name/value 列表，例如 lock=1。
 */
public class DevicesManagerStatusInfo {
    @SerializedName("data")
    private List<DataBean> data;

    public DevicesManagerStatusInfo() {
    }

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    /**
     * Has no setters; Gson fills name and value reflectively from keys of the same names. The
     * value stays a String, so a flag such as lock arrives as "1" and the caller parses it.
     */
    public static class DataBean {
        private String name;
        private String value;

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
