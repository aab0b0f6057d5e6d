package cn.rongcloud.rce.kit.ui.picker;

/**
 * Check box of a staff row toggled.
 */
public interface OnCheckStaffItemListener {

    void onCheckStaff(String staffId, boolean checked, int position);

}
