/*
 * Gson-mapped wrapper around one list of OrganizationPathInfo nodes; the list is stored and
 * returned as given, and stays null when the JSON has no "path" key.
 */
package cn.rongcloud.rce.lib.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 员工的主要组织：从公司到所在部门的路径。
 */
public class MainOrg {
    @SerializedName("path")
    private List<OrganizationPathInfo> path;

    public MainOrg() {
    }

    public List<OrganizationPathInfo> getPath() {
        return path;
    }

    public void setPath(List<OrganizationPathInfo> path) {
        this.path = path;
    }
}
