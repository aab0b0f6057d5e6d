/*
 * Gson target holding one person's cover string from the cover key. The value is null when that
 * key is absent.
 */
package io.rongcloud.moment.lib.model;

import com.google.gson.annotations.SerializedName;

/**
 * 某人的工作圈封面。
 */
public class CoverInfo {
    @SerializedName("cover")
    private String cover;

    public CoverInfo() {
    }

    public String getCover() {
        return cover;
    }
}
