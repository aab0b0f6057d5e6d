package cn.rongcloud.rce.kit.ui.contactx.common;

/**
 * Click on a staff row.
 */
public interface OnStaffItemClickListener {

    void onStaffItemClick(String staffId);

}
