/*
 * Serializable Gson holder of an "android" list of version entries, each with a version name,
 * release note and creation time. Gson fills it, and the class exposes only getters.
 */
package cn.rongcloud.rce.lib.model.internal;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import java.util.List;

/**
 * 历史版本列表（GET /misc/app_versions）。
 */
public class HistoryVersionInfo implements Serializable {
    @SerializedName("android")
    private List<AndroidBean> android;

    public HistoryVersionInfo() {
    }

    public List<AndroidBean> getAndroid() {
        return android;
    }

    /**
     * The nested entries must also be Serializable, because Java serialization of the outer object
     * walks into the list.
     */
    public static class AndroidBean implements Serializable {
        @SerializedName("version_name")
        private String versionName;
        @SerializedName("release_note")
        private String releaseNote;
        /**
         * A missing "create_dt" key leaves 0.
         */
        @SerializedName("create_dt")
        private long createDt;

        public String getVersionName() {
            return versionName;
        }

        public String getReleaseNote() {
            return releaseNote;
        }

        public long getCreateDt() {
            return createDt;
        }
    }
}
