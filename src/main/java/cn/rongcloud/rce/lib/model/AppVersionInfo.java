/*
 * Holds app version fields filled from JSON by Gson. The @SerializedName annotations map the
 * snake_case keys onto the camelCase fields. There are no setters, so the values come only from
 * deserialization or Java serialization.
 */
package cn.rongcloud.rce.lib.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 新版本信息（GET /misc/app_version 的 result）。
 */
public class AppVersionInfo implements Serializable {
    @SerializedName("version_name")
    private String versionName;
    /**
     * Int field; a missing key leaves it 0.
     */
    @SerializedName("version_code")
    private int versionCode;
    @SerializedName("download_url")
    private String downloadUrl;
    /**
     * Kept as a raw int; this class attaches no meaning to its values.
     */
    @SerializedName("force_upgrade")
    private int forceUpgrade;
    @SerializedName("release_note")
    private String releaseNote;

    /**
     * No-argument constructor that Gson can use when building instances.
     */
    public AppVersionInfo() {
    }

    public String getVersionName() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public int getForceUpgrade() {
        return forceUpgrade;
    }

    public String getReleaseNote() {
        return releaseNote;
    }
}
