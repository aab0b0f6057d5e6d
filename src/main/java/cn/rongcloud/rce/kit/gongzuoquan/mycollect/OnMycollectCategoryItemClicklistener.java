/*
 * A callback that receives the title of a clicked collection category row.
 */
package cn.rongcloud.rce.kit.gongzuoquan.mycollect;

public interface OnMycollectCategoryItemClicklistener {
    void onMycollectCategoryItemClick(String title);
}
