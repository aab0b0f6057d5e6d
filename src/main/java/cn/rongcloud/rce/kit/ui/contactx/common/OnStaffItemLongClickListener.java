package cn.rongcloud.rce.kit.ui.contactx.common;

/**
 * Long press on a staff row.
 */
public interface OnStaffItemLongClickListener {

    void onStaffItemLongClick(String staffId);

}
