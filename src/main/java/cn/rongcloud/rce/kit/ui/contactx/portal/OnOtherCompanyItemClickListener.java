package cn.rongcloud.rce.kit.ui.contactx.portal;

/**
 * Click on the "other companies" entry.
 */
public interface OnOtherCompanyItemClickListener {

    void onOtherCompanyItemClick();

}
