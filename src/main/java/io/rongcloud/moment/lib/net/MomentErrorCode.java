/*
 * Lists the result codes of the moment service, each pairing a number with a short message, and
 * maps raw numbers from server replies or HTTP statuses back to constants. The constants are not
 * ordered by value.
 */
package io.rongcloud.moment.lib.net;

public enum MomentErrorCode {
    /**
     * 未知错误
     */
    UNKNOWN(-1, "unknown"),
    DUTY_NOT_FOUND(13000, "duty not found"),
    ARGUMENT_ERROR(30000, "argument error"),
    NETWORK_ERROR(40000, "network error"),

    SUCCESS(10000, "success"),
    MISSING_PARAM(1002, "Missing param."),

    INVALID_TYPE(10100, "invalid type"),
    INVALID_VISIBLE_RANGE(10101, "invalid_visible_rance"),
    EMPTY_FEED_PUBLISHER_ID(10102, "publisher id is empty"),

    UP_TO_LIMIT_CHARS(10105, "Up to 2000 chars for content"),

    INVALID_COMMENT_TYPE(10200, "invalid comment type"),
    EMPTY_COMMENTED_FEEDID(10201, "empty commented feedid"),
    EMPTY_COMMENT_CONNET(10202, "commnet content is empty"),

    EMPTY_COMMENT_PUBLISHER_ID(10203, "comment publisher is is empty"),

    DELETED_FEED(10104, "feed has been deleted");




    private int code;
    private String msg;

    MomentErrorCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * Searches all constants in turn. A number that matches none returns the single shared UNKNOWN
     * constant with its code overwritten, so UNKNOWN.getCode() then reports the last unmatched
     * number, for example 404.
     */
    public static MomentErrorCode valueOf(int code) {
        for (MomentErrorCode errorCode : values()) {
            if (code == errorCode.getCode()) {
                return errorCode;
            }
        }
        MomentErrorCode unknown = MomentErrorCode.UNKNOWN;
        unknown.code = code;
        return unknown;
    }

    @Override
    public String toString() {
        // DUTY_NOT_FOUND, for example, prints as RceErrorCode{code=13000, msg='duty not found'}.
        return "RceErrorCode{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                '}';
    }
}
