/*
 * A mutable holder for one remote-control session's state: identifiers, the users involved, three
 * timestamps, the media address and media session id, and the platform, control action and control
 * type. The setters do no validation, and unset fields stay null or 0. The media address and media
 * session id are the same two values that RemoteDesktopInfo carries for an engine connection.
 */
package io.rong.wrapper;

public class RemoteControlSessionImp {

    /**
     * Ids and user ids are plain strings, and nothing here checks that they are non-null or
     * consistent with each other.
     */
    private String sessionId;
    private String controlId;
    private String targetId;
    private String selfUserId;
    private String inviterUserId;
    /**
     * The three timestamps are independent longs that start at 0. Nothing enforces that start,
     * active and end times are set in order or increase.
     */
    private long startTime;
    private long activeTime;
    private long endTime;

    /**
     * Together these two fields match RemoteDesktopInfo's contents.
     */
    private String mediaSessionId;
    private String mediaAddress;
    /**
     * The enum fields stay null until they are set.
     */
    private RongRemoteControlCommon.Platform platform;
    private RongRemoteControlCommon.ControlAction controlAction;
    private RongRemoteControlCommon.ControlType controlType;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getControlId() {
        return controlId;
    }

    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getSelfUserId() {
        return selfUserId;
    }

    public void setSelfUserId(String selfUserId) {
        this.selfUserId = selfUserId;
    }

    public String getInviterUserId() {
        return inviterUserId;
    }

    public void setInviterUserId(String inviterUserId) {
        this.inviterUserId = inviterUserId;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getActiveTime() {
        return activeTime;
    }

    public void setActiveTime(long activeTime) {
        this.activeTime = activeTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getMediaAddress() {
        return mediaAddress;
    }

    public void setMediaAddress(String mediaAddress) {
        this.mediaAddress = mediaAddress;
    }

    public String getMediaSessionId() {
        return mediaSessionId;
    }

    public void setMediaSessionId(String mediaSessionId) {
        this.mediaSessionId = mediaSessionId;
    }

    public RongRemoteControlCommon.ControlAction getControlAction() {
        return controlAction;
    }

    public void setControlAction(RongRemoteControlCommon.ControlAction controlAction) {
        this.controlAction = controlAction;
    }

    public RongRemoteControlCommon.Platform getPlatform() {
        return platform;
    }

    public void setPlatform(RongRemoteControlCommon.Platform platform) {
        this.platform = platform;
    }

    public RongRemoteControlCommon.ControlType getControlType() {
        return controlType;
    }

    public void setControlType(RongRemoteControlCommon.ControlType controlType) {
        this.controlType = controlType;
    }
}
