/*
 * Immutable holder pairing a platform name with a LOGIN_STATUS value and an update time. The
 * nested enum's fromString turns a raw string into a constant by an exact, case-sensitive name
 * match.
 */
package cn.rongcloud.rce.lib.model;

/**
 * 某平台的登录状态（平台名、状态、更新时间）。
 */
public class LoginStatus {
    private String platform;
    private LOGIN_STATUS status;
    private long updateDt;

    public String getPlatform() {
        return platform;
    }

    public LOGIN_STATUS getStatus() {
        return status;
    }

    public long getUpdateDt() {
        return updateDt;
    }

    /**
     * No argument is checked, so platform and status may be null. None of the three fields can
     * change afterwards, because the class has no setters.
     */
    public LoginStatus(String platform, LOGIN_STATUS status, long updateDt) {
        this.platform = platform;
        this.status = status;
        this.updateDt = updateDt;
    }

    /**
     * 登录状态，名称即服务器上的取值。
     */
    public enum LOGIN_STATUS {
        online,
        offline,
        left,
        busy;

        /**
         * @return 对应的状态，不认识的值返回 null
         */
        public static LOGIN_STATUS fromString(String value) {
            // The comparison is name().equals(value), so "Online" or a null value matches nothing
            // and falls through to null; callers must handle that.
            for (LOGIN_STATUS status : values()) {
                if (status.name().equals(value)) {
                    return status;
                }
            }
            return null;
        }
    }
}
