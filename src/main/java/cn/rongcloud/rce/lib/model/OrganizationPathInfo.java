/*
 * One node of an organization path, holding id, name and the type as a raw int; the enum overloads
 * of getType and setType convert between the int and OrganizationType on each call.
 */
package cn.rongcloud.rce.lib.model;

import com.google.gson.annotations.SerializedName;

/**
 * 组织路径上的一个节点。type 为 OrganizationType 的值。
 */
public class OrganizationPathInfo {
    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("type")
    private int type;

    public OrganizationPathInfo() {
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

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Codes with no matching constant map to STAFF, so a stored 7 reads back as STAFF while the
     * field itself still holds 7.
     */
    public OrganizationType getType() {
        return OrganizationType.getOrganizationType(type);
    }

    public void setType(OrganizationType organizationType) {
        // A null argument is stored as 0, which getType then reads back as STAFF.
        this.type = organizationType == null ? 0 : organizationType.getValue();
    }
}
