/*
 * Maps the company type number to two constants, with getValue giving the number back.
 */
package cn.rongcloud.rce.lib.model;

import com.google.gson.annotations.SerializedName;

/**
 * 公司类型：普通（隶属上级公司）或独立公司；值与 t_company.type 一致。
 */
public enum CompanyType {
    @SerializedName("0")
    NORMAL(0),
    @SerializedName("1")
    INDEPENDENT(1);

    /**
     * The number used by getValue and matched by getCompanyType.
     */
    private final int value;

    CompanyType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * 不认识的值按 NORMAL 处理。
     */
    public static CompanyType getCompanyType(int value) {
        return value == INDEPENDENT.value ? INDEPENDENT : NORMAL;
    }
}
