package cn.rongcloud.rce.kit.ui.contactx.portal;

/**
 * Long press on a star contact row, carrying the contact's user id.
 */
public interface OnStarContactItemLongClickListener {

    void onStarContactLongClick(String id);

}
