package cn.rongcloud.rce.kit.ui.contactx.common;

/**
 * Click on a company category header; expand is the state the row moves to.
 */
public interface OnCompanyCategoryItemClickListener {

    void onCompanyCategoryItemClick(String companyId, boolean expand);

}
