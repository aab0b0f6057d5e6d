package cn.rongcloud.rce.kit.ui.picker;

/**
 * Check box of a sub-company row toggled.
 */
public interface OnCheckSubCompanyItemListener {

    void onCheckSubCompany(String subCompanyId, boolean checked, int position);

}
