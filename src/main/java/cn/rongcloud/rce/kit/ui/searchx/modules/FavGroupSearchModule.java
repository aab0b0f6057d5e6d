/*
 * Runs two asynchronous steps. It first loads the ids of the saved groups, then searches the local
 * group store for the keyword and keeps only the hits whose id is among them. The filtered list
 * goes to SearchManager with the keyword the search started with, so a result page can drop it if
 * the keyword has changed since.
 */
package cn.rongcloud.rce.kit.ui.searchx.modules;

import android.content.Context;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.model.FavGroupInfo;
import cn.rongcloud.rce.lib.model.SearchGroupInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 搜索我的群组（收藏的群组）
 * The group search, keeping only the groups saved to the contacts.
 */
public class FavGroupSearchModule extends GroupSearchModule {

    @Override
    public void search(final String keyword) {
        GroupTask.getInstance().getFavGroupList(new SimpleResultCallback<List<FavGroupInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<FavGroupInfo> favGroups) {
                // A set gives a constant-time check for each search hit. A null favourites list
                // yields an empty set, so no group matches.
                final Set<String> favIds = new HashSet<>();
                if (favGroups != null) {
                    for (FavGroupInfo info : favGroups) {
                        favIds.add(info.getId());
                    }
                }
                GroupTask.getInstance().searchGroupFromDb(keyword, false, new SimpleResultCallback<List<SearchGroupInfo>>() {
                    @Override
                    public void onSuccessOnUiThread(List<SearchGroupInfo> resultList) {
                        List<SearchGroupInfo> favResults = new ArrayList<>();
                        if (resultList != null) {
                            for (SearchGroupInfo info : resultList) {
                                if (favIds.contains(info.getId())) {
                                    favResults.add(info);
                                }
                            }
                        }
                        // Reported even when the list is empty, which makes the summary page
                        // remove this module's rows.
                        searchManager.onModuleSearchComplete(FavGroupSearchModule.this, keyword, favResults);
                    }
                });
            }
        });
    }

    @Override
    public String getCategoryName(Context context) {
        return context.getString(R.string.rce_contact_my_groups);
    }

    @Override
    public String getHint(Context context) {
        return context.getString(R.string.rce_search_fav_group_hint);
    }
}
