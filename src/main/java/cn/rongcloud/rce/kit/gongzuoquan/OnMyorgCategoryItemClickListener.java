/*
 * Receives category-row taps with the requested expanded state and, in the common variant, the
 * title.
 */
package cn.rongcloud.rce.kit.gongzuoquan;

public interface OnMyorgCategoryItemClickListener {

    void onMyorgCategoryItemClick(boolean isExpand);

    void onMyorgCategoryCommonItemClick(boolean isExpand , String title);
}
