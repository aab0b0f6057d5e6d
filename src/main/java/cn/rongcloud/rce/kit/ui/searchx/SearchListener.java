package cn.rongcloud.rce.kit.ui.searchx;

import java.util.List;

/**
 * Told what the search is doing; BaseSearchCenterFragment listens to SearchManager and forwards
 * each call to the result page on top.
 */
public interface SearchListener {

    void onSearchStart(String keyword);

    void onModuleSearchComplete(SearchableModule module, String keyword, List<?> searchResults);

    void onModuleSearchResultUpdate(SearchableModule module);

    void onModuleSearchResultRemoved(SearchableModule module, Object resultItems);

    void onAllModulesSearchComplete(String keyword);

    void onSearchComplete(String keyword);

    void onResetSearch();

    void onStartSubSearch(SearchableModule parentModule, SearchableModule subModule, String keyword);
}
