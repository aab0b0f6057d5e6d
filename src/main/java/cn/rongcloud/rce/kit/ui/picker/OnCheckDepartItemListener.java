package cn.rongcloud.rce.kit.ui.picker;

/**
 * Check box of a department row toggled.
 */
public interface OnCheckDepartItemListener {

    void onCheckDepart(String departId, boolean checked, int position);

}
