/*
 * Carries one group search hit: group identity, portrait, member count and type, the members that
 * matched, and match spans for the group name and for the first matching member's name and alias.
 * Every span field starts at -1 until a setter records a match. equals and hashCode use only id,
 * so two results for the same group are equal whatever their match data. Sets or maps built from
 * these results therefore keep one entry per group.
 */
package cn.rongcloud.rce.lib.model;

import java.util.List;

public class SearchGroupInfo {
    private String id;
    private String groupName;
    private String groupPortraitUrl;
    private int memberCnt;
    private int type;   //联系人分组为1，讨论组为2
    /**
     * Null until set, and the firstMatchMember fields below are stored separately rather than read
     * from this list.
     */
    private List<SearchStaffInfo> matchMemberList;
    /**
     * A value of -1 in either bound means no group-name match range has been recorded.
     */
    private int groupNameMatchStart = -1;
    private int groupNameMatchEnd = -1;
    /**
     * The name and the alias of the first matching member each have their own pair of bounds, so
     * one pair can be set while the other stays at -1.
     */
    private String firstMatchMemberName;
    private String firstMatchMemberAlias;
    private int firstMatchMemberNameMatchStart = -1;
    private int firstMatchMemberNameMatchEnd = -1;
    private int firstMatchMemberAliasMatchStart = -1;
    private int firstMatchMemberAliasMatchEnd = -1;

    public List<SearchStaffInfo> getMatchMemberList() {
        return matchMemberList;
    }

    public void setMatchMemberList(List<SearchStaffInfo> matchMemberList) {
        this.matchMemberList = matchMemberList;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }


    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public int getGroupNameMatchStart() {
        return groupNameMatchStart;
    }

    public void setGroupNameMatchStart(int groupNameMatchStart) {
        this.groupNameMatchStart = groupNameMatchStart;
    }

    public int getGroupNameMatchEnd() {
        return groupNameMatchEnd;
    }

    public void setGroupNameMatchEnd(int groupNameMatchEnd) {
        this.groupNameMatchEnd = groupNameMatchEnd;
    }

    public String getFirstMatchMemberName() {
        return firstMatchMemberName;
    }

    public void setFirstMatchMemberName(String firstMatchMemberName) {
        this.firstMatchMemberName = firstMatchMemberName;
    }

    public int getFirstMatchMemberNameMatchStart() {
        return firstMatchMemberNameMatchStart;
    }

    public void setFirstMatchMemberNameMatchStart(int firstMatchMemberNameMatchStart) {
        this.firstMatchMemberNameMatchStart = firstMatchMemberNameMatchStart;
    }

    public int getFirstMatchMemberNameMatchEnd() {
        return firstMatchMemberNameMatchEnd;
    }

    public void setFirstMatchMemberNameMatchEnd(int firstMatchMemberNameMatchEnd) {
        this.firstMatchMemberNameMatchEnd = firstMatchMemberNameMatchEnd;
    }

    public String getFirstMatchMemberAlias() {
        return firstMatchMemberAlias;
    }

    public void setFirstMatchMemberAlias(String firstMatchMemberAlias) {
        this.firstMatchMemberAlias = firstMatchMemberAlias;
    }

    public int getFirstMatchMemberAliasMatchStart() {
        return firstMatchMemberAliasMatchStart;
    }

    public void setFirstMatchMemberAliasMatchStart(int firstMatchMemberAliasMatchStart) {
        this.firstMatchMemberAliasMatchStart = firstMatchMemberAliasMatchStart;
    }

    public int getFirstMatchMemberAliasMatchEnd() {
        return firstMatchMemberAliasMatchEnd;
    }

    public void setFirstMatchMemberAliasMatchEnd(int firstMatchMemberAliasMatchEnd) {
        this.firstMatchMemberAliasMatchEnd = firstMatchMemberAliasMatchEnd;
    }

    public String getGroupPortraitUrl() {
        return groupPortraitUrl;
    }

    public void setGroupPortraitUrl(String groupPortraitUrl) {
        this.groupPortraitUrl = groupPortraitUrl;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getMemberCnt() {
        return memberCnt;
    }

    public void setMemberCnt(int memberCnt) {
        this.memberCnt = memberCnt;
    }

    @Override
    public boolean equals(Object o) {
        // Compares by id alone, so this object's id must be non-null before equals or hashCode
        // runs, because both call methods on it.
        if (this == o) return true;
        // The exact getClass comparison means an instance of a subclass never equals an instance
        // of this class.
        if (o == null || getClass() != o.getClass()) return false;

        SearchGroupInfo that = (SearchGroupInfo) o;

        return id.equals(that.id);
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, so equal objects always produce equal
        // hash codes.
        return id.hashCode();
    }
}
