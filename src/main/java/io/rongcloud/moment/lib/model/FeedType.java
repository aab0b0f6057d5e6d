/*
 * Maps the integer codes 0 to 3 to feed kinds (text, image, video, and text with image), each with
 * a label; getFeedType scans values() and returns TYPE_TEXT for any unmatched code, for example 5
 * or -1.
 */
package io.rongcloud.moment.lib.model;

/**
 * @name FeedType
 */
public enum FeedType {

    /**
     * 朋友圈类型
     */
    TYPE_TEXT(0, "text"),

    TYPE_IMAGE(1, "image"),

    TYPE_VIDEO(2, "video"),

    TYPE_TEXT_AND_IMAGE(3, "text and image");

    private int value;
    private String msg;

    FeedType(int code, String msg) {

        this.value = code;
        this.msg = msg;
    }

    public static FeedType getFeedType(int code) {

        for (FeedType type: FeedType.values()) {

            if (code == type.getValue()) {

                return type;
            }
        }
        return TYPE_TEXT;
    }

    public int getValue() {
        return value;
    }

    /**
     * Changes the code on the shared enum constant, which alters what getFeedType matches from
     * then on.
     */
    public void setValue(int value) {
        this.value = value;
    }

    public String getMsg() {

        return msg;
    }

    public void setMsg(String msg) {

        this.msg = msg;
    }
}
