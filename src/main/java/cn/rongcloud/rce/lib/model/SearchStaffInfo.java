/*
 * Unannotated search result filled through setters, holding a staff member's display fields plus
 * three start/end pairs marking matches in name, alias and position. Every pair starts at -1,
 * meaning not set. The pairs are independent of each other and of the strings they point into, and
 * nothing here checks their range.
 */
package cn.rongcloud.rce.lib.model;

/**
 * 员工搜索结果，带名称、备注、职务的匹配位置。
 */
public class SearchStaffInfo {
    private String id;
    private String name;
    private String alias;
    private String portraitUrl;
    /**
     * duty and position are separate strings, and only position has a match range.
     */
    private String duty;
    private String position;
    private String departName;
    /**
     * Kept as a String, so leading zeros and a '+' prefix survive.
     */
    private String phoneNumber;
    /**
     * Defaults to false when setExecutive is never called.
     */
    private boolean executive;
    /**
     * A plain int that defaults to 0; it is not derived from any other field.
     */
    private int count;
    /**
     * Both ends start at -1. A caller must check both before slicing name, because nothing keeps
     * start <= end or ties the values to name's length.
     */
    private int nameMatchStart = -1;
    private int nameMatchEnd = -1;
    /**
     * The alias pair is independent of the name pair, so it can be set while alias itself is null;
     * check for null before using it.
     */
    private int aliasMatchStart = -1;
    private int aliasMatchEnd = -1;
    /**
     * This pair indexes into position, not duty.
     */
    private int positionMatchStart = -1;
    private int positionMatchEnd = -1;

    /**
     * Leaves every string null, the flag false, count 0 and all six match fields -1.
     */
    public SearchStaffInfo() {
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

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
    }

    public String getDuty() {
        return duty;
    }

    public void setDuty(String duty) {
        this.duty = duty;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getDepartName() {
        return departName;
    }

    public void setDepartName(String departName) {
        this.departName = departName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public boolean isExecutive() {
        return executive;
    }

    public void setExecutive(boolean executive) {
        this.executive = executive;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getNameMatchStart() {
        return nameMatchStart;
    }

    public void setNameMatchStart(int nameMatchStart) {
        this.nameMatchStart = nameMatchStart;
    }

    public int getNameMatchEnd() {
        return nameMatchEnd;
    }

    public void setNameMatchEnd(int nameMatchEnd) {
        this.nameMatchEnd = nameMatchEnd;
    }

    public int getAliasMatchStart() {
        return aliasMatchStart;
    }

    public void setAliasMatchStart(int aliasMatchStart) {
        this.aliasMatchStart = aliasMatchStart;
    }

    public int getAliasMatchEnd() {
        return aliasMatchEnd;
    }

    public void setAliasMatchEnd(int aliasMatchEnd) {
        this.aliasMatchEnd = aliasMatchEnd;
    }

    public int getPositionMatchStart() {
        return positionMatchStart;
    }

    public void setPositionMatchStart(int positionMatchStart) {
        this.positionMatchStart = positionMatchStart;
    }

    public int getPositionMatchEnd() {
        return positionMatchEnd;
    }

    public void setPositionMatchEnd(int positionMatchEnd) {
        this.positionMatchEnd = positionMatchEnd;
    }
}
