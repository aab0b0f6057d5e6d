/*
 * Immutable record of one call, built once through the constructor and read through getters. The
 * fields are final, but the participant list is stored and returned as the same reference that was
 * passed in, so changes made to that list stay visible through getParticipantIds.
 */
package cn.rongcloud.rce.lib.conference.model;

import java.util.List;

/**
 * 一条通话记录（t_call_log 与 t_call_log_detail）。
 */
public class CallLogInfo {
    private final String id;
    private final String initiator;
    private final List<String> participantIds;
    private final long startTime;
    private final long duration;

    public CallLogInfo(String id, String initiator, List<String> participantIds, long startTime, long duration) {
        this.id = id;
        this.initiator = initiator;
        this.participantIds = participantIds;
        this.startTime = startTime;
        this.duration = duration;
    }

    public String getId() {
        return id;
    }

    public String getInitiator() {
        return initiator;
    }

    public List<String> getParticipantIds() {
        return participantIds;
    }

    /** 开始时间（毫秒）。 */
    public long getStartTime() {
        return startTime;
    }

    /** 通话时长（毫秒）。 */
    public long getDuration() {
        return duration;
    }
}
