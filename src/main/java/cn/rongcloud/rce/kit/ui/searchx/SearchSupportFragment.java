package cn.rongcloud.rce.kit.ui.searchx;

/**
 * A page the host's search bar drives.
 */
public interface SearchSupportFragment {

    void search(String keyword);

    void resetSearch();

    String searchHint();
}
