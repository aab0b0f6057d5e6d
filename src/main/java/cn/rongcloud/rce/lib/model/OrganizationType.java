/*
 * Enum of member kinds, each carrying an int code. getOrganizationType scans values() for a
 * matching code, and the @SerializedName strings let Gson read the same codes from JSON.
 */
package cn.rongcloud.rce.lib.model;

import com.google.gson.annotations.SerializedName;

/**
 * 组织成员的类型，值与 t_organization_member.type 及服务器的数字一致（顺序即取值）。
 */
public enum OrganizationType {
    /**
     * Each annotation string must equal its constructor value, because Gson matches on the strings
     * while getOrganizationType matches on the ints.
     */
    @SerializedName("0")
    STAFF(0),
    @SerializedName("1")
    DEPARTMENT(1),
    @SerializedName("2")
    NORMAL_COMPANY(2),
    @SerializedName("3")
    INDEPENDENT_COMPANY(3);

    private final int value;

    OrganizationType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * 不认识的值按 STAFF 处理。
     */
    public static OrganizationType getOrganizationType(int value) {
        for (OrganizationType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return STAFF;
    }
}
