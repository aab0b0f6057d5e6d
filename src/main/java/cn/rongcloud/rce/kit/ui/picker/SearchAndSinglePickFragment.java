/*
 * Builds the search modules for a single-select picker. Staff and position results report back to
 * onResultItemClick, which forwards a picked staff's id to the externally set
 * OnStaffItemClickListener. The organization module instead gets that listener directly. Position
 * and organization modules are only added for non-visitor users. setOnStaffItemClickListener must
 * be called before modules are resolved, because the organization module keeps the listener value
 * from that moment, and onResultItemClick calls the listener without a null check.
 */
package cn.rongcloud.rce.kit.ui.picker;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.contactx.common.OnStaffItemClickListener;
import cn.rongcloud.rce.kit.ui.picker.search.CheckableSinglePickOrganizationSearchModule;
import cn.rongcloud.rce.kit.ui.searchx.BaseSearchCenterFragment;
import cn.rongcloud.rce.kit.ui.searchx.OnSearchResultItemClickListener;
import cn.rongcloud.rce.kit.ui.searchx.SearchableModule;
import cn.rongcloud.rce.kit.ui.searchx.modules.PositionSearchModule;
import cn.rongcloud.rce.kit.ui.searchx.modules.SinglePickStaffSearchModule;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.model.SearchStaffInfo;
import cn.rongcloud.rce.lib.model.UserType;

import java.util.ArrayList;
import java.util.List;

/**
 * 单选搜索 Fragment
 *
 */
public class SearchAndSinglePickFragment extends BaseSearchCenterFragment implements OnSearchResultItemClickListener {

    private OnStaffItemClickListener onStaffItemClickListener;
    private SinglePickStaffSearchModule staffSearchModule;

    public SearchAndSinglePickFragment() {
        super();
        staffSearchModule = new SinglePickStaffSearchModule();
    }

    @Override
    protected List<SearchableModule> onResolveSearchableModules() {
        // The staff module is reused from the constructor, so its listener is set again each time
        // modules are resolved.
        staffSearchModule.setOnSearchResultItemClickListener(this);

        // Position and organization modules are created fresh on every call, unlike the staff
        // module.
        PositionSearchModule positionSearchModule = new PositionSearchModule();
        CheckableSinglePickOrganizationSearchModule organizationSearchModule = new CheckableSinglePickOrganizationSearchModule();

        positionSearchModule.setOnSearchResultItemClickListener(this);
        // Passes the listener value current at this moment, so a listener set later does not reach
        // this module.
        organizationSearchModule.setOnStaffItemClickListener(this.onStaffItemClickListener);


        List<SearchableModule> searchableModules = new ArrayList<>();
        searchableModules.add(staffSearchModule);
        if (CacheTask.getInstance().getMyStaffInfo().getUserType() != UserType.VISITOR) {
            searchableModules.add(positionSearchModule);
            searchableModules.add(organizationSearchModule);
        }

        return searchableModules;
    }

    @Override
    protected SearchableModule onResolveDefaultSearchModule() {
        return null;
    }

    @Override
    public String searchHint() {
        return getString(R.string.search_menu_title);
    }

    @Override
    public void onResultItemClick(Object itemValue) {
        // Click values that are not SearchStaffInfo are ignored, so only staff results reach the
        // outer listener.
        if (itemValue instanceof SearchStaffInfo) {
            SearchStaffInfo item = (SearchStaffInfo) itemValue;
            onStaffItemClickListener.onStaffItemClick(item.getId());
        }
    }

    public void setOnStaffItemClickListener(OnStaffItemClickListener onStaffItemClickListener) {
        this.onStaffItemClickListener = onStaffItemClickListener;
    }
}
