/*
 * A callback that asks for a focus category section to expand or collapse, chosen by its id.
 */
package cn.rongcloud.rce.kit.gongzuoquan.mycollect;

public interface OnMyFocusOrgtypeCategoryClickListener {
    void onStarContactCategoryItemClick(String id, boolean isExpand);
}
