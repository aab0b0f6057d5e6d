/*
 * Gson-mapped login response: token, staff record, user type, password-security and mobile-access
 * flags, per-platform login statuses, several external ids, and retry data. Almost all of it is
 * read-only from outside, since setUserType is the only setter, and the user type is exposed as a
 * UserType converted from the stored int.
 */
package cn.rongcloud.rce.lib.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 登录应答（POST /user/login 的 result）。失败时也带 retry_count 与 unlock_expired_time（毫秒）。
 */
public class LoginInfo {
    @SerializedName("token")
    private String token;
    /**
     * A nested StaffInfo parsed from the "staff" key. It is null when that key is absent, which
     * toString guards against.
     */
    @SerializedName("staff")
    private StaffInfo staffInfo;
    @SerializedName("user_type")
    private int userType;
    /**
     * A raw int with a plain getter; no conversion is done here.
     */
    @SerializedName("pwd_security")
    private int pwdSecurity;
    @SerializedName("mobile_access")
    private boolean mobileAccess;
    /**
     * Null when the key is absent; LoginStatusEvent carries a list of this same element type.
     */
    @SerializedName("login_status")
    private List<LoginStatusEntity> loginStatus;
    @SerializedName("iscm")
    private String iscm;
    @SerializedName("zkx_token")
    private String zkxToken;
    @SerializedName("zkx_emp_id")
    private String zkxEmpId;
    @SerializedName("zkx_org_id")
    private String zkxOrgId;
    @SerializedName("mappingid")
    private String mappingid;
    @SerializedName("new_mappinid")
    private String newMappinid;
    @SerializedName("two_new_mappinid")
    private String twoNewMappinid;
    /**
     * Both retry fields are longs that default to 0 when a response omits them.
     */
    @SerializedName("retry_count")
    private long retryCount;
    @SerializedName("unlock_expired_time")
    private long unlockExpiredTime;

    public LoginInfo() {
    }

    public String getToken() {
        return token;
    }

    public StaffInfo getStaffInfo() {
        return staffInfo;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public int getPwdSecurity() {
        return pwdSecurity;
    }

    public boolean getMobileAccess() {
        return mobileAccess;
    }

    public List<LoginStatusEntity> getLoginStatus() {
        return loginStatus;
    }

    public String getIscm() {
        return iscm;
    }

    public String getZkxToken() {
        return zkxToken;
    }

    public String getZkxEmpId() {
        return zkxEmpId;
    }

    public String getZkxOrgId() {
        return zkxOrgId;
    }

    public String getMappingid() {
        return mappingid;
    }

    public String getNewMappinid() {
        return newMappinid;
    }

    public String getTwoNewMappinid() {
        return twoNewMappinid;
    }

    public long getRetryCount() {
        return retryCount;
    }

    public long getUnlockExpiredTime() {
        return unlockExpiredTime;
    }

    /**
     * Converts the stored int with UserType.valueOf on every call; setUserType writes the same
     * field.
     */
    public UserType getUserType() {
        return UserType.valueOf(userType);
    }

    @Override
    public String toString() {
        // Prints only the user id, the user type code, pwdSecurity and retryCount, so the token,
        // the zkx fields and the mapping ids never appear. When staffInfo is null, the id prints
        // as "null".
        return "LoginInfo{userId=" + (staffInfo == null ? null : staffInfo.getUserId())
                + ", userType=" + userType + ", pwdSecurity=" + pwdSecurity
                + ", retryCount=" + retryCount + "}";
    }

    /**
     * 某平台的登录状态，例如 title 为 "Login_Status_Mobile"、value 为 "online"。
     */
    public static class LoginStatusEntity {
        private int type;
        private String targetId;
        private String title;
        private String value;
        private long updateDt;

        public LoginStatusEntity() {
        }

        public LoginStatusEntity(int type, String targetId, String title, String value, long updateDt) {
            this.type = type;
            this.targetId = targetId;
            this.title = title;
            this.value = value;
            this.updateDt = updateDt;
        }

        public int getType() {
            return type;
        }

        public String getTargetId() {
            return targetId;
        }

        public String getTitle() {
            return title;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public long getUpdateDt() {
            return updateDt;
        }

        public void setUpdateDt(long updateDt) {
            this.updateDt = updateDt;
        }

        @Override
        public String toString() {
            // Formats as title=value@updateDt: title "Login_Status_Mobile", value "online" and
            // updateDt 1500 give "Login_Status_Mobile=online@1500". Null parts print as "null".
            return title + "=" + value + "@" + updateDt;
        }
    }
}
