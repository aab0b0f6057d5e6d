package cn.rongcloud.rce.kit.ui.searchx;

/**
 * Click on the "show more" row under a module's results in the summary.
 */
public interface OnShowMoreItemClickListener {

    void onShowMoreItemClick(SearchableModule searchableModule);

}
