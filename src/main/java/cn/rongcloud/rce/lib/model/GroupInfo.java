/*
 * Gson-mapped group record. Several fields hold the raw ints from the JSON and are turned into
 * enums only in their getters: type through GroupType, and mute, verify and status through enums
 * in GroupTask. The setters for those ints take the raw value, and setType also has an enum
 * overload. members is the only field without @SerializedName.
 */
package cn.rongcloud.rce.lib.model;

import cn.rongcloud.rce.lib.GroupTask;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 群组信息（t_group；GET /groups/{id} 的 result）。
 */
public class GroupInfo {
    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("portrait_url")
    private String portraitUrl;
    /**
     * Gson assigns this and the other int codes straight to the fields, so none of the setters or
     * enum getters run during parsing.
     */
    @SerializedName("type")
    private int type;
    @SerializedName("depart_id")
    private String departId;
    @SerializedName("manager_id")
    private String managerId;
    @SerializedName("creator_id")
    private String creatorId;
    @SerializedName("notice")
    private String notice;
    /**
     * A long, left at 0 when the JSON has no notice_update_dt.
     */
    @SerializedName("notice_update_dt")
    private long noticeUpdateDt;
    /**
     * The Java name is memberCnt and the JSON key is member_count. maxCount comes from a separate
     * key, and nothing here keeps memberCnt at or below it.
     */
    @SerializedName("member_count")
    private int memberCnt;
    @SerializedName("max_count")
    private int maxCount;
    /**
     * The JSON key company_id fills a field named organizationId.
     */
    @SerializedName("company_id")
    private String organizationId;
    @SerializedName("version")
    private long version;
    /**
     * An int code, not a boolean. It is read only through getGroupMuteStatus; isVerify and
     * groupStatus likewise have only their enum getters and no int getter.
     */
    @SerializedName("is_mute")
    private int isMute;
    @SerializedName("is_verify")
    private int isVerify;
    @SerializedName("group_status")
    private int groupStatus;
    /**
     * Raw ints with plain getters; no enum conversion is applied to them.
     */
    @SerializedName("permission_invite_member")
    private int permissionInviteMember;
    @SerializedName("permission_publish_notice")
    private int permissionPublishNotice;
    private List<GroupMemberInfo> members;

    public GroupInfo() {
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

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
    }

    /**
     * The int overload stores the code unchecked, so 5 is kept and reads back as CUSTOM through
     * getType.
     */
    public void setType(int type) {
        this.type = type;
    }

    public String getDepartId() {
        return departId;
    }

    public void setDepartId(String departId) {
        this.departId = departId;
    }

    public String getManagerId() {
        return managerId;
    }

    public void setManagerId(String managerId) {
        this.managerId = managerId;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getNotice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public long getNoticeUpdateDt() {
        return noticeUpdateDt;
    }

    public void setNoticeUpdateDt(long noticeUpdateDt) {
        this.noticeUpdateDt = noticeUpdateDt;
    }

    public int getMemberCnt() {
        return memberCnt;
    }

    public void setMemberCnt(int memberCnt) {
        this.memberCnt = memberCnt;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    /**
     * Pairs with getGroupMuteStatus, which converts the stored int; this setter writes the raw
     * value unchecked.
     */
    public void setMuteValue(int isMute) {
        this.isMute = isMute;
    }

    public void setVerifyValue(int isVerify) {
        this.isVerify = isVerify;
    }

    public void setGroupStatusValue(int groupStatus) {
        this.groupStatus = groupStatus;
    }

    public int getPermissionInviteMember() {
        return permissionInviteMember;
    }

    public void setPermissionInviteMember(int permissionInviteMember) {
        this.permissionInviteMember = permissionInviteMember;
    }

    public int getPermissionPublishNotice() {
        return permissionPublishNotice;
    }

    public void setPermissionPublishNotice(int permissionPublishNotice) {
        this.permissionPublishNotice = permissionPublishNotice;
    }

    public List<GroupMemberInfo> getMembers() {
        return members;
    }

    public void setMembers(List<GroupMemberInfo> members) {
        this.members = members;
    }

    /**
     * Converts on every call, so 2 reads as COMPANY and any unmatched code as CUSTOM.
     */
    public GroupType getType() {
        return GroupType.valueOf(type);
    }

    /**
     * Null is stored as 0, the CUSTOM code, so setType(null) and setType(GroupType.CUSTOM) leave
     * the same state.
     */
    public void setType(GroupType groupType) {
        this.type = groupType == null ? 0 : groupType.getValue();
    }

    /**
     * The result depends on GroupTask.GroupMuteStatus.valueOf; this class passes the raw int
     * through with no check of its own.
     */
    public GroupTask.GroupMuteStatus getGroupMuteStatus() {
        return GroupTask.GroupMuteStatus.valueOf(isMute);
    }

    public GroupTask.GroupJoinVerify getGroupJoinVerify() {
        return GroupTask.GroupJoinVerify.valueOf(isVerify);
    }

    public GroupTask.GroupStatus getGroupStatus() {
        return GroupTask.GroupStatus.valueOf(groupStatus);
    }

    /**
     * 群类型：自建群、部门群、公司群、全员群。
     */
    public enum GroupType {
        /**
         * The numbers in parentheses are the stored codes. valueOf and setType depend on them, so
         * changing one changes how existing data is read.
         */
        CUSTOM(0),
        DEPARTMENT(1),
        COMPANY(2),
        ALL(3);

        private final int value;

        GroupType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search over values() that falls back to CUSTOM for any code outside 0 to 3.
         * CUSTOM is also code 0, so an unknown type cannot be told apart from a custom group.
         */
        public static GroupType valueOf(int value) {
            for (GroupType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return CUSTOM;
        }
    }
}
