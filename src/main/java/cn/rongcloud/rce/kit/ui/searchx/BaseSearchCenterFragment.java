/*
 * Hosts a stack of search pages (portal, history, summary results, per-module results) inside one
 * child container and drives the shared SearchManager obtained from SearchManager.getInstance().
 * search() looks at the top of the stack to decide whether to push a results page, reinsert the
 * module page or only change the keyword, then posts the real search to the handler. The manager
 * reports back through this fragment's SearchListener methods, and each report is reposted and
 * forwarded to searchListener, the most recent top page that implements SearchListener. Changes to
 * the back stack update that forwarding target and redraw the host's action bar. init() must run
 * before any other method because it creates the stack manager and sets up the search manager, and
 * onCreateView() calls it.
 */
package cn.rongcloud.rce.kit.ui.searchx;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.searchx.common.ActionBarTitleProvider;
import cn.rongcloud.rce.kit.ui.searchx.common.OnBackPressedListener;
import cn.rongcloud.rce.kit.ui.searchx.common.OnSearchModuleSelectListener;
import cn.rongcloud.rce.lib.log.RceLog;

import java.util.List;

/**
 * 搜索Fragment
 */
public abstract class BaseSearchCenterFragment
        extends Fragment
        implements SearchListener, SearchHistoryFragment.OnSearchHistoryClickListener,
                   OnShowMoreItemClickListener,
                   OnBackPressedListener, SearchSupportFragment, View.OnTouchListener {
    /** 模块搜索中转Fragment */
    private ModuleSearchResultFragment   moduleSearchResultFragment;
    /** 搜索入口Fragment */
    private SearchPortalFragment        searchPortalFragment;
    /** 搜索汇总结果Fragment */
    private SearchResultSummaryFragment searchResultSummaryFragment;
    /** 搜索记录Fragment */
    private SearchHistoryFragment       searchHistoryFragment;
    /** 搜索Fragment容器id */
    private int             containerViewId;
    /** 回退栈管理 */
    private BackStackManager         rceFragmentManager;
    /** 搜索管理对象 */
    private SearchManager            searchManager;
    /** 搜索响应Fragment */
    private SearchListener           searchListener;
    /** 用户当前所选的搜索模块 */
    private SearchableModule         userCheckedSearchModule;
    /** 当前正在搜索的模块 */
    private SearchableModule         currentSearchableModule;
    /**
     * Bound to the Looper of the thread that constructs the fragment. Searches and forwarded
     * results are all posted through it, so they run in order on that thread after the current
     * call returns.
     */
    private Handler                  handler = new Handler();
    /**
     * Read only once, when init() passes it to the portal, so setting it after the view has been
     * created does not reach the portal.
     */
    private OnSearchModuleSelectListener searchModuleSelectListener;

    private static final String TAG = "BaseSearchCenterFragment";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.rce_searchx_fragment_search_manager, container, false);
        // Runs on every view creation, so a recreated view gets a new BackStackManager and portal
        // and sets up the search again.
        init();
        // Because onTouch() always returns true, touches on the root are consumed and do not fall
        // through to views under this fragment.
        v.setOnTouchListener(this);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Counterpart of setupSearch() in init(), and called each time the view is torn down.
        searchManager.shutdownSearch();
    }

    protected void init() {
        containerViewId = R.id.searchFragmentContainer;
        //获取子fragmentManager
        FragmentManager fragmentManager = this.getChildFragmentManager();
        rceFragmentManager = new BackStackManager(fragmentManager);
        //设置回退栈变动监听
        rceFragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Fragment top = rceFragmentManager.top();
                if (top instanceof SearchListener) {
                    searchListener = (SearchListener)top;
                }
                updateActionBar();
            }
        });
        searchManager = SearchManager.getInstance();
        List<SearchableModule> searchableModules = onResolveSearchableModules();
        searchManager.setupSearch(getActivity(), searchableModules);
        searchManager.setSearchListener(this);
        searchPortalFragment = new SearchPortalFragment();
        // The portal is given the manager's top-priority modules, with 6 passed as the count.
        searchPortalFragment.init(searchManager.getTopPriorityModules(6), this);
        searchPortalFragment.setSearchModuleSelectListener(this.searchModuleSelectListener);
        searchPortalFragment.setOnSearchHistoryClickListener(this);
        // Subclasses may preselect a module. The default of null means a search from the portal
        // covers all modules and opens the summary page.
        this.userCheckedSearchModule = onResolveDefaultSearchModule();
        searchPortalFragment.setDefaultSearchModule(userCheckedSearchModule);
        // The portal sits at the bottom of the stack, and search() and resetSearch() compare
        // against it by identity.
        rceFragmentManager.push(containerViewId, searchPortalFragment, "portal");
    }

    @Override
    public void search(final String keyword) {
        // From the portal, a results page is pushed. From history, the module page is reinserted.
        // On a results page, only its keyword changes. Any other top leaves the stack as it is,
        // but the search below still runs.
        Fragment top = rceFragmentManager.top();
        if (top == searchPortalFragment) {  //搜索入口界面
            // The portal choice becomes the module that is searched; null sends the search to
            // every module.
            currentSearchableModule = userCheckedSearchModule;
            if (currentSearchableModule != null) {  //当用户选择了搜索模块时，打开指定模块的搜索结果页面
                // Created once and then reused; later searches only change its keyword and module.
                if(moduleSearchResultFragment == null){
                    moduleSearchResultFragment = new ModuleSearchResultFragment();
                    moduleSearchResultFragment.setBackStackManager(rceFragmentManager);
                }
                rceFragmentManager.push(containerViewId, moduleSearchResultFragment, "moduleSearchResultFragment");
                moduleSearchResultFragment.setKeyword(keyword);
                moduleSearchResultFragment.setSearchableModule(currentSearchableModule);

            } else { //没有设置，打开汇总结果页
                if(searchResultSummaryFragment == null){
                    searchResultSummaryFragment = SearchResultSummaryFragment.newInstance(0);
                    searchResultSummaryFragment.setOnShowMoreItemClickListener(this);
                    searchResultSummaryFragment.setBackStackManager(rceFragmentManager);
                }
                searchResultSummaryFragment.setKeyword(keyword);
                rceFragmentManager.push(containerViewId, searchResultSummaryFragment, "summarySearchResultFragment");
            }
        } else if (top instanceof SearchHistoryFragment) { //搜索记录界面
            if(moduleSearchResultFragment == null){
                moduleSearchResultFragment = new ModuleSearchResultFragment();
                moduleSearchResultFragment.setBackStackManager(rceFragmentManager);
                if(currentSearchableModule != null){
                    moduleSearchResultFragment.setSearchableModule(currentSearchableModule);
                }
            }
            // Places the single module page by its tag instead of pushing it on top of history. It
            // keeps its earlier module unless it was just created here with
            // currentSearchableModule.
            rceFragmentManager.insertAt("moduleSearchResultFragment", containerViewId, "moduleSearchResultFragment", moduleSearchResultFragment, true);
            moduleSearchResultFragment.setKeyword(keyword);
        } else if (top instanceof SearchResultSupportFragment) { //搜索结果页
            SearchResultSupportFragment searchResultSupportFragment = (SearchResultSupportFragment) top;
            searchResultSupportFragment.setKeyword(keyword);
        }
        // Posted, so it runs after this method returns and reads currentSearchableModule when it
        // runs, not when it was posted.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (currentSearchableModule != null) {
                    RceLog.e("currentSearchableModule", currentSearchableModule.getClass().toString());
                    searchManager.searchByModule(currentSearchableModule, keyword);
                } else {
                    searchManager.search(keyword);
                }
            }
        });
        // Only a module search refreshes the bar here, with the module's hint and its category
        // name as the title. A host that does not implement SearchSupportActivity makes this cast
        // throw ClassCastException.
        if (currentSearchableModule != null) {
            FragmentActivity activity = getActivity();
            ((SearchSupportActivity)activity).updateActionBar(true, keyword, currentSearchableModule.getHint(activity), currentSearchableModule.getCategoryName(activity));
        }
        // This notice is posted after the search runnable, so the top page hears the start after
        // the manager has been called.
        onSearchStart(keyword);
    }

    @Override
    public void resetSearch() {
        Fragment top = rceFragmentManager.top();
        // There is nothing to reset while the portal is shown or the stack is empty.
        if (top == null || top == searchPortalFragment) {
            return;
        }
        // Leaving the summary page pops back to the portal. Any other results page gets the
        // history page pushed over it.
        if (top == searchResultSummaryFragment) {  //从汇总结果页更改搜索模块时，统一退回到搜索入口页面
            rceFragmentManager.pop();
        } else {
            if (searchHistoryFragment == null) {
                searchHistoryFragment = new SearchHistoryFragment();
                searchHistoryFragment.setOnSearchHistoryClickListener(this);
            }
            rceFragmentManager.push(containerViewId, searchHistoryFragment, "history");
        }
        // top was captured before the pop or push, so the page being left is the one told to
        // reset.
        if (top instanceof SearchListener) {
            ((SearchListener)top).onResetSearch();
        }
    }

    /**
     * 某一模块搜索完成
     *
     * @param module 搜索出结果的模块
     * @param searchResults 某一模块的搜索结果, 或是某一模块内的筛选过滤结果
     */
    @Override
    public void onModuleSearchComplete(final SearchableModule module, final String keyword, final List<?> searchResults) {
        if (searchResults != null) {
            RceLog.e("BaseSearchCenterFragment-onModuleSearchComplete", searchResults.size() + "");
        }
        // Delivered to whichever page is the target when the runnable runs, not when the result
        // arrived. The result is dropped if no target has been set yet.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (searchListener != null) {
                    searchListener.onModuleSearchComplete(module, keyword, searchResults);
                }
            }
        });
    }

    @Override
    public void onSearchComplete(final String keyword) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Drops the notice once the host activity is gone or finishing.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                if (searchListener != null) {
                    searchListener.onSearchComplete(keyword);
                }
            }
        });
    }

    @Override
    public void onAllModulesSearchComplete(final String keyword) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Same guard as onSearchComplete: nothing is forwarded while the host is
                // finishing.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                if (searchListener != null) {
                    searchListener.onAllModulesSearchComplete(keyword);
                }
            }
        });
    }

    @Override
    public void onStartSubSearch(SearchableModule parentModule, SearchableModule subModule, String keyword) {
        // Each sub-search gets a new page, unlike the reused module page, so sub-pages can stack.
        // For example, a parent category "A" and a child "B" give the tag "subA:B". The search
        // starts before the page is pushed.
        ModuleSearchResultFragment moduleSearchResult = new ModuleSearchResultFragment();
        moduleSearchResult.setSearchableModule(subModule);
        searchManager.searchByModule(subModule, keyword);
        String tag = "sub" + parentModule.getCategoryName(getActivity()) + ":" + subModule.getCategoryName(getActivity());
        rceFragmentManager.push(containerViewId, moduleSearchResult, tag);
    }

    @Override
    public void onSearchStart(final String keyword) {
        // Posted like the result callbacks, so it reaches the current target in order with them.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (searchListener != null) {
                    searchListener.onSearchStart(keyword);
                }
            }
        });
    }

    /**
     * Left empty because resetSearch() notifies the top page directly.
     */
    @Override
    public void onResetSearch() {

    }

    /***
     * 某一模块的原始数据或是筛选过滤数据发生变动
     *
     * @param module 数据变化的模块
     */
    @Override
    public void onModuleSearchResultUpdate(final SearchableModule module) {
        // Forwarded on the handler to the current target; if no target is set, the update is
        // dropped.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (searchListener != null) {
                    searchListener.onModuleSearchResultUpdate(module);
                }
            }
        });
    }

    /***
     * 某一模块的原始数据或是筛选过滤数据中删除其中部分数据
     *
     * @param module 数据变化的模块
     * @param resultItems 被删除的数据
     */
    @Override
    public void onModuleSearchResultRemoved(
            final SearchableModule module,
            final Object resultItems) {
        // Same forwarding as for updates: it goes to the target current at run time.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (searchListener != null) {
                    searchListener.onModuleSearchResultRemoved(module, resultItems);
                }
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // The top page may consume the press; otherwise one page is popped. The method returns
        // false only when neither happens, which leaves the host to handle it.
        Fragment top = rceFragmentManager.top();
        boolean intercepted = false;
        if (top != null && top instanceof OnBackPressedListener) {
            intercepted = ((OnBackPressedListener)top).onBackPressed();
        }
        return intercepted || rceFragmentManager.pop();
    }

    @Override
    public boolean onBackClick() {
        // Toolbar back button. It follows the same rule as onBackPressed but calls the page's
        // onBackClick().
        Fragment top = rceFragmentManager.top();
        boolean intercepted = false;
        if (top != null && top instanceof OnBackPressedListener) {
            intercepted = ((OnBackPressedListener)top).onBackClick();
        }
        return intercepted || rceFragmentManager.pop();
    }

    /***
     * 根据回退栈更改actionbar上的显示标题信息
     */
    private void updateActionBar() {
        // A sub-module page shows its fixed title. Module and summary pages show the search bar
        // filled with their keyword. History, the portal or an empty stack show an empty search
        // bar. Any other page that provides a title shows it. A top that matches none of these
        // gives title mode with no title.
        Fragment top = rceFragmentManager.top();
        boolean searching = false;
        String keyword = null;
        String title = null;
        if (top instanceof ModuleSearchResultFragment) {
            ModuleSearchResultFragment moduleResultFragment = (ModuleSearchResultFragment)top;
            if (moduleResultFragment.getSearchableModule() instanceof SubSearchableModule) {
                SubSearchableModule subSearchableModule= (SubSearchableModule)(moduleResultFragment).getSearchableModule();
                searching = false;
                title = subSearchableModule.getTitle();
            } else {
                searching = true;
                // This cast requires ModuleSearchResultFragment to also be a
                // SearchResultSupportFragment.
                SearchResultSupportFragment searchResultSupportFragment = (SearchResultSupportFragment)top;
                keyword = searchResultSupportFragment.getKeyword();
            }
        } else if (top instanceof SearchResultSummaryFragment) {
            searching = true;
            SearchResultSupportFragment searchResultSupportFragment = (SearchResultSupportFragment)top;
            keyword = searchResultSupportFragment.getKeyword();
        } else if (top instanceof SearchHistoryFragment || top instanceof SearchPortalFragment ||
                top == null) {
            searching = true;
        } else if (top instanceof ActionBarTitleProvider) {
            title = ((ActionBarTitleProvider)top).getTitle();
            searching = false;
        }
        FragmentActivity activity = getActivity();
        String searchHint = null;
        // The hint comes from the module being searched, whatever page is on top.
        if (currentSearchableModule != null) {
            searchHint = currentSearchableModule.getHint(activity);
        }
        if (activity instanceof SearchSupportActivity) {
            ((SearchSupportActivity)activity).updateActionBar(searching, keyword, searchHint, title);
        }
    }

    /**
     * Changes only the stored choice and the host's bar. The portal keeps the default that init()
     * gave it. A null module gives an empty hint.
     */
    void setDefaultSearchModule(SearchableModule searchableModuleFilter) {
        this.userCheckedSearchModule = searchableModuleFilter;
        String searchHint = "";
        if (this.userCheckedSearchModule != null) {
            searchHint = this.userCheckedSearchModule.getHint(getActivity());
        }
        FragmentActivity activity = getActivity();
        if (activity instanceof SearchSupportActivity) {
            ((SearchSupportActivity)activity).updateActionBar(true, null, searchHint, null);
        }
    }

    @Override
    public void onClickSearchHistory(String content) {
        search(content);
    }

    @Override
    public void onShowMoreItemClick(SearchableModule searchableModule) {
        // Opens the module page for a summary "show more" row, using the summary's keyword. The
        // module becomes currentSearchableModule, so later searches and the bar use it. This
        // listener is only registered on the summary page, so searchResultSummaryFragment exists
        // here.
        if (moduleSearchResultFragment == null) {
            moduleSearchResultFragment = new ModuleSearchResultFragment();
        }
        this.currentSearchableModule = searchableModule;
        moduleSearchResultFragment.setSearchableModule(searchableModule);
        String keyword = searchResultSummaryFragment.getKeyword();
        moduleSearchResultFragment.setKeyword(keyword);
        moduleSearchResultFragment.setBackStackManager(rceFragmentManager);
        rceFragmentManager.push(containerViewId, moduleSearchResultFragment, "moduleSearchResultFragment");
        // Unlike search(), the module search here runs at once, while the start notice is posted.
        onSearchStart(keyword);
        searchManager.searchByModule(searchableModule, keyword);
    }

    public void setSearchModuleSelectListener(OnSearchModuleSelectListener listener){
        this.searchModuleSelectListener = listener;
    }

    @Override
    public String searchHint() {
        // A null hint is shown by the host as an empty hint.
        return null;
    }

    /**
     * The returned list is passed to setupSearch(), and the portal ranks its modules from it.
     */
    protected abstract List<SearchableModule> onResolveSearchableModules();
    protected SearchableModule onResolveDefaultSearchModule() {
        return null;
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Always consumes the touch; see onCreateView().
        return true;
    }
}
