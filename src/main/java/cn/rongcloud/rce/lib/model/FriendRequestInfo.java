/*
 * Gson-mapped row for one friend request: the other user's uid, name and portrait, the request id
 * and content, its state and read state, and two timestamps. The state is stored as an int and
 * exposed as a FriendStatus through getState and the FriendStatus overload of setState.
 */
package cn.rongcloud.rce.lib.model;

import com.google.gson.annotations.SerializedName;

/**
 * 好友请求（t_friend_request）。state 为 FriendStatus 的值。
 */
public class FriendRequestInfo {
    @SerializedName("uid")
    private String uid;
    @SerializedName("request_id")
    private String requestId;
    @SerializedName("name")
    private String name;
    @SerializedName("portrait_url")
    private String portraitUrl;
    @SerializedName("content")
    private String content;
    /**
     * Raw code from JSON. Gson writes it directly, so neither setState overload runs during
     * parsing.
     */
    @SerializedName("state")
    private int state;
    /**
     * Kept as a raw int with no enum conversion.
     */
    @SerializedName("read_state")
    private int readState;
    @SerializedName("create_dt")
    private long createDt;
    @SerializedName("update_dt")
    private long updateDt;

    public FriendRequestInfo() {
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Stores the code as given, with no range check; a value such as 9 is kept here and turns into
     * NONE only when getState reads it.
     */
    public void setState(int state) {
        this.state = state;
    }

    public int getReadState() {
        return readState;
    }

    public void setReadState(int readState) {
        this.readState = readState;
    }

    public long getCreateDt() {
        return createDt;
    }

    public void setCreateDt(long createDt) {
        this.createDt = createDt;
    }

    public long getUpdateDt() {
        return updateDt;
    }

    public void setUpdateDt(long updateDt) {
        this.updateDt = updateDt;
    }

    /**
     * Converts with FriendStatus.valueOf(int) on every call, so 2 reads as INVITED and an unknown
     * code as NONE.
     */
    public FriendStatus getState() {
        return FriendStatus.valueOf(state);
    }

    /**
     * Null is stored as 0, which getState reads back as NONE, so passing null and passing NONE
     * leave the same state.
     */
    public void setState(FriendStatus status) {
        this.state = status == null ? 0 : status.getValue();
    }
}
