/*
 * Enum of user kinds, each with an int code; valueOf(int) overloads the built-in valueOf(String)
 * and scans values() for the matching code.
 */
package cn.rongcloud.rce.lib.model;

/**
 * 用户类型，值与 t_staff.user_type 及服务器的 user_type 一致。
 */
public enum UserType {
    /**
     * Codes must stay unique, because the scan in valueOf returns the first constant whose code
     * matches.
     */
    STAFF(0),
    VISITOR(1),
    ROBOT(2),
    APPLICATION(3);

    private final int value;

    UserType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * 不认识的值按 STAFF 处理。
     */
    public static UserType valueOf(int value) {
        for (UserType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return STAFF;
    }
}
