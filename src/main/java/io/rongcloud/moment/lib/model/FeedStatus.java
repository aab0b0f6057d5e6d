/*
 * Maps the feed status integers from the server to enum constants and back.
 */
package io.rongcloud.moment.lib.model;

/**
 * 动态的状态：正常、已删除；NO_CHANGE 表示批量取动态时该动态自给出的更新时间后没有变化。
 */
public enum FeedStatus {
    NORMAL(0),
    DELETED(1),
    NO_CHANGE(2);

    private final int value;

    FeedStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * 不认识的值按 NORMAL 处理。
     */
    public static FeedStatus getFeedStatus(int value) {
        // Linear search over the three constants; an unknown value such as 5 falls through to
        // NORMAL.
        for (FeedStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return NORMAL;
    }
}
