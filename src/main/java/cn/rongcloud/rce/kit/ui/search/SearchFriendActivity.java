package cn.rongcloud.rce.kit.ui.search;

import cn.rongcloud.rce.kit.ui.searchx.SimpleSearchActivity;
import cn.rongcloud.rce.kit.ui.searchx.modules.StaffSearchModule;

/**
 * 添加好友：搜索人员
 * Finds people by name or mobile number (staff and friends, from the server); a result opens the
 * user card, where the friend request is sent.
 */
public class SearchFriendActivity extends SimpleSearchActivity {

    @Override
    protected String getSearchableModuleClassName() {
        return StaffSearchModule.class.getName();
    }
}
