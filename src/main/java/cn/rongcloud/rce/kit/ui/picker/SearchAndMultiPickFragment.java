/*
 * Builds the search modules for a multi-select picker search screen. A checkable staff module is
 * always included, and checkable position and organization modules are added unless the current
 * user is a visitor. The staff module is created once in the constructor and reused, and it also
 * supplies the search box hint.
 */
package cn.rongcloud.rce.kit.ui.picker;

import cn.rongcloud.rce.kit.ui.picker.search.CheckableOrganizationSearchModule;
import cn.rongcloud.rce.kit.ui.picker.search.CheckablePositionSearchModule;
import cn.rongcloud.rce.kit.ui.picker.search.CheckableStaffSearchModule;
import cn.rongcloud.rce.kit.ui.searchx.BaseSearchCenterFragment;
import cn.rongcloud.rce.kit.ui.searchx.SearchableModule;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.model.UserType;

import java.util.ArrayList;
import java.util.List;

/**
 * 多选搜索 Fragment
 *
 */
public class SearchAndMultiPickFragment extends BaseSearchCenterFragment {

    /**
     * Created once and kept, so the same instance is both listed as a module and asked for the
     * hint.
     */
    private CheckableStaffSearchModule checkableStaffSearchModule;

    public SearchAndMultiPickFragment() {
        super();
        checkableStaffSearchModule = new CheckableStaffSearchModule();
    }

    @Override
    protected void init() {
        super.init();
    }

    @Override
    protected List<SearchableModule> onResolveSearchableModules() {
        List<SearchableModule> searchableModules = new ArrayList<>();
        searchableModules.add(checkableStaffSearchModule);
        // getMyStaffInfo() is used without a null check, so the current user's cached staff info
        // must already be loaded when modules are resolved.
        if (CacheTask.getInstance().getMyStaffInfo().getUserType() != UserType.VISITOR) {
            searchableModules.add(new CheckablePositionSearchModule());
            searchableModules.add(new CheckableOrganizationSearchModule());
        }

        return searchableModules;
    }

    @Override
    protected SearchableModule onResolveDefaultSearchModule() {
        // No module is chosen as the default here.
        return null;
    }

    @Override
    public String searchHint() {
        return checkableStaffSearchModule.getHint(getActivity());
    }

}
