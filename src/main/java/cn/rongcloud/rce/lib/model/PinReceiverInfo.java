/*
 * Holds one receiver's state for a pin: the pin and receiver uids, display name and portrait, and
 * whether and when the receiver confirmed. Each member is a getter/setter pair whose name drops
 * the field's underscores, so is_confirmed is read through getConfirmed and confirm_dt through
 * getConfirmTime.
 */
package cn.rongcloud.rce.lib.model;

import java.io.Serializable;

public class PinReceiverInfo implements Serializable {

    private String pin_uid;
    private String receiver_uid;
    private String name;
    private String portrait_url;
    private boolean is_confirmed;
    private long confirm_dt;
    /**
     * Not filled from receiver_uid here; it stays null until setStaffInfo is called.
     */
    private StaffInfo staffInfo;

    public StaffInfo getStaffInfo() {
        return staffInfo;
    }

    public void setStaffInfo(StaffInfo staffInfo) {
        this.staffInfo = staffInfo;
    }

    public String getPinUid() {
        return pin_uid;
    }

    public void setPinUid(String pin_uid) {
        this.pin_uid = pin_uid;
    }

    public String getReceiverUid() {
        return receiver_uid;
    }

    public void setReceiverUid(String receiver_uid) {
        this.receiver_uid = receiver_uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPortraitUrl() {
        return portrait_url;
    }

    public void setPortraitUrl(String portrait_url) {
        this.portrait_url = portrait_url;
    }

    public boolean getConfirmed() {
        return is_confirmed;
    }

    public void setConfirmed(boolean is_confirmed) {
        this.is_confirmed = is_confirmed;
    }

    public long getConfirmTime() {
        return confirm_dt;
    }

    public void setConfirmTime(long confirm_dt) {
        this.confirm_dt = confirm_dt;
    }
}
