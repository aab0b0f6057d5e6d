/*
 * Carries one app search hit (name, target id, portrait and home page URL) together with the span
 * of the name that matched the query.
 */
package cn.rongcloud.rce.lib.model;

public class SearchAppInfo {
    private String name;
    private String targetId;
    private String portraitUrl;
    private String homePageUrl;
    //匹配名称的起始结束index
    private int nameMatchStart = -1;
    /**
     * Both bounds start at -1, meaning no match range has been recorded; the setters check neither
     * that start is below end nor that either lies within name.
     */
    private int nameMatchEnd = -1;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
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

    public String getHomePageUrl() {
        return homePageUrl;
    }

    public void setHomePageUrl(String homePageUrl) {
        this.homePageUrl = homePageUrl;
    }
}
