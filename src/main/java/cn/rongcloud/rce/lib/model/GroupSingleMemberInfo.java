/*
 * Gson-mapped record of one user in one group: group id, member id, name, nickname, portrait and a
 * membership status. The status is kept as an int and exposed through the nested GroupMemberStatus
 * enum, and the int and enum overloads of setStatus both write the same field.
 */
package cn.rongcloud.rce.lib.model;

import com.google.gson.annotations.SerializedName;

/**
 * 某人在某群中的信息（GET /groups/{id}/members/{userId}）：群昵称与是否仍是成员。
 */
public class GroupSingleMemberInfo {
    @SerializedName("group_id")
    private String groupId;
    /**
     * The JSON key id fills memberId; the group's id comes from group_id instead.
     */
    @SerializedName("id")
    private String memberId;
    @SerializedName("name")
    private String name;
    /**
     * The JSON key alias fills nickName.
     */
    @SerializedName("alias")
    private String nickName;
    @SerializedName("portrait_url")
    private String portraitUrl;
    /**
     * The default 0 means MEMBER, so a response without a status key reads as a member.
     */
    @SerializedName("status")
    private int status;

    public GroupSingleMemberInfo() {
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public GroupMemberStatus getStatus() {
        return GroupMemberStatus.valueOf(status);
    }

    /**
     * Null is stored as 0, so setStatus(null) marks the user as a MEMBER.
     */
    public void setStatus(GroupMemberStatus memberStatus) {
        this.status = memberStatus == null ? 0 : memberStatus.getValue();
    }

    /**
     * 成员状态：仍在群中、已不在群中。
     */
    public enum GroupMemberStatus {
        MEMBER(0),
        NOT_MEMBER(1);

        private final int value;

        GroupMemberStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Only 0 maps to MEMBER; every other code, such as 1, 2 or -1, maps to NOT_MEMBER. The
         * other enums here instead fall back to their code-0 constant.
         */
        public static GroupMemberStatus valueOf(int value) {
            return value == MEMBER.value ? MEMBER : NOT_MEMBER;
        }
    }
}
