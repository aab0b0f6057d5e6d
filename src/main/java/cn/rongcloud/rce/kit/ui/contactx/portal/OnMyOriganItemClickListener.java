/*
 * Callback for an organization item click, carrying the organization id.
 */
package cn.rongcloud.rce.kit.ui.contactx.portal;

public interface OnMyOriganItemClickListener {

    void onMyOriganItemClick(String organizationId);

}
