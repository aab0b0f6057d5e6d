/*
 * Plain holder for a staff member's id, department path and executive flag, with value equality
 * and hashing over id and departPath only.
 */
package cn.rongcloud.rce.lib.model;

/**
 * 员工在组织中的一个位置（部门路径）。按 id 与路径判等。
 */
public class OrganizationStaffMemberPath {
    private String id;
    private String departPath;
    private boolean executive;

    public OrganizationStaffMemberPath() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDepartPath() {
        return departPath;
    }

    public void setDepartPath(String departPath) {
        this.departPath = departPath;
    }

    public boolean isExecutive() {
        return executive;
    }

    public void setExecutive(boolean executive) {
        this.executive = executive;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OrganizationStaffMemberPath)) {
            return false;
        }
        // executive is left out of the comparison, so two entries that differ only in that flag
        // are equal, and a HashSet keeps just the first one added.
        OrganizationStaffMemberPath other = (OrganizationStaffMemberPath) o;
        return (id == null ? other.id == null : id.equals(other.id))
                && (departPath == null ? other.departPath == null : departPath.equals(other.departPath));
    }

    @Override
    public int hashCode() {
        // Consistent with equals: a null field hashes as 0, so an entry with both fields null
        // hashes to 0. Changing id or departPath after the object is put into a hash collection
        // makes that entry unfindable.
        return (id == null ? 0 : id.hashCode()) * 31 + (departPath == null ? 0 : departPath.hashCode());
    }
}
