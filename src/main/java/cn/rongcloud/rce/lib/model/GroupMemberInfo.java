/*
 * Group member record with no @SerializedName annotations, so any Gson mapping uses the Java field
 * names as they stand. The mute state is kept as a raw int and exposed only as a
 * GroupTask.GroupMemberMuteStatus through getMemberMuteStatus.
 */
package cn.rongcloud.rce.lib.model;

import cn.rongcloud.rce.lib.GroupTask;

/**
 * 群成员（t_group_member 连 t_staff）；服务器上的形式是 InternalGroupListInfo.GroupMemberItem。
 */
public class GroupMemberInfo {
    private String groupId;
    private String memberId;
    /**
     * name and nickName are stored independently, and neither getter falls back to the other when
     * one is null.
     */
    private String name;
    private String nickName;
    private String portraitUrl;
    /**
     * A plain int with no range or uniqueness check.
     */
    private int order;
    /**
     * Both timestamps are longs that stay 0 until set.
     */
    private long createDt;
    private long updateDt;
    private int muteStatus;

    public GroupMemberInfo() {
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

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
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
     * Stores the code unchecked. There is no int getter, so every read goes through
     * getMemberMuteStatus.
     */
    public void setMuteStatus(int muteStatus) {
        this.muteStatus = muteStatus;
    }

    /**
     * Converts on every call through GroupTask.GroupMemberMuteStatus.valueOf.
     */
    public GroupTask.GroupMemberMuteStatus getMemberMuteStatus() {
        return GroupTask.GroupMemberMuteStatus.valueOf(muteStatus);
    }
}
