package cn.rongcloud.rce.kit.ui.contactx.organization;

/**
 * One level of the organization breadcrumb; two nodes are the same level when their ids are
 * equal.
 */
public class OrganizationPathNode {

    private final String id;
    private final String name;

    public OrganizationPathNode(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OrganizationPathNode)) {
            return false;
        }
        String otherId = ((OrganizationPathNode) o).id;
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
