/*
 * Gson model of the voice and video call settings: a master enable plus separate audio and video
 * flags, each false when its key is missing.
 */
package cn.rongcloud.rce.lib.config.model;

import com.google.gson.annotations.SerializedName;

/**
 * 音视频通话配置。
 */
public class Voip {
    private boolean enable;
    @SerializedName("audio_enable")
    private boolean audioEnable;
    @SerializedName("video_enable")
    private boolean videoEnable;

    public boolean getEnable() {
        return enable;
    }

    public boolean isAudioEnable() {
        return audioEnable;
    }

    public boolean isVideoEnable() {
        return videoEnable;
    }
}
