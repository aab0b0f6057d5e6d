/*
 * Gson model for one page of a group's member list: the group id, total_count, count, offset and
 * limit, and the members as GroupMemberItem entries under data. The counters are boxed Integers,
 * so a missing key leaves them null rather than 0, and unboxing them then throws
 * NullPointerException. data starts as an empty list that remains when the key is absent.
 */
package cn.rongcloud.rce.lib.model.internal;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class InternalGroupListInfo {

    @SerializedName("total_count")
    private Integer totalCnt;

    @SerializedName("count")
    private Integer currentCnt;

    @SerializedName("id")
    private String gid;

    @SerializedName("offset")
    private Integer offset;

    @SerializedName("limit")
    private Integer limit;

    @SerializedName("data")
    private List<GroupMemberItem> data = new ArrayList<>();

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public Integer getTotalCnt() {
        return totalCnt;
    }

    public void setTotalCnt(Integer totalCnt) {
        this.totalCnt = totalCnt;
    }

    public Integer getCurrentCnt() {
        return currentCnt;
    }

    public void setCurrentCnt(Integer currentCnt) {
        this.currentCnt = currentCnt;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public List<GroupMemberItem> getData() {
        return data;
    }

    public void setData(List<GroupMemberItem> data) {
        this.data = data;
    }

    /**
     * Member entry whose public fields Gson fills directly. createDt, updateDt and muteStatus
     * default to 0 when absent, and gorder, being boxed, defaults to null.
     */
    public static class GroupMemberItem {

        @SerializedName("id")
        public String mid;

        @SerializedName("name")
        public String name;

        @SerializedName("portrait_url")
        public String portraitUrl;

        @SerializedName("alias")
        public String alias;

        @SerializedName("create_dt")
        public long createDt;

        /**
         * Reads the key spelled udpate_dt exactly; a response that spells the key differently
         * leaves updateDt at 0.
         */
        @SerializedName("udpate_dt")
        public long updateDt;

        @SerializedName("gorder")
        public Integer gorder;

        /**
         * The member's mute state in the group (GroupTask.GroupMemberMuteStatus value), 0 when
         * absent.
         */
        @SerializedName("mute_status")
        public int muteStatus;

    }
}
