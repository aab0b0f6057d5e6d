package cn.rongcloud.rce.kit.ui.contactx.portal;

/**
 * Click on the "my friends" entry.
 */
public interface OnMyFriendItemClickListener {

    void onMyFriendItemClick();

}
