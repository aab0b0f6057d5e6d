/*
 * Searches organizations page by page through OrganizationTask and shows each hit with its
 * portrait, highlighted name, count and department path. search starts two independent requests.
 * One stores the overall match count in totalSearchResultCount, and the other sends the page
 * chosen by pageSize and pageOffset to the search manager. changeOffset and resetOffset move that
 * offset between searches. Path strings are fetched per row the first time it is shown and cached
 * in pathMap, which exists only between onInit and onDeInit. Tapping a row pushes the
 * organization's member list onto the search back stack.
 */
package cn.rongcloud.rce.kit.ui.searchx.modules;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.contact.OrganizationHelper;
import cn.rongcloud.rce.kit.ui.contactx.organization.OrganizationMemberFragment;
import cn.rongcloud.rce.kit.ui.searchx.BackStackManager;
import cn.rongcloud.rce.kit.ui.searchx.SearchManager;
import cn.rongcloud.rce.kit.ui.searchx.viewHolder.BaseResultItemViewHolder;
import cn.rongcloud.rce.kit.ui.searchx.viewHolder.FootViewHolder;
import cn.rongcloud.rce.lib.Callback;
import cn.rongcloud.rce.lib.OrganizationTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.model.OrganizationPathInfo;
import cn.rongcloud.rce.lib.model.OrganizationType;
import cn.rongcloud.rce.lib.model.SearchOrganizationInfo;

import io.rong.common.RLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrganizationSearchModule extends SimpleSearchModule<SearchOrganizationInfo> {
    private static final String TAG = "OrganizationSearchModule";

    /**
     * Maps an organization id to its path string. Only non-empty paths are stored, so an empty
     * path is requested again on the next bind.
     */
    private Map<String, String> pathMap;

    @Override
    public void onInit(SearchManager searchManager, Context context) {
        super.onInit(searchManager, context);
        // Created here, so rows must not be bound before onInit runs.
        pathMap = new HashMap<>();
    }

    @Override
    public void onDeInit() {
        super.onDeInit();
        // Clearing drops cached paths, so a later session fetches them again.
        pathMap.clear();
    }

    @Override
    public void search(final String keyword) {
        searchKeyWord = keyword;

        // The count request and the page request have no ordering between them. A failed count
        // only logs and leaves the previous total in place.
        OrganizationTask.getInstance().searchOrganizationTotalCount(keyword, false, new Callback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                totalSearchResultCount  = new Integer(integer);
                RLog.i(TAG,"totalSearchResultCount = " + totalSearchResultCount);
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                RLog.i(TAG,"errorCode = " + errorCode);
            }
        });

        // Fetches pageSize results starting at pageOffset, so which page comes back depends on
        // earlier changeOffset or resetOffset calls.
        OrganizationTask.getInstance().searchOrganization(keyword, pageSize,pageOffset,
                new SimpleResultCallback<List<SearchOrganizationInfo>>() {
                    @Override
                    public void onSuccessOnUiThread(List<SearchOrganizationInfo> resultList) {
                        searchManager.onModuleSearchComplete(OrganizationSearchModule.this, keyword, resultList);
                    }
                });
    }

    @Override
    public String getCategoryName(Context context) {
        return context.getString(R.string.rce_search_organization_category);
    }

    @Override
    public int getItemViewType(SearchOrganizationInfo obj,int index) {
        int layoutId = R.layout.rce_searchx_fragment_organization_result_item;
        // Index 1 maps to the footer layout and every other index maps to the result row.
        if(index == 0){
            layoutId = R.layout.rce_searchx_fragment_organization_result_item;
        }else if(index == 1){
            layoutId = R.layout.rce_searchx_item_footview;
        }
        return layoutId;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View view, int viewType,List data) {
        RecyclerView.ViewHolder holder;
        if(viewType == R.layout.rce_searchx_fragment_organization_result_item){
            holder = new OrganizationItemViewHolder(view, true);
        }else if(viewType ==R.layout.rce_searchx_item_footview){
            holder = new FootViewHolder(view, data);
        }else{
            holder = null;
        }
        return holder;
    }

    @Override
    public int getTotalSearchResultCount(List data) {
        // Returns the total stored by the count request, not the size of the given list, so it may
        // lag until that request completes.
        return totalSearchResultCount;
    }

    @Override
    public String getSearchWord() {
        return searchKeyWord;
    }

    @Override
    public int getItemCount(List data) {
        // One row more than the results, held for the footer; a null list gives zero rows.
        return data == null ? 0 : data.size() + 1;
    }

    @Override
    public void changeOffset() {
        // Moves forward one page; with a pageSize of 20 the offset goes 0, 20, 40 until
        // resetOffset sets it back to 0.
        pageOffset += pageSize;
    }

    @Override
    public void resetOffset() {
        pageOffset = 0;
    }

    @Override
    public int getPageOffset() {
        return pageOffset;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, SearchOrganizationInfo obj, boolean more) {
        if(viewHolder instanceof FootViewHolder){
            ((FootViewHolder)viewHolder).update(more);
        }else {
            ((OrganizationItemViewHolder) viewHolder).update(obj);
        }
    }

    @Override
    public void onItemClick(Context context, BackStackManager backStackManager, SearchOrganizationInfo obj) {
        // Shows the organization's members inside the search container, pushed under the tag org.
        backStackManager.push(R.id.searchFragmentContainer, OrganizationMemberFragment.newFragment(obj.getId(),true), "org");
    }

    @Override
    public String getHint(Context context) {
        return context.getString(R.string.rce_search_category_organization);
    }

    @Override
    public int getPriority() {
        // Priority reported to the search manager, between the distribution group module (900) and
        // the group module (700).
        return 800;
    }

    protected class OrganizationItemViewHolder extends BaseResultItemViewHolder<SearchOrganizationInfo> {
        /**
         * Id of the item bound last, which the path callback checks to detect a rebound holder.
         */
        private String id;

        protected OrganizationItemViewHolder(View itemView, boolean bSetPadding) {
            super(itemView, bSetPadding);
        }

        @Override
        public void update(final SearchOrganizationInfo resultItem) {
            id = resultItem.getId();
            // Company organizations pass the organize icon as the fallback drawable, and all other
            // types pass the team icon.
            if (resultItem.getOrganizationType() == OrganizationType.NORMAL_COMPANY ||
                    resultItem.getOrganizationType() == OrganizationType.INDEPENDENT_COMPANY) {
                portrait.setAvatar(resultItem.getPortraitUrl(), R.drawable.rce_ic_my_organize);
            } else {
                portrait.setAvatar(resultItem.getPortraitUrl(), R.drawable.rce_ic_tab_team);
            }

            // The name is highlighted from the precomputed match indices, and the formatted count
            // text is appended after it.
            title.setTextAndStyle(resultItem.getName(), resultItem.getNameMatchStart(), resultItem.getNameMatchEnd());
            title.append(String.format(itemView.getContext().getResources()
                    .getString(R.string.rce_search_result_item), resultItem.getCount()));

            final String pathStr = pathMap.get(resultItem.getId());
            // Independent companies show no path line.
            if(resultItem.getOrganizationType() == OrganizationType.INDEPENDENT_COMPANY) {
                detail.setVisibility(View.GONE);
            } else {
                detail.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(pathStr)) {
                    detail.setText(pathStr);
                } else {
                    // Cleared first so a recycled holder does not show the previous item's path
                    // while the request runs.
                    detail.setText("");
                    OrganizationTask.getInstance().getOrganizationChiefPath(resultItem.getId(),
                            OrganizationType.DEPARTMENT, new SimpleResultCallback<List<OrganizationPathInfo>>() {
                                @Override
                                public void onSuccessOnUiThread(List<OrganizationPathInfo> resultList) {
                                    String pathStr = OrganizationHelper.getPathString(resultList);
                                    // The holder may have been rebound to another item meanwhile
                                    if (id != null && !id.equals(resultItem.getId())) {
                                        return;
                                    }

                                    // An empty path hides the detail line instead of leaving a
                                    // blank line.
                                    if (!TextUtils.isEmpty(pathStr)) {
                                        pathMap.put(resultItem.getId(), pathStr);
                                        detail.setText(pathStr);
                                    } else {
                                        detail.setVisibility(View.GONE);
                                    }
                                }
                            });
                }
            }
        }
    }
}
