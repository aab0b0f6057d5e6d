/*
 * Maps the integer codes 0 and 1 to the comment kinds COMMENT and PRAISE, each with a label;
 * getCommentType scans values() and falls back to COMMENT for any unmatched code, for example 7.
 */
package io.rongcloud.moment.lib.model;

/**
 * @name CommentType
 */
public enum CommentType {

    /**
     * 个人状态评论类型
     */
    COMMENT(0, "COMMENT"),
    PRAISE(1, "PRAISE");

    private int value;
    private String msg;

    CommentType(int code, String msg) {

        this.value = code;
        this.msg = msg;
    }

    public static CommentType getCommentType(int code) {

        for (CommentType type: CommentType.values()) {

            if (code == type.getValue()) {

                return type;
            }
        }
        return COMMENT;
    }

    /**
     * Changes the code on the shared enum constant itself, so later getCommentType lookups match
     * against the new value.
     */
    public void setValue(int value) {

        this.value = value;
    }

    public void setMsg(String msg) {

        this.msg = msg;
    }

    public int getValue() {
        return value;
    }

    public String getMsg() {
        return msg;
    }
}
