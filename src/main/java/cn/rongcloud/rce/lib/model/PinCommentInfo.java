/*
 * Gson-mapped comment record made of strings and numbers, plus a StaffInfo object attached through
 * its setter. Accessors do no checks, and absent keys leave nulls or 0.
 */
package cn.rongcloud.rce.lib.model;

import com.google.gson.annotations.SerializedName;

/**
 * Ding 消息的评论（t_pin_comment）。
 */
public class PinCommentInfo {
    @SerializedName("uid")
    private String uid;
    @SerializedName("publisher_uid")
    private String publisherUid;
    @SerializedName("pin_uid")
    private String pinUid;
    @SerializedName("parent_uid")
    private String parentUid;
    @SerializedName("content")
    private String content;
    /**
     * The field name keeps its underscore, so the accessors are getComment_type and
     * setComment_type. The int is stored unchanged, and nothing here gives meaning to its values.
     */
    @SerializedName("comment_type")
    private int comment_type;
    /**
     * The JSON key "create_dt" differs from the Java name commentTime, so a search for either name
     * alone can miss uses of the other.
     */
    @SerializedName("create_dt")
    private long commentTime;
    private StaffInfo staffInfo;

    public PinCommentInfo() {
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getPublisherUid() {
        return publisherUid;
    }

    public void setPublisherUid(String publisherUid) {
        this.publisherUid = publisherUid;
    }

    public String getPinUid() {
        return pinUid;
    }

    public void setPinUid(String pinUid) {
        this.pinUid = pinUid;
    }

    public String getParentUid() {
        return parentUid;
    }

    public void setParentUid(String parentUid) {
        this.parentUid = parentUid;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getComment_type() {
        return comment_type;
    }

    public void setComment_type(int comment_type) {
        this.comment_type = comment_type;
    }

    public long getCommentTime() {
        return commentTime;
    }

    public void setCommentTime(long commentTime) {
        this.commentTime = commentTime;
    }

    public StaffInfo getStaffInfo() {
        return staffInfo;
    }

    public void setStaffInfo(StaffInfo staffInfo) {
        this.staffInfo = staffInfo;
    }
}
