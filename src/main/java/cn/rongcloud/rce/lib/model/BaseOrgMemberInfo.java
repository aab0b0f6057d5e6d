/*
 * Holds an organization member's id, parent id and a numeric type. The type is stored as an int
 * and converted to OrganizationType only when getType is read.
 */
package cn.rongcloud.rce.lib.model;

/**
 * 组织节点的直属成员简要信息：类型与 id。
 */
public class BaseOrgMemberInfo {
    private String id;
    private String parentId;
    private int type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    /**
     * Takes the raw int, while getType returns the converted OrganizationType, so the setter and
     * getter are not symmetric.
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * The only constructor requires the parent id; id and type are filled by setters.
     */
    public BaseOrgMemberInfo(String parentId) {
        this.parentId = parentId;
    }

    public OrganizationType getType() {
        return OrganizationType.getOrganizationType(type);
    }
}
