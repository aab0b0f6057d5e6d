/*
 * Unannotated search result filled through setters. The two match fields start at -1, so -1 marks
 * a range that was never set. Nothing keeps the fields consistent with each other.
 */
package cn.rongcloud.rce.lib.model;

import java.util.List;

/**
 * 组织（部门、公司）搜索结果。
 */
public class SearchOrganizationInfo {
    private String id;
    private String name;
    /**
     * Stored exactly as given; no conversion from name happens here.
     */
    private String namePinYinFull;
    /**
     * Nothing checks that start <= end or that either lies within name's length, so consumers must
     * bounds-check before using them to slice or highlight name.
     */
    private int nameMatchStart = -1;
    private int nameMatchEnd = -1;
    /**
     * organizationType stays null unless set; there is no STAFF fallback as in
     * OrganizationPathInfo.getType.
     */
    private OrganizationType organizationType;
    private String portraitUrl;
    /**
     * count and excutiveCount default to 0 and are not computed here; the accessors keep the
     * excutive spelling.
     */
    private int count;
    private int excutiveCount;
    /**
     * Kept by reference, so getPath returns the same list that was set.
     */
    private List<OrganizationPathInfo> path;

    /**
     * Leaves the strings null, the counts 0 and all match positions -1.
     */
    public SearchOrganizationInfo() {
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

    public String getNamePinYinFull() {
        return namePinYinFull;
    }

    public void setNamePinYinFull(String namePinYinFull) {
        this.namePinYinFull = namePinYinFull;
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

    public OrganizationType getOrganizationType() {
        return organizationType;
    }

    public void setOrganizationType(OrganizationType organizationType) {
        this.organizationType = organizationType;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getExcutiveCount() {
        return excutiveCount;
    }

    public void setExcutiveCount(int excutiveCount) {
        this.excutiveCount = excutiveCount;
    }

    public List<OrganizationPathInfo> getPath() {
        return path;
    }

    public void setPath(List<OrganizationPathInfo> path) {
        this.path = path;
    }
}
