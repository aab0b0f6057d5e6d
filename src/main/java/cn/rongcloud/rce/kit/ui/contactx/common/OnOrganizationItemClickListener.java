package cn.rongcloud.rce.kit.ui.contactx.common;

/**
 * Click on a department row.
 */
public interface OnOrganizationItemClickListener {

    void onDepartItemClick(String departId, String departName);

}
