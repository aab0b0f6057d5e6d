/*
 * Gson-mapped record of one service's profile, with plain get/set accessors. Two flags default to
 * true through field initializers. That default holds only because the no-arg constructor lets
 * Gson run those initializers.
 */
package cn.rongcloud.rce.lib.model;

import com.google.gson.annotations.SerializedName;

/**
 * 公众号（应用号）信息（t_public_service）。
 */
public class PublicServiceInfo {
    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("portrait_url")
    private String portraitUrl;
    @SerializedName("description")
    private String description;
    /**
     * state and type are raw ints with no enum mapping here.
     */
    @SerializedName("state")
    private int state;
    @SerializedName("type")
    private int type;
    @SerializedName("home_page_url")
    private String homePageUrl;
    /**
     * createDt and updateDt read 0 when the keys are absent.
     */
    @SerializedName("create_dt")
    private long createDt;
    @SerializedName("update_dt")
    private long updateDt;
    /**
     * menu is kept as a raw string, and nothing in this class parses it.
     */
    @SerializedName("menu")
    private String menu;
    /**
     * Because this starts true, a JSON reply without "menu_enable" leaves the menu enabled; only
     * an explicit false turns it off. inputEnable below follows the same rule.
     */
    @SerializedName("menu_enable")
    private boolean menuEnable = true;
    @SerializedName("input_enable")
    private boolean inputEnable = true;

    /**
     * Keep this constructor. Without a no-arg constructor, Gson allocates the object without
     * running field initializers, and menuEnable and inputEnable would then default to false.
     */
    public PublicServiceInfo() {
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getHomePageUrl() {
        return homePageUrl;
    }

    public void setHomePageUrl(String homePageUrl) {
        this.homePageUrl = homePageUrl;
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

    public String getMenu() {
        return menu;
    }

    public void setMenu(String menu) {
        this.menu = menu;
    }

    public boolean isMenuEnable() {
        return menuEnable;
    }

    public void setMenuEnable(boolean menuEnable) {
        this.menuEnable = menuEnable;
    }

    public boolean isInputEnable() {
        return inputEnable;
    }

    public void setInputEnable(boolean inputEnable) {
        this.inputEnable = inputEnable;
    }
}
