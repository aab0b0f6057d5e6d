/*
 * Maps a feed's media type integer to an enum constant; IMAGE, valued 0, is the only constant.
 */
package io.rongcloud.moment.lib.model;

/**
 * 动态中媒体的类型。
 */
public enum MediaType {
    IMAGE(0);

    private final Integer value;

    MediaType(int value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }

    /**
     * @return null 时为 null，不认识的值按 IMAGE 处理
     */
    public static MediaType getMediaType(Integer value) {
        // A null input gives null; any other value, e.g. 3, resolves to IMAGE.
        if (value == null) {
            return null;
        }
        for (MediaType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return IMAGE;
    }
}
