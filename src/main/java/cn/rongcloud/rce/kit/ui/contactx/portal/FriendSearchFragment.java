/*
 * Configures the shared search center for friends only: the same CheckableFriendSearchModule
 * instance is both the sole searchable module and the default one, so results always come from it.
 * The hint text comes from a string resource.
 */
package cn.rongcloud.rce.kit.ui.contactx.portal;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.picker.search.CheckableFriendSearchModule;
import cn.rongcloud.rce.kit.ui.searchx.BaseSearchCenterFragment;
import cn.rongcloud.rce.kit.ui.searchx.SearchableModule;

import java.util.ArrayList;
import java.util.List;

/**
 * 好友搜索 Fragment
 * Friend search inside the multi picker; the results are checkable.
 */
public class FriendSearchFragment extends BaseSearchCenterFragment {

    /**
     * One instance per fragment, returned by both resolve methods so they refer to the same module
     * state.
     */
    private final CheckableFriendSearchModule friendSearchModule = new CheckableFriendSearchModule();

    @Override
    protected List<SearchableModule> onResolveSearchableModules() {
        List<SearchableModule> modules = new ArrayList<>();
        modules.add(friendSearchModule);
        return modules;
    }

    @Override
    protected SearchableModule onResolveDefaultSearchModule() {
        return friendSearchModule;
    }

    @Override
    public String searchHint() {
        return getString(R.string.rce_search_friend_hint);
    }
}
