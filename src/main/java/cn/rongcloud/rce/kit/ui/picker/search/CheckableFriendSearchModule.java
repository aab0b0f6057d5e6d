/*
 * Searches the user's friends by name and shows each result as a checkable row, reusing the staff
 * search module's row and footer handling. search sends the text to FriendTask and passes the
 * whole result list to searchManager on the UI thread. Rows are built by layout id, and friend
 * rows leave the detail line empty.
 */
package cn.rongcloud.rce.kit.ui.picker.search;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.searchx.viewHolder.FootViewHolder;
import cn.rongcloud.rce.lib.FriendTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.model.SearchStaffInfo;

import java.util.List;

/**
 * 搜索好友模块，可勾选
 */
public class CheckableFriendSearchModule extends CheckableStaffSearchModule {
    /**
     * Friend row holder that keeps the parent's checkable behaviour but shows no detail.
     */
    protected class CheckableFriendViewHolder extends CheckableStaffItemViewHolder {
        public CheckableFriendViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Empty on purpose, so a friend row shows no detail text.
         */
        @Override protected void updateDetail(SearchStaffInfo resultItem) {
        }
    }

    @Override public void search(final String text) {
        FriendTask.getInstance().searchFriendsWithName(text, new SimpleResultCallback<List<SearchStaffInfo>>() {
            @Override public void onSuccessOnUiThread(List<SearchStaffInfo> searchStaffInfoList) {
                // The total is the size of this one returned list, so the reported count equals
                // the rows delivered.
                totalSearchResultCount = ( searchStaffInfoList.size());
                searchManager.onModuleSearchComplete(CheckableFriendSearchModule.this, text, searchStaffInfoList);
            }
        });
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, SearchStaffInfo resultItem, boolean left) {
        // Footer holders get only the boolean flag. Every other holder is treated as a checkable
        // staff row.
        if (holder instanceof FootViewHolder) {
            ((FootViewHolder) holder).update(left);
        } else {
            ((CheckableStaffItemViewHolder)holder).update(resultItem);
        }
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(View view, int viewType, List allItems) {
        // 这里view的初始化是从adapter里取得的
        if (viewType == R.layout.rce_searchx_fragment_base_checkable_result_item) {
            return new CheckableFriendViewHolder(view);
        } else if (viewType == R.layout.rce_searchx_item_footview) {
            return new FootViewHolder(view, allItems);
        }
        // Any other view type gets no holder.
        return null;
    }

    @Override public String getCategoryName(Context context) {
        return context.getResources().getString(R.string.rce_contact_my_friends);
    }

}
