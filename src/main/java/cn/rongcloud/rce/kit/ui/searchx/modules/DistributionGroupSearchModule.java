/*
 * Searches distribution groups through PinTask and shows each hit as a row with the group name,
 * member count and an item name, with the keyword highlighted. search stores the keyword in
 * searchKeyWord before sending the request. The row holder reads that field when it binds, so
 * highlighting always follows the latest search. Results go back to the shared searchManager,
 * which then drives item counts, holder creation and binding through this module. Tapping a row
 * opens the group's detail page in a web activity.
 */
package cn.rongcloud.rce.kit.ui.searchx.modules;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.ui.distrigroup.DistributionGroupH5Activity;
import cn.rongcloud.rce.kit.ui.searchx.BackStackManager;
import cn.rongcloud.rce.kit.ui.searchx.common.StyledTextView;
import cn.rongcloud.rce.kit.ui.searchx.viewHolder.BaseResultItemViewHolder;
import cn.rongcloud.rce.kit.ui.searchx.viewHolder.FootViewHolder;
import cn.rongcloud.rce.lib.PinTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.model.DistributionGroupInfo;
import cn.rongcloud.rce.lib.model.internal.InternalGetDisGroupList;
import cn.rongcloud.rce.lib.utils.SearchUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

public class DistributionGroupSearchModule extends SimpleSearchModule<DistributionGroupInfo> {
    private static final String TAG = "DistributionGroupSearchModule";

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View view, int viewType,List data) {
        RecyclerView.ViewHolder holder;
        if(viewType == R.layout.rce_searchx_fragment_txgroup_result_item) {
            // False means the row does not get the standard start padding.
            holder = new TXGroupItemViewHolder(view,false);
        }else if(viewType == R.layout.rce_searchx_item_footview){
            holder = new FootViewHolder(view,data);
        }else{
            return null;
        }
        return holder;
    }

    @Override
    public void search(final String keyword) {
        // Set before the request so holders bound after the results arrive highlight against this
        // keyword.
        searchKeyWord = keyword;
        // Only the keyword varies; the other filter and paging arguments are passed as empty or
        // zero. Only a successful result is forwarded, as the data list inside the response.
        PinTask.getInstance().getDisGroupList(keyword, "",
                0L, 0L, 0, 0, new SimpleResultCallback<InternalGetDisGroupList>() {
                    @Override
                    public void onSuccessOnUiThread(InternalGetDisGroupList resultList) {
                        searchManager.onModuleSearchComplete(DistributionGroupSearchModule.this, keyword, resultList.getData());
                    }
                });
    }

    @Override
    public int getItemViewType(DistributionGroupInfo obj,int index){
        return R.layout.rce_searchx_fragment_txgroup_result_item;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, DistributionGroupInfo obj, boolean more) {
        if(viewHolder instanceof FootViewHolder){
            ((FootViewHolder)viewHolder).update(more);
        }else {
            ((TXGroupItemViewHolder) viewHolder).update(obj);
        }
    }

    @Override
    public void onItemClick(Context context, BackStackManager backStackManager, DistributionGroupInfo obj) {
        Intent intent = new Intent(context, DistributionGroupH5Activity.class);
        // The detail URL joins the app host with the group id and a fixed from=1 parameter; for id
        // 42 it ends in detail?gid=42&from=1.
        intent.putExtra("base_web_url",RceApp.appHostHttps+"/mobile/#/contactsGroup/detail?gid="+obj.getId()+"&from=1");
        context.startActivity(intent);

    }

    @Override
    public int getTotalSearchResultCount(List data) {
        return data.size();
    }

    @Override
    public String getSearchWord() {
        return searchKeyWord;
    }

    @Override
    public int getItemCount(List data) {
        // A null list counts as zero rows; otherwise there is one row per result and no extra
        // footer row.
        return data == null ? 0 : data.size();
    }

    @Override
    public String getCategoryName(Context context) {
        return context.getString(R.string.rce_search_disgroup_category);
    }

    @Override
    public void resetOffset() {
        pageOffset = 0;
    }

    @Override
    public void changeOffset() {

    }

    @Override
    public int getPageOffset() {
        return pageOffset;
    }

    @Override
    public String getHint(Context context) {
        return "搜索通讯组";
    }

    @Override
    public int getPriority() {
        // Priority reported to the search manager; the organization and group modules report 800
        // and 700.
        return 900;
    }

    protected class TXGroupItemViewHolder extends BaseResultItemViewHolder<DistributionGroupInfo> {

        private StyledTextView detail_common;

        public TXGroupItemViewHolder(View itemView, boolean bSetPadding) {
            super(itemView, bSetPadding);
            // The detail line is made visible once, at creation, and stays visible for every row,
            // even when the item name is empty.
            detail_common = (StyledTextView) itemView.findViewById(R.id.rce_detail);
            detail_common.setVisibility(View.VISIBLE);
        }

        @Override
        public void update(DistributionGroupInfo txGroup) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.setPrettyPrinting();
            Gson gson = gsonBuilder.create();
            Log.e("txGroupResultItem===>",gson.toJson(txGroup));
            // The title is the name followed by the member count in parentheses, so a group named
            // Sales with 12 members reads Sales(12人).
            String name = String.format("%s(%s人)", txGroup.getName(), txGroup.getCount()+"");
            String share = String.format("%s",txGroup.getItemName()!=null?txGroup.getItemName():"");
            String bareName = String.format("%s", txGroup.getName()!=null?txGroup.getName():"");
            // The keyword is first looked up in the bare name, so a match that would fall only in
            // the count suffix is not highlighted. On a hit, the range is found again in the full
            // title, and its end plus one is passed to setTextAndStyle.
            SearchUtils.Range r1 = SearchUtils.rangeOfKeyword(bareName, searchKeyWord);
            if(r1 != null) {
                SearchUtils.Range r2 = SearchUtils.rangeOfKeyword(name, searchKeyWord);
                title.setTextAndStyle(name, r2.getStart(), r2.getEnd() + 1);
            }else {
                title.setText(name);
            }

            // The item name, empty when null, gets the same keyword highlighting in the detail
            // line.
            SearchUtils.Range r2 = SearchUtils.rangeOfKeyword(share, searchKeyWord);
            if(r2 != null)
                detail_common.setTextAndStyle(share, r2.getStart(), r2.getEnd() + 1);
            else
                detail_common.setText(share);

            // Every row uses the same fixed portrait drawable.
            portrait.setImageResource(R.drawable.rce_txg);
        }
    }
}
