package cn.rongcloud.rce.kit.ui.searchx;

/**
 * A host whose action bar switches between a title and the search bar.
 */
public interface SearchSupportActivity {

    void updateActionBar(boolean searching, String keyword, String searchHint, String title);
}
