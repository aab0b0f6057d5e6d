package cn.rongcloud.rce.kit.ui.contactx.portal;

/**
 * Value of a department or category row of the contact portal.
 */
public class ContactDepartItemInfo {

    private String id;
    private String displayName;

    public ContactDepartItemInfo(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }
}
