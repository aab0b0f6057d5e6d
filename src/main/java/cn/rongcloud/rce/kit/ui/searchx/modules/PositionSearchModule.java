/*
 * Runs a position (job title) search and renders its results in a search list. search fires two
 * independent asynchronous requests: one that only records the total match count, and one that
 * fetches a page of positions at pageOffset and hands it to searchManager on the UI thread. The
 * list shows the fetched rows plus one footer row, with layout ids serving as view types. Tapping
 * a position builds a PositionStaffSearchModule and opens it as a sub-search listing the staff who
 * hold that position.
 */
package cn.rongcloud.rce.kit.ui.searchx.modules;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.searchx.BackStackManager;
import cn.rongcloud.rce.kit.ui.searchx.viewHolder.BaseResultItemViewHolder;
import cn.rongcloud.rce.kit.ui.searchx.viewHolder.FootViewHolder;
import cn.rongcloud.rce.lib.Callback;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.model.SearchStaffInfo;

import io.rong.common.RLog;

import java.util.List;

public class PositionSearchModule extends SimpleSearchModule<SearchStaffInfo>{
    private static final String TAG = "PositionSearchModule";

    @Override
    public void search(final String keyword) {
        // Kept so getSearchWord can return the keyword of the latest search.
        searchKeyWord = keyword;
        // The count request is not ordered against the page request, so either callback may finish
        // first; getTotalSearchResultCount reports whatever value has arrived so far.
        UserTask.getInstance().searchPositionTotalCount(keyword, new Callback<Integer>() {
              @Override
              public void onSuccess(Integer resultCount) {
                  totalSearchResultCount = new Integer(resultCount);
                  RLog.i(TAG, "totalSearchResultCount = "+totalSearchResultCount);
              }

              @Override
              public void onFail(RceErrorCode errorCode) {
                  // A failed count request is only logged, so totalSearchResultCount keeps its
                  // previous value.
                  RLog.i(TAG, "errorCode = "+errorCode);
              }
          });

        // Fetches one page: pageSize rows starting at pageOffset, which changeOffset and
        // resetOffset move.
        UserTask.getInstance().searchPosition(keyword, pageSize, pageOffset,
                new SimpleResultCallback<List<SearchStaffInfo>>() {
                    @Override
                    public void onSuccessOnUiThread(List<SearchStaffInfo> searchStaffInfos) {
                        searchManager.onModuleSearchComplete(PositionSearchModule.this, keyword, searchStaffInfos);
                    }
                });
    }

    @Override
    public String getCategoryName(Context context) {
        return context.getString(R.string.rce_search_position_category);
    }

    @Override
    public int getItemViewType(SearchStaffInfo staffInfo, int position) {
        // Layout resource ids double as view type keys, matched again in onCreateViewHolder.
        // Position 1 maps to the footer layout and every other position maps to the result item
        // layout.
        int type = R.layout.rce_searchx_fragment_position_result_item;
        if (position == 0) {
            type =  R.layout.rce_searchx_fragment_position_result_item;
        } else if(position == 1){
            type = R.layout.rce_searchx_item_footview;
        }
        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View itemView, int viewType, List<SearchStaffInfo> data) {
        // A view type other than the two layouts returns null.
        RecyclerView.ViewHolder vh = null;
        if (viewType == R.layout.rce_searchx_fragment_position_result_item) {
            vh = new PositionItemViewHolder(itemView, false);
        } else if (viewType == R.layout.rce_searchx_item_footview) {
            vh = new FootViewHolder(itemView, data);
        }
        return vh;
    }

    @Override
    public int getTotalSearchResultCount(List<SearchStaffInfo> data) {
        // The data argument is ignored; the value comes from the count callback in search.
        return totalSearchResultCount;
    }

    @Override
    public String getSearchWord() {
        return searchKeyWord;
    }

    @Override
    public int getItemCount(List<SearchStaffInfo> data) {
        // The extra row is the footer, so three results give four rows. A null list gives zero
        // rows and no footer.
        return data == null ? 0 : data.size() + 1;
    }

    @Override
    public void changeOffset() {
        // Advances by one page; if pageSize were 20, successive calls would give offsets 20, 40,
        // 60.
        pageOffset += pageSize;
    }

    @Override
    public void resetOffset() {
        this.pageOffset = 0;
    }

    @Override
    public int getPageOffset() {
        return pageOffset;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, SearchStaffInfo data, boolean more) {
        // The footer row receives more so it can reflect whether more results remain. Any other
        // holder is cast to PositionItemViewHolder.
        if (viewHolder instanceof FootViewHolder) {
            ((FootViewHolder)viewHolder).update(more);
        }else {
            PositionItemViewHolder itemViewHolder = (PositionItemViewHolder) viewHolder;
            itemViewHolder.update(data);
        }
    }

    @Override
    public void onItemClick(Context context, BackStackManager backStackManager, SearchStaffInfo data) {
        PositionStaffSearchModule staffModule = new PositionStaffSearchModule(context,data.getPosition());
        // The sub-module reuses this module's click listener, so taps in the staff list go to the
        // same handler.
        staffModule.setOnSearchResultItemClickListener(getOnSearchResultItemClickListener());
        // onInit must come before startSubSearch, because the sub-module's search callback reports
        // through the searchManager it receives here.
        staffModule.onInit(searchManager, context);
        searchManager.startSubSearch(this, staffModule, data.getPosition());
    }

    @Override
    public String getHint(Context context) {
        return context.getString(R.string.rce_search_category_position);
    }

    @Override
    public int getPriority() {
        return 900;
    }

    protected class PositionItemViewHolder extends BaseResultItemViewHolder<SearchStaffInfo> {

        public PositionItemViewHolder(View view, boolean bSetPadding) {
            super(view, bSetPadding);
        }

        @Override
        public void update(SearchStaffInfo position) {
            // Highlights the matched span of the position name, then appends the formatted staff
            // count.
            title.setTextAndStyle(position.getPosition(),
                    position.getPositionMatchStart(), position.getPositionMatchEnd());
            title.append(String.format(itemView.getContext().getResources().getString(R.string.rce_search_result_item), position.getCount()));
            portrait.setImageResource(R.drawable.rce_search_category_position);
        }
    }
}
