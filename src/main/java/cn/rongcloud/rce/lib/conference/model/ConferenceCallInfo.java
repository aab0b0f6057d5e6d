/*
 * Gson model of one conference call. Snake_case JSON keys reach the fields through
 * @SerializedName. The two participant getters never return null, so callers can iterate the lists
 * without checking first.
 */
package cn.rongcloud.rce.lib.conference.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * 一次会议电话：发起人、媒体类型（1 音频，2 视频）、内部成员与外部（电话）成员的状态。
 */
public class ConferenceCallInfo {
    private String id;
    private String initiator;
    @SerializedName("media_type")
    private int mediaType;
    @SerializedName("start_time")
    private long startTime;
    /**
     * Starts as an empty list so a response without the key still gives a usable list; the null
     * check in the getter covers the case where deserialization leaves the field null.
     */
    private ArrayList<ParticipantStatus> participants = new ArrayList<>();
    @SerializedName("external_participants")
    private ArrayList<ParticipantStatus> externalParticipants = new ArrayList<>();

    public String getId() {
        return id;
    }

    public String getInitiator() {
        return initiator;
    }

    public int getMediaType() {
        return mediaType;
    }

    public long getStartTime() {
        return startTime;
    }

    public ArrayList<ParticipantStatus> getParticipantStatusList() {
        // When the field is null this returns a new empty list, so anything added to it is not
        // stored in this object.
        return participants == null ? new ArrayList<ParticipantStatus>() : participants;
    }

    public ArrayList<ParticipantStatus> getExternalParticipantStatusList() {
        return externalParticipants == null ? new ArrayList<ParticipantStatus>() : externalParticipants;
    }
}
