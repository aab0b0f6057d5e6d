/*
 * Gson maps id, name, portrait_url and user_type from JSON, while matchStart and matchEnd start at
 * -1 and are filled by setters. userType is stored as a raw int, with overloaded setters and a
 * getter that converts it to UserType.
 */
package cn.rongcloud.rce.lib.model;

import com.google.gson.annotations.SerializedName;

/**
 * 用户基本信息（机器人等，t_robot；GET /user/{id}）。
 */
public class UserBasicInfo {
    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("portrait_url")
    private String portraitUrl;
    /**
     * Keeping the raw int means an unknown code survives a round trip through the int setter, even
     * though getUserType reports it as STAFF.
     */
    @SerializedName("user_type")
    private int userType;
    private int matchStart = -1;
    private int matchEnd = -1;

    public UserBasicInfo() {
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
     * This overload stores any int unchecked; the UserType overload below converts from the enum.
     */
    public void setUserType(int userType) {
        this.userType = userType;
    }

    public int getMatchStart() {
        return matchStart;
    }

    public void setMatchStart(int matchStart) {
        this.matchStart = matchStart;
    }

    public int getMatchEnd() {
        return matchEnd;
    }

    public void setMatchEnd(int matchEnd) {
        this.matchEnd = matchEnd;
    }

    public UserType getUserType() {
        // Calls UserType's own static valueOf(int), not Enum.valueOf(String): 2 gives ROBOT, and 9
        // has no constant and gives STAFF.
        return UserType.valueOf(userType);
    }

    public void setUserType(UserType type) {
        // A null argument is stored as 0, which reads back as STAFF.
        this.userType = type == null ? 0 : type.getValue();
    }
}
