/*
 * Gson-mapped record of one member's entry in a department, made only of strings with plain
 * getters and setters. Annotations bind each field to its JSON key, and any key missing from the
 * response leaves its field null.
 */
package cn.rongcloud.rce.lib.model;

import com.google.gson.annotations.SerializedName;

/**
 * 部门成员在该部门中的信息（GET /departments/{id}/members/{userId}）。
 */
public class DepartmentMemberDetailInfo {
    /**
     * The member's id, kept separate from departId, which names the department.
     */
    @SerializedName("id")
    private String id;
    @SerializedName("depart_id")
    private String departId;
    @SerializedName("name")
    private String name;
    @SerializedName("duty_name")
    private String dutyName;
    /**
     * Stored as given; this class does not parse or split the path.
     */
    @SerializedName("path")
    private String path;

    /**
     * No-argument constructor that Gson can use when building instances.
     */
    public DepartmentMemberDetailInfo() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDepartId() {
        return departId;
    }

    public void setDepartId(String departId) {
        this.departId = departId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDutyName() {
        return dutyName;
    }

    public void setDutyName(String dutyName) {
        this.dutyName = dutyName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
