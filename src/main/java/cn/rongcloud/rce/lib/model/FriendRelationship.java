/*
 * Gson-parsed answer on the relationship with one user: whether they are a friend, plus the
 * status, id and content of the latest friend request.
 */
package cn.rongcloud.rce.lib.model;

import com.google.gson.annotations.SerializedName;

/**
 * 与某人的好友关系：是否好友、最近一次请求的状态。
 */
public class FriendRelationship {
    /**
     * The JSON key is is_friend, while the accessor is isFriend.
     */
    @SerializedName("is_friend")
    private boolean friend;
    private FriendStatus status;
    @SerializedName("request_id")
    private String requestId;
    @SerializedName("content")
    private String content;

    public FriendRelationship() {
    }

    public boolean isFriend() {
        return friend;
    }

    public void setFriend(boolean friend) {
        this.friend = friend;
    }

    public FriendStatus getStatus() {
        return status;
    }

    public void setStatus(FriendStatus status) {
        this.status = status;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
