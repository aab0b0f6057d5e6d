package cn.rongcloud.rce.kit.gongzuoquan;

/**
 * One staff entry of the work-circle staff search; the search modules copy it into a
 * SearchStaffInfo.
 */
public class GZQsearchStaffInfo {

    private String id;
    private String name;
    private String alias;
    private String mobile;
    private String duty_name;
    private String parent_id;
    private String portrait_url;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public String getMobile() {
        return mobile;
    }

    public String getDuty_name() {
        return duty_name;
    }

    public String getParent_id() {
        return parent_id;
    }

    public String getPortrait_url() {
        return portrait_url;
    }
}
