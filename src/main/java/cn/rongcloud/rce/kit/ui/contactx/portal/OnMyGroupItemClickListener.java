package cn.rongcloud.rce.kit.ui.contactx.portal;

/**
 * Click on the "my groups" entry.
 */
public interface OnMyGroupItemClickListener {

    void onMyGroupItemClick();

}
