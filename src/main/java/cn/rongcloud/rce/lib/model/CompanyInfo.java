/*
 * Gson-mapped company record keyed by the JSON names in its annotations. The company type is kept
 * as a raw int and exposed both raw and through CompanyType. Equality and hashing use only id, so
 * instances with the same id are interchangeable in sets and maps whatever their other fields
 * hold.
 */
package cn.rongcloud.rce.lib.model;

import com.google.gson.annotations.SerializedName;

/**
 * 公司信息（t_company，服务器键名见注解）。按 id 判等。
 */
public class CompanyInfo {
    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("full_name")
    private String fullName;
    @SerializedName("address")
    private String address;
    /**
     * A long, so a missing key leaves it 0.
     */
    @SerializedName("version")
    private long version;
    @SerializedName("portrait_url")
    private String portraitUrl;
    @SerializedName("email")
    private String email;
    @SerializedName("phone")
    private String phone;
    /**
     * A missing key leaves the int fields at 0.
     */
    @SerializedName("member_count")
    private int memberCount;
    @SerializedName("parent_id")
    private String parentId;
    @SerializedName("group_id")
    private String groupId;
    @SerializedName("group_manager_id")
    private String groupManagerId;
    @SerializedName("level")
    private int level;
    @SerializedName("hidden")
    private int hidden;
    /**
     * Raw value behind getCompanyType and setCompanyType; setType writes it directly without
     * checking it.
     */
    @SerializedName("type")
    private int type;
    /**
     * Field names follow the JSON keys, and only getters exist for these two keyword fields.
     */
    @SerializedName("name_keyword_initial")
    private String name_keyword_initial;
    @SerializedName("name_keyword_full")
    private String name_keyword_full;

    public CompanyInfo() {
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

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupManagerId() {
        return groupManagerId;
    }

    public void setGroupManagerId(String groupManagerId) {
        this.groupManagerId = groupManagerId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getHidden() {
        return hidden;
    }

    public void setHidden(int hidden) {
        this.hidden = hidden;
    }

    /**
     * Accepts any int; values other than 1 later read back as NORMAL through getCompanyType.
     */
    public void setType(int type) {
        this.type = type;
    }

    public String getName_keyword_initial() {
        return name_keyword_initial;
    }

    public String getName_keyword_full() {
        return name_keyword_full;
    }

    /**
     * Converts the stored int on each call: 1 gives INDEPENDENT, and 0 or any other number, such
     * as 5, gives NORMAL.
     */
    public CompanyType getCompanyType() {
        return CompanyType.getCompanyType(type);
    }

    public void setCompanyType(CompanyType companyType) {
        // A null argument stores 0, which reads back as NORMAL.
        this.type = companyType == null ? 0 : companyType.getValue();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof rather than a class check, so a subclass with the same id also compares
        // equal.
        if (!(o instanceof CompanyInfo)) {
            return false;
        }
        // Only id is compared: two companies with different names but the same id are equal, and
        // two with null ids are equal too.
        return id == null ? ((CompanyInfo) o).id == null : id.equals(((CompanyInfo) o).id);
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing id alone, with 0 for a null id, so hash-based collections stay
        // consistent.
        return id == null ? 0 : id.hashCode();
    }
}
