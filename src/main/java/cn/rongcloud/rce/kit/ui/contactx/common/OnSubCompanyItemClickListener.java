package cn.rongcloud.rce.kit.ui.contactx.common;

/**
 * Click on a sub-company row.
 */
public interface OnSubCompanyItemClickListener {

    void onSubCompanyItemClick(String companyId, String companyName);

}
