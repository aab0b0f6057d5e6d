/*
 * Collects the staff matched under one position name, along with the matched span of the position
 * text. addSearchStaffInfos appends to two parallel lists, the staff objects and their ids, so
 * index i in one list lines up with index i in the other.
 */
package cn.rongcloud.rce.lib.model;

import java.util.ArrayList;

/**
 * 用于精确搜索 职位的返回
 */
public class SearchPositionInfo {
    private int count;
    private String position;
    private int positionMatchStart = -1;
    private int positionMatchEnd = -1;
    /**
     * Set independently through setStaffCount, so it need not equal the number of staff added.
     */
    private int staffCount;

    /**
     * The getters return these same lists, so adding to either one directly skips the paired
     * update and breaks the index alignment.
     */
    ArrayList<SearchStaffInfo> searchStaffInfos = new ArrayList<>();
    ArrayList<String> searchStaffIds = new ArrayList<>();

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public int getPositionMatchStart() {
        return positionMatchStart;
    }

    public void setPositionMatchStart(int positionMatchStart) {
        this.positionMatchStart = positionMatchStart;
    }

    /**
     * Computed from the size of searchStaffInfos rather than the count field; after three calls to
     * addSearchStaffInfos it returns 3.
     */
    public int getCount() {
        return searchStaffInfos.size();
    }

    public int getPositionMatchEnd() {
        return positionMatchEnd;
    }

    public void setPositionMatchEnd(int positionMatchEnd) {
        this.positionMatchEnd = positionMatchEnd;
    }

    public void addSearchStaffInfos(SearchStaffInfo searchStaffInfo) {
        this.searchStaffInfos.add(searchStaffInfo);
        // The id is appended right after its object, which keeps both lists the same length.
        this.searchStaffIds.add(searchStaffInfo.getId());
    }

    public ArrayList<SearchStaffInfo> getSearchStaffInfos() {
        return searchStaffInfos;
    }

    public ArrayList<String> getSearchStaffIds() {
        return searchStaffIds;
    }

    public int getStaffCount() {
        return staffCount;
    }

    public void setStaffCount(int staffCount) {
        this.staffCount = staffCount;
    }
}
