/*
 * Parcelable record of one remote-control session: who controls whom, timestamps, media endpoint
 * and three enum fields. The Parcel constructor reads fields in exactly the order writeToParcel
 * writes them, so the two must change together. Enums travel as their int codes and are mapped
 * back with each enum's setValue, which yields null for a code that matches no constant.
 */
package io.rong.wrapper;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.ParcelUtils;

public class RongRemoteControlSession implements Parcelable {

    private String sessionId;
    private String controlId; //  控制方id
    private String targetId;  //  被控制方id， 也是目标id
    private String selfUserId; //  自己的id
    private String inviterUserId; // 远程控制邀请方id
    /**
     * The three times are plain longs with no unit or origin enforced here, and they stay 0 until
     * set.
     */
    private long startTime;
    private long activeTime;
    private long endTime;
    private String mediaAddress;
    private String mediaSessionId;
    private RongRemoteControlCommon.ControlAction controlAction; //被控，主动控制
    private RongRemoteControlCommon.Platform platform;
    private RongRemoteControlCommon.ControlType controlType; //请求控制，邀请控制

    /**
     * Leaves every field null or 0; fields are then filled through the setters.
     */
    public RongRemoteControlSession(){

    }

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

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getActiveTime() {
        return activeTime;
    }

    public void setActiveTime(long activeTime) {
        this.activeTime = activeTime;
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

    /**
     * Required by Parcelable; createFromParcel delegates to the Parcel constructor.
     */
    public static final Creator<RongRemoteControlSession> CREATOR = new Creator<RongRemoteControlSession>() {
        @Override
        public RongRemoteControlSession createFromParcel(Parcel source) {
            return new RongRemoteControlSession(source);
        }

        @Override
        public RongRemoteControlSession[] newArray(int size) {
            return new RongRemoteControlSession[size];
        }
    };

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes five strings, three longs, two strings, then three int codes, in that order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, sessionId);
        ParcelUtils.writeToParcel(dest, controlId);
        ParcelUtils.writeToParcel(dest, targetId);
        ParcelUtils.writeToParcel(dest, selfUserId);
        ParcelUtils.writeToParcel(dest, inviterUserId);
        ParcelUtils.writeToParcel(dest, startTime);
        ParcelUtils.writeToParcel(dest, activeTime);
        ParcelUtils.writeToParcel(dest, endTime);
        ParcelUtils.writeToParcel(dest, mediaAddress);
        ParcelUtils.writeToParcel(dest, mediaSessionId);
        // A null controlAction is written as 0, which ControlAction.setValue maps back to null
        // because no action uses 0.
        ParcelUtils.writeToParcel(dest, controlAction == null ? 0 : controlAction.getValue());
        ParcelUtils.writeToParcel(dest, platform == null ? 0 : platform.getValue());
        // A null controlType is written as -1, which reads back as null; 0 cannot be used here
        // because it is REQUEST_CONTROL's code.
        ParcelUtils.writeToParcel(dest, controlType == null ? -1 : controlType.getValue());
    }

    /**
     * Must read in the same order and with the same kinds as writeToParcel; a mismatch shifts
     * every later field.
     */
    public RongRemoteControlSession(Parcel source) {
        sessionId = ParcelUtils.readFromParcel(source);
        controlId = ParcelUtils.readFromParcel(source);
        targetId = ParcelUtils.readFromParcel(source);
        selfUserId = ParcelUtils.readFromParcel(source);
        inviterUserId = ParcelUtils.readFromParcel(source);
        startTime = ParcelUtils.readLongFromParcel(source);
        activeTime = ParcelUtils.readLongFromParcel(source);
        endTime = ParcelUtils.readLongFromParcel(source);
        mediaAddress = ParcelUtils.readFromParcel(source);
        mediaSessionId = ParcelUtils.readFromParcel(source);
        controlAction = RongRemoteControlCommon.ControlAction.setValue(ParcelUtils.readIntFromParcel(source));
        platform = RongRemoteControlCommon.Platform.setValue(ParcelUtils.readIntFromParcel(source));
        controlType = RongRemoteControlCommon.ControlType.setValue(ParcelUtils.readIntFromParcel(source));
    }
}
