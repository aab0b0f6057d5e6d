package cn.rongcloud.rce.kit.ui.searchx;

import android.support.v4.app.Fragment;

import java.util.List;

/**
 * Base of the result pages: holds the keyword shown in the search bar and the back stack the
 * modules push their pages on. It listens to the search while it is the top page; the calls it
 * does not need are empty here.
 */
public abstract class SearchResultSupportFragment extends Fragment implements SearchListener {

    protected String keyword;
    protected BackStackManager backStackManager;

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setBackStackManager(BackStackManager backStackManager) {
        this.backStackManager = backStackManager;
    }

    @Override
    public void onSearchStart(String keyword) {
    }

    @Override
    public void onModuleSearchComplete(SearchableModule module, String keyword, List<?> searchResults) {
    }

    @Override
    public void onModuleSearchResultUpdate(SearchableModule module) {
    }

    @Override
    public void onModuleSearchResultRemoved(SearchableModule module, Object resultItems) {
    }

    @Override
    public void onAllModulesSearchComplete(String keyword) {
    }

    @Override
    public void onSearchComplete(String keyword) {
    }

    @Override
    public void onResetSearch() {
    }

    @Override
    public void onStartSubSearch(SearchableModule parentModule, SearchableModule subModule, String keyword) {
    }
}
