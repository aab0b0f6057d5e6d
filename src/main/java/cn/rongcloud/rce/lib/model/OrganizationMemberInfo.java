/*
 * Gson-mapped record for one organization member, with each field bound to its JSON key by
 * @SerializedName and plain get/set accessors that do no checks. Primitive fields fall back to 0
 * or false and objects to null when a key is absent, so those defaults cannot tell a missing value
 * from a real one.
 */
package cn.rongcloud.rce.lib.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 组织中的一个成员（员工、部门或公司），来自 t_organization_member 及 /organization/{id}/members 的 data。
 */
public class OrganizationMemberInfo {
    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("alias")
    private String alias;
    @SerializedName("parent_id")
    private String parentId;
    /**
     * parentType stays a raw int, unlike type below, and nothing here converts it to an enum.
     */
    @SerializedName("parent_type")
    private int parentType;
    @SerializedName("type")
    private OrganizationType type;
    @SerializedName("company_type")
    private CompanyType companyType;
    @SerializedName("portrait_url")
    private String portraitUrl;
    /**
     * memberCount and executiveCount are plain ints taken from JSON, not computed from any list
     * here; both read 0 when the keys are missing.
     */
    @SerializedName("member_count")
    private int memberCount;
    @SerializedName("executive_count")
    private int executiveCount;
    /**
     * A missing "is_executive" key leaves false, which isExecutive reports the same as an explicit
     * false.
     */
    @SerializedName("is_executive")
    private boolean executive;
    @SerializedName("depart_name")
    private String departmentName;
    /**
     * The list is kept by reference, so getPath hands out the same list and changes to it change
     * this object.
     */
    @SerializedName("path")
    private List<OrganizationPathInfo> path;
    /**
     * createDate and updateDate are raw longs read from "create_dt" and "update_dt"; no unit
     * conversion happens here.
     */
    @SerializedName("create_dt")
    private long createDate;
    @SerializedName("update_dt")
    private long updateDate;

    /**
     * Gson can build the object with this no-arg constructor, after which every field holds its
     * Java default until JSON or a setter fills it.
     */
    public OrganizationMemberInfo() {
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

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public int getParentType() {
        return parentType;
    }

    public void setParentType(int parentType) {
        this.parentType = parentType;
    }

    public OrganizationType getType() {
        return type;
    }

    public void setType(OrganizationType type) {
        this.type = type;
    }

    public CompanyType getCompanyType() {
        return companyType;
    }

    public void setCompanyType(CompanyType companyType) {
        this.companyType = companyType;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public int getExecutiveCount() {
        return executiveCount;
    }

    public void setExecutiveCount(int executiveCount) {
        this.executiveCount = executiveCount;
    }

    public boolean isExecutive() {
        return executive;
    }

    public void setExecutive(boolean executive) {
        this.executive = executive;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public List<OrganizationPathInfo> getPath() {
        return path;
    }

    public void setPath(List<OrganizationPathInfo> path) {
        this.path = path;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public long getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(long updateDate) {
        this.updateDate = updateDate;
    }
}
