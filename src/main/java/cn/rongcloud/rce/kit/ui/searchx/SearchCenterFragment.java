/*
 * Gives BaseSearchCenterFragment the modules of the search center and its hint text. Staff and
 * conversations are always searched; pins, contact groups and organizations are added only when
 * the signed-in user is not a visitor. The list order is the order of the modules built here.
 */
package cn.rongcloud.rce.kit.ui.searchx;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.searchx.modules.ConversationSearchModule;
import cn.rongcloud.rce.kit.ui.searchx.modules.DistributionGroupSearchModule;
import cn.rongcloud.rce.kit.ui.searchx.modules.OrganizationSearchModule;
import cn.rongcloud.rce.kit.ui.searchx.modules.PinSearchModule;
import cn.rongcloud.rce.kit.ui.searchx.modules.StaffSearchModule;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.UserType;

import java.util.ArrayList;
import java.util.List;

/**
 * 全局搜索 Fragment
 * The modules follow the portal's tabs: contacts, chats, pins, contact groups, organizations.
 * Visitors search contacts and chats only.
 */
public class SearchCenterFragment extends BaseSearchCenterFragment {

    @Override
    protected List<SearchableModule> onResolveSearchableModules() {
        List<SearchableModule> modules = new ArrayList<>();
        modules.add(new StaffSearchModule());
        modules.add(new ConversationSearchModule());
        StaffInfo myStaffInfo = CacheTask.getInstance().getMyStaffInfo();
        // Without cached staff info the user is not treated as a visitor, so all five modules are
        // added.
        if (myStaffInfo == null || myStaffInfo.getUserType() != UserType.VISITOR) {
            modules.add(new PinSearchModule());
            modules.add(new DistributionGroupSearchModule());
            modules.add(new OrganizationSearchModule());
        }
        return modules;
    }

    @Override
    public String searchHint() {
        return getString(R.string.search_menu_title);
    }
}
