/*
 * Gson model for one parent-to-member link in an organization tree. Each side has a uid and an
 * integer type, and the link also carries order, a list of path entries, member state, create and
 * update times, and a relation type. The type and state ints are stored raw and turned into enums
 * only by their getters, through OrganizationType.getOrganizationType and
 * MemberState.getMemberState. The setters take raw ints, so a stored value stays unchanged even
 * when no enum matches it.
 */
package cn.rongcloud.rce.lib.model.internal;

import cn.rongcloud.rce.lib.model.OrganizationPathInfo;
import cn.rongcloud.rce.lib.model.OrganizationType;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class InternalOrganizationNodeInfo {

    @SerializedName("parent_uid")
    private String parentUid;

    @SerializedName("parent_type")
    private int parentType;

    @SerializedName("member_uid")
    private String memberUid;

    @SerializedName("member_type")
    private int memberType;

    /**
     * order and path have no annotation, so Gson reads the JSON keys order and path.
     */
    private int order;

    private List<OrganizationPathInfo> path;

    @SerializedName("member_state")
    private int memberState;

    @SerializedName("create_dt")
    private long createDt;

    @SerializedName("update_dt")
    private long updateDt;

    @SerializedName("relation_type")
    private int relationType;

    public String getParentUid() {
        return parentUid;
    }

    public void setParentUid(String parentUid) {
        this.parentUid = parentUid;
    }

    /**
     * Converted on each call; whatever getOrganizationType returns for an unmatched int is passed
     * through unchanged.
     */
    public OrganizationType getParentType() {
        return OrganizationType.getOrganizationType(parentType);
    }

    public void setParentType(int parentType) {
        this.parentType = parentType;
    }

    public String getMemberUid() {
        return memberUid;
    }

    public void setMemberUid(String memberUid) {
        this.memberUid = memberUid;
    }

    public OrganizationType getMemberType() {
        return OrganizationType.getOrganizationType(memberType);
    }

    public void setMemberType(int memberType) {
        this.memberType = memberType;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public List<OrganizationPathInfo> getPath() {
        return path;
    }

    public void setPath(List<OrganizationPathInfo> path) {
        this.path = path;
    }

    public MemberState getMemberState() {
        return MemberState.getMemberState(memberState);
    }

    public void setMemberState(int memberState) {
        this.memberState = memberState;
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

    /**
     * The values 0, 1 and 2 line up with StaffInfo.StaffState, but 1 is named FORBIDDEN here.
     */
    public enum MemberState {
        NORMAL(0),
        FORBIDDEN(1),
        DELETED(2);

        int value;

        public int getValue() {
            return value;
        }

        MemberState(int value) {
            this.value = value;
        }

        /**
         * Unlike StaffState.valueOf, an unknown value falls back to NORMAL instead of null. For
         * example, getMemberState(7) checks all three constants, finds no match and returns
         * NORMAL, so getMemberState callers cannot tell an unknown state from 0.
         */
        public static MemberState getMemberState(int value) {
            for (MemberState memberState : MemberState.values()) {
                if (value == memberState.value) {
                    return memberState;
                }
            }
            return NORMAL;
        }
    }

    /**
     * relationType stays a raw int; no enum is applied to it.
     */
    public void setRelationType(int relationType) {
        this.relationType = relationType;
    }

    public int getRelationType() {
        return relationType;
    }
}
