/*
 * Supplies job-position results for a member picker. Each result row has a checkbox that selects
 * or clears all staff holding that position. search stores the keyword, asks UserTask for the
 * total match count, and fetches one page of positions starting at pageOffset, then hands the page
 * to searchManager. Paging moves pageOffset by pageSize through changeOffset and resetOffset. The
 * row view holder works out which staff the current user may not pick and takes the checkbox state
 * from PickManager. onItemClick opens a sub-search listing the staff of the chosen position.
 */
package cn.rongcloud.rce.kit.ui.picker.search;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.picker.PickManager;
import cn.rongcloud.rce.kit.ui.picker.organization.CheckStatus;
import cn.rongcloud.rce.kit.ui.searchx.BackStackManager;
import cn.rongcloud.rce.kit.ui.searchx.modules.SimpleSearchModule;
import cn.rongcloud.rce.kit.ui.searchx.viewHolder.BaseResultItemViewHolder;
import cn.rongcloud.rce.kit.ui.searchx.viewHolder.FootViewHolder;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.Callback;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.SearchPositionInfo;
import cn.rongcloud.rce.lib.model.SearchStaffInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.utils.IAM;

import io.rong.common.RLog;

import java.util.ArrayList;
import java.util.List;

public class CheckablePositionSearchModule extends SimpleSearchModule<SearchPositionInfo> {
    private static final String TAG = "CheckablePositionSearchModule";
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View view, int viewType, List searchResults) {
        if (viewType == R.layout.rce_searchx_fragment_position_result_item_checkable) {
            return new CheckablePositionSearchModule.PositionCheckableItemViewHolder(view,false);
        } else if (viewType == R.layout.rce_searchx_item_footview){
            return new FootViewHolder(view, searchResults);
        }
        return null;
    }

    @Override
    public int getTotalSearchResultCount(List searchResults) {
        // Returns the value last stored by search's count callback, not anything taken from
        // searchResults, so it keeps its previous value if the count request fails or has not
        // answered yet.
        return totalSearchResultCount;
    }

    @Override
    public String getSearchWord() {
        return searchKeyWord;
    }

    @Override
    public int getItemCount(List searchResults) {
        // The slot after the last result holds the footer, so three results give four items; a
        // null list gives zero items and no footer.
        return searchResults == null? 0 : searchResults.size() + 1;
    }

    @Override
    public void changeOffset(){
        // Advances one page: if pageSize were 20, successive calls move the offset 0, 20, 40.
        pageOffset = pageOffset + pageSize;
    }

    @Override
    public void resetOffset(){
        pageOffset = 0;
    }

    @Override
    public int getPageOffset(){
        return pageOffset;
    }
    @Override
    public void search(final String keyword) {
        searchKeyWord = keyword;
        // Nothing here orders the count callback against the page callback below, so searchManager
        // may get the page before totalSearchResultCount reflects this keyword.
        UserTask.getInstance().searchPositionTotalCount(keyword, new Callback<Integer>() {
            @Override
            public void onSuccess(Integer i) {
                totalSearchResultCount = i.intValue();
                RLog.i(TAG, "totalSearchResultCount = " + totalSearchResultCount);
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                RLog.i(TAG, "errorCode = " + errorCode);
            }
        });
        // The query reads the current pageOffset, so resetOffset must run before a fresh keyword
        // and changeOffset before asking for the next page.
        UserTask.getInstance().searchPositionInfosFromDb(keyword, pageSize, pageOffset, new SimpleResultCallback<List<SearchPositionInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<SearchPositionInfo> searchPositionInfos) {
                searchManager.onModuleSearchComplete(CheckablePositionSearchModule.this,keyword, searchPositionInfos);
            }
        });
    }

    @Override
    public String getCategoryName(Context context) {
        return context.getResources().getString(R.string.rce_search_position_category);
    }

    @Override
    public int getItemViewType(SearchPositionInfo searchResult, int position) {
        // Only position 1 maps to the footer layout; position 0 and every position above 1 map to
        // the checkable row.
        int type = R.layout.rce_searchx_fragment_position_result_item_checkable;
        if (position == 0) {
            type = R.layout.rce_searchx_fragment_position_result_item_checkable;
        } else if (position == 1){
            type = R.layout.rce_searchx_item_footview;
        }
        return type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, SearchPositionInfo searchResult, boolean isLoading) {

        // Any holder that is not a footer is cast to the checkable holder, so a holder of another
        // type would throw ClassCastException here.
        if (holder instanceof FootViewHolder) {
            FootViewHolder footViewHolder = (FootViewHolder) holder;
            footViewHolder.update(isLoading);
        } else {
            CheckablePositionSearchModule.PositionCheckableItemViewHolder positionCheckableItemViewHolder = (CheckablePositionSearchModule.PositionCheckableItemViewHolder)holder;
            positionCheckableItemViewHolder.update(searchResult);
        }
    }

    @Override
    public void onItemClick(Context context, BackStackManager backStackManager, SearchPositionInfo
            searchPositionInfo) {
        // The staff sub-search is scoped by the clicked position's name; onInit gives it
        // searchManager and context before startSubSearch, because its search reports results
        // through searchManager.
        CheckablePositionStaffSearchModule positionStaffSearchModule = new CheckablePositionStaffSearchModule(searchPositionInfo.getPosition());
        positionStaffSearchModule.onInit(searchManager, context);
        this.searchManager.startSubSearch(this, positionStaffSearchModule, searchPositionInfo.getPosition());
    }

    @Override
    public String getHint(Context context) {
        return context.getString(R.string.rce_search_category_position);
    }

    @Override
    public int getPriority() {
        return 900;
    }

    /**
     * checkStatus and notGrantedIds are recomputed by every update and read by onClick, so a click
     * acts on whatever the latest bind computed for this holder.
     */
    protected class PositionCheckableItemViewHolder extends BaseResultItemViewHolder<SearchPositionInfo> implements View.OnClickListener{
        private TextView next;
        private ImageView checkbox;
        private CheckStatus checkStatus;
        private List<String> notGrantedIds = new ArrayList<String>();

        public PositionCheckableItemViewHolder(View view, boolean bSetPadding) {
            super(view, bSetPadding);
            next = (TextView)view.findViewById(R.id.nextLevelTextView);
            checkbox = (ImageView)view.findViewById(R.id.check_iv);
            setItemView(next);
            // The whole row view is the click target, so onClick runs for a tap anywhere on the
            // row.
            view.setOnClickListener(this);
        }

        @Override
        public void update(SearchPositionInfo searchResult) {
            StringBuilder title = new StringBuilder(searchResult.getPosition());
            // The title is the position name followed by the formatted staff count; the name comes
            // first, so the match range from the position highlights within that prefix.
            title.append(String.format(itemView.getContext().getResources().getString(R.string.rce_search_result_item), searchResult.getStaffCount()));
            this.title.setTextAndStyle(title.toString(),searchResult.getPositionMatchStart(), searchResult.getPositionMatchEnd());
            portrait.setImageResource(R.drawable.rce_search_category_position);
            ArrayList<SearchStaffInfo> searchStaffInfos=searchResult.getSearchStaffInfos();
            // searchStaffInfos must be non-null, since size() is called on it here and it is
            // iterated below.
            RceLog.e("devsearchStaffInfos","数量:"+searchStaffInfos.size()+"信息:"+searchStaffInfos.toString());
            int canNotCheckNum=0;
            // A fresh list on each bind keeps ids from the result this recycled holder showed
            // before out of the click handling.
            notGrantedIds = new ArrayList<String>();
            StaffInfo staffInfo=CacheTask.getInstance().getMyStaffInfo();
            // Only a non-executive current user is restricted; for an executive, or when no staff
            // info is cached, canNotCheckNum stays 0 and every staff member counts as pickable.
            if(staffInfo!=null&&!staffInfo.isExecutive()) {
                for (SearchStaffInfo searchStaffInfo:searchStaffInfos) {
                    if(!IAM.granted(searchStaffInfo.getId(),searchStaffInfo.isExecutive())) {
                        canNotCheckNum += 1;
                        notGrantedIds.add(searchStaffInfo.getId());
                    }
                }
            }
            // The count from searchStaffInfos is compared with the size of this separate id list.
            // With 3 ids all not granted, 3 equals 3 and the row is DISABLED. With 2 of 3 not
            // granted, the state comes from PickManager. An empty id list with no restricted staff
            // also matches, as 0 equals 0.
            ArrayList<String> ids = searchResult.getSearchStaffIds();
            // Disable the whole position when none of its staff may be picked
            if(ids!=null&&canNotCheckNum==ids.size()){
                checkStatus=CheckStatus.DISABLED;
            }else{
                checkStatus = PickManager.getInstance().getTempMemberCheckStatus(ids);
            }
            updateCheckBox(checkStatus);
            // The tag carries the staff ids that onClick reads back from the clicked view.
            itemView.setTag(searchResult.getSearchStaffIds());
        }
        private void updateCheckBox(CheckStatus status){
            // Alpha is reset first because holders are recycled; without it, a row last bound as
            // DISABLED would stay faded under any other state.
            title.setAlpha(1.0f);
            detail.setAlpha(1.0f);
            checkbox.setImageAlpha(255);
            switch (status){
                case PART_CHECKED:
                    checkbox.setImageResource(R.drawable.rce_ic_checkbox_part);
                    break;
                case CHECKED:
                    checkbox.setImageResource(R.drawable.rce_ic_checkbox_full);
                    break;
                case UN_CHECKED:
                    checkbox.setImageResource(R.drawable.rce_ic_checkbox_none);
                    break;
                case UN_CHECKABLE:
                    checkbox.setImageResource(R.drawable.rce_ic_checkbox_full_gray);
                    break;
                case PART_UNCHECKABLE:
                    checkbox.setImageResource(R.drawable.rce_ic_checkbox_part_gray);
                    break;
                case DISABLED:
                    checkbox.setImageAlpha(0x80);
                    title.setAlpha(0.5f);
                    detail.setAlpha(0.5f);
                    checkbox.setImageResource(R.drawable.rce_ic_checkbox_none);
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            List<String> ids = (List<String>) v.getTag();
            // Any state other than CHECKED, including partial, checks every member; only a fully
            // checked row unchecks them. A DISABLED row still reaches this code because the click
            // listener is never removed, so it returns early; staff not granted are not checked.
            if (checkStatus == CheckStatus.DISABLED) {
                return;
            }
            boolean checked = checkStatus != CheckStatus.CHECKED;
            for (String staffId : ids) {
                if (checked && notGrantedIds.contains(staffId)) {
                    continue;
                }
                PickManager.getInstance().checkStaff(staffId, checked);
            }
        }

    }
}
