/*
 * Gson target for a user's moments settings: a cover string and its version number. The version
 * reads as 0 and the cover as null when their keys are absent.
 */
package io.rongcloud.moment.lib.model;

import com.google.gson.annotations.SerializedName;

/**
 * 工作圈的个人设置（封面）与其版本。
 */
public class ConfigInfo {
    @SerializedName("version")
    private long version;
    @SerializedName("cover")
    private String cover;

    public ConfigInfo() {
    }

    public long getVersion() {
        return version;
    }

    public String getCover() {
        return cover;
    }
}
