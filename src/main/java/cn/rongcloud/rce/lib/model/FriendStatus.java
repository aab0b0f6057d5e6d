/*
 * Enum of friend-request states, each tied to a fixed int code; valueOf(int) maps a code back to
 * its constant by linear search.
 */
package cn.rongcloud.rce.lib.model;

import com.google.gson.annotations.SerializedName;

/**
 * 好友请求的状态，值与 t_friend_request.state 一致：INVITE 我发出的请求，INVITED 我收到的请求。
 */
public enum FriendStatus {
    /**
     * These names let Gson read and write the constants as the strings "0" to "4" instead of their
     * Java names.
     */
    @SerializedName("0")
    NONE(0),
    @SerializedName("1")
    INVITE(1),
    @SerializedName("2")
    INVITED(2),
    @SerializedName("3")
    ACCEPT(3),
    @SerializedName("4")
    TIME_OUT(4);

    private final int value;

    FriendStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Overloads the generated valueOf(String). An unmatched code such as 5 or -1 returns NONE
     * instead of throwing.
     */
    public static FriendStatus valueOf(int value) {
        for (FriendStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return NONE;
    }
}
