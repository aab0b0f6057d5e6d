package cn.rongcloud.rce.kit.gongzuoquan;

import cn.rongcloud.rce.lib.model.OrganizationType;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of /organization/{id}/members as the work-circle server sends it (snake-case fields);
 * the fragments copy it into a BaseOrgMemberInfo.
 */
public class GZQBaseOrgMemberInfo {

    private String id;

    @SerializedName(value = "parent_id", alternate = {"parentId"})
    private String parentId;

    /** Organization type code, the same numbers as OrganizationType. */
    private int type;

    public String getId() {
        return id;
    }

    public String getParentId() {
        return parentId;
    }

    public OrganizationType getType() {
        return OrganizationType.getOrganizationType(type);
    }
}
