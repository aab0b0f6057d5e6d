/*
 * Callback for a star contact category click, carrying the requested expand state.
 */
package cn.rongcloud.rce.kit.ui.contactx.portal;

public interface OnStarContactCategoryItemClickListener {

    void onStarContactCategoryItemClick(boolean expand);

}
