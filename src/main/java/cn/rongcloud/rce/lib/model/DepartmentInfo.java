/*
 * Gson-mapped department record with a plain getter and setter for every field. The JSON names
 * come from the annotations, so Java fields can be renamed without changing the wire format. The
 * class checks and derives nothing itself, state included.
 */
package cn.rongcloud.rce.lib.model;

import com.google.gson.annotations.SerializedName;

/**
 * 部门信息（t_depart；GET /departments/diff、/departments/{id} 的元素）。state 为 2 表示已删除。
 */
public class DepartmentInfo {
    /**
     * A record whose JSON lacks a key keeps null for strings and 0 for numbers.
     */
    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("parent_id")
    private String parentId;
    @SerializedName("manager_id")
    private String managerId;
    @SerializedName("portrait_url")
    private String portraitUrl;
    @SerializedName("depart_path")
    private String departPath;
    @SerializedName("full_name")
    private String fullName;
    @SerializedName("company_id")
    private String companyId;
    @SerializedName("member_count")
    private int memberCount;
    /**
     * Both timestamps are longs; their unit is not fixed by this class.
     */
    @SerializedName("create_dt")
    private long createDt;
    @SerializedName("update_dt")
    private long updateDt;
    @SerializedName("version")
    private long version;
    /**
     * The JSON keys int_p1, int_p2 and vchar_p3 map to extra1, extra2 and extra3, so searches for
     * the server names will not find the Java names.
     */
    @SerializedName("int_p1")
    private int extra1;
    @SerializedName("int_p2")
    private int extra2;
    @SerializedName("vchar_p3")
    private String extra3;
    /**
     * Field and accessor names keep the JSON key spelling with underscores.
     */
    @SerializedName("name_keyword_initial")
    private String name_keyword_initial;
    @SerializedName("name_keyword_full")
    private String name_keyword_full;
    /**
     * Stored and returned as a plain int; nothing here compares it to any value.
     */
    @SerializedName("state")
    private int state;

    /**
     * No-argument constructor that Gson can use.
     */
    public DepartmentInfo() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getManagerId() {
        return managerId;
    }

    public void setManagerId(String managerId) {
        this.managerId = managerId;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
    }

    public String getDepartPath() {
        return departPath;
    }

    public void setDepartPath(String departPath) {
        this.departPath = departPath;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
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

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public int getExtra1() {
        return extra1;
    }

    public void setExtra1(int extra1) {
        this.extra1 = extra1;
    }

    public int getExtra2() {
        return extra2;
    }

    public void setExtra2(int extra2) {
        this.extra2 = extra2;
    }

    public String getExtra3() {
        return extra3;
    }

    public void setExtra3(String extra3) {
        this.extra3 = extra3;
    }

    public String getName_keyword_initial() {
        return name_keyword_initial;
    }

    public void setName_keyword_initial(String name_keyword_initial) {
        this.name_keyword_initial = name_keyword_initial;
    }

    public String getName_keyword_full() {
        return name_keyword_full;
    }

    public void setName_keyword_full(String name_keyword_full) {
        this.name_keyword_full = name_keyword_full;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
