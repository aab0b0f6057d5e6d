/*
 * Searches only the staff currently checked in PickManager and lists them with a remove button.
 * The keyword is kept in searchKeyWord so that the row holders can highlight it. Tapping a row
 * does nothing. The remove button unchecks that staff in PickManager and then tells searchManager
 * to drop the row, so the pick and the list stay in step.
 */
package cn.rongcloud.rce.kit.ui.picker.search;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.picker.PickManager;
import cn.rongcloud.rce.kit.ui.searchx.BackStackManager;
import cn.rongcloud.rce.kit.ui.searchx.modules.SimpleSearchModule;
import cn.rongcloud.rce.kit.ui.searchx.viewHolder.BaseResultItemViewHolder;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.model.SearchStaffInfo;
import cn.rongcloud.rce.lib.utils.SearchUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索已选联系人，可移除
 * Searches the staff picked so far; a row's remove button unchecks the staff and drops the row.
 */
public class PickedRemoveStaffSearchModule extends SimpleSearchModule<SearchStaffInfo> {

    @Override
    public void search(String keyword) {
        // Stored before searching because PickedItemViewHolder.update reads it when highlighting
        // names.
        searchKeyWord = keyword;
        // The checked ids are copied into a new list before being handed to the search.
        List<String> ids = new ArrayList<>(PickManager.getInstance().getCheckedStaffIds());
        List<SearchStaffInfo> result = UserTask.getInstance().searchStaffInList(keyword, ids);
        searchManager.onModuleSearchComplete(this, keyword, result);
    }

    @Override
    public String getCategoryName(Context context) {
        return context.getString(R.string.rce_search_picked_category);
    }

    @Override
    public String getHint(Context context) {
        return context.getString(R.string.rce_search_category_contact);
    }

    @Override
    public int getItemViewType(SearchStaffInfo item, int position) {
        // Every result uses the same layout, whatever its item or position.
        return R.layout.rce_contactx_check_list_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View view, int viewType, List<SearchStaffInfo> data) {
        return new PickedItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, SearchStaffInfo item, boolean more) {
        ((PickedItemViewHolder) viewHolder).update(item);
    }

    /**
     * Rows do nothing on tap; only the remove button acts.
     */
    @Override
    public void onItemClick(Context context, BackStackManager backStackManager, SearchStaffInfo item) {
    }

    private class PickedItemViewHolder extends BaseResultItemViewHolder<SearchStaffInfo> implements View.OnClickListener {

        /**
         * Set on each bind, so onClick acts on the staff the row shows now.
         */
        private SearchStaffInfo item;

        PickedItemViewHolder(View itemView) {
            super(itemView, false);
            itemView.findViewById(R.id.rce_delete).setOnClickListener(this);
        }

        @Override
        public void update(SearchStaffInfo item) {
            this.item = item;
            // The alias is shown when present; the keyword is then matched against the alias, not
            // the real name.
            String name = TextUtils.isEmpty(item.getAlias()) ? item.getName() : item.getAlias();
            SearchUtils.Range range = SearchUtils.rangeOfKeyword(name, searchKeyWord);
            if (range != null) {
                // The range end is passed plus one; for a range of 2 to 3 the styled span given is
                // 2 to 4.
                title.setTextAndStyle(name, range.getStart(), range.getEnd() + 1);
            } else {
                title.setText(name);
            }
            if (TextUtils.isEmpty(item.getPortraitUrl())) {
                // With no portrait URL, the avatar is built from the id and name.
                portrait.setAvatar(item.getId(), item.getName(), R.drawable.rce_default_portrait);
            } else {
                portrait.setAvatar(item.getPortraitUrl(), R.drawable.rce_default_portrait);
            }
            detail.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View v) {
            // A tap before the first bind is ignored.
            if (item == null) {
                return;
            }
            // The staff is unchecked before the row is removed, so any listener reacting to the
            // pick change sees it already gone.
            PickManager.getInstance().checkStaff(item.getId(), false);
            searchManager.onSearchResultItemRemoved(PickedRemoveStaffSearchModule.this, item);
        }
    }
}
