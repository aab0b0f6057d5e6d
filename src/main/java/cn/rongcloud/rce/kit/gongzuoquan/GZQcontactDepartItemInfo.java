/*
 * Department list entry that adds a member count and an extra3 type code, both strings, to the
 * base id and display name.
 */
package cn.rongcloud.rce.kit.gongzuoquan;

import cn.rongcloud.rce.kit.ui.contactx.portal.ContactDepartItemInfo;

public class GZQcontactDepartItemInfo extends ContactDepartItemInfo {

    public String getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(String memberCount) {
        this.memberCount = memberCount;
    }

    /**
     * The organization row shows this count followed by 人.
     */
    private String memberCount;
    public String getExtra3() {
        return extra3;
    }

    public void setExtra3(String extra3) {
        this.extra3 = extra3;
    }

    /**
     * The organization row trims this code and maps 0, 1 or 2 to an icon.
     */
    private String extra3 ;

    public GZQcontactDepartItemInfo(String id, String display,String memberCount,String extra3) {
        super(id, display);
        this.memberCount = memberCount;
        this.extra3 = extra3;
    }
}
