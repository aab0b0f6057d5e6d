package cn.rongcloud.rce.kit.ui.searchx;

/**
 * Click on a search result row; itemValue is the row's model.
 */
public interface OnSearchResultItemClickListener {

    void onResultItemClick(Object itemValue);

}
