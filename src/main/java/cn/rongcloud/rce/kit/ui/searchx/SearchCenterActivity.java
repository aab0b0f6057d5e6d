package cn.rongcloud.rce.kit.ui.searchx;

import android.support.v4.app.Fragment;

/**
 * 全局搜索
 * Opens straight into the search page of all modules; leaving it closes the screen.
 */
public class SearchCenterActivity extends SimpleSearchActivity {

    @SuppressWarnings("unchecked")
    @Override
    protected <T extends Fragment & SearchSupportFragment> T onResolveSearchFragment() {
        return (T) new SearchCenterFragment();
    }
}
