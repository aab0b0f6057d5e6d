/*
 * Searches organizations and shows each result as a row with a checkbox, inside the picker. search
 * starts a total-count query and a paged query side by side, removes organizations with no
 * members, and passes the rest to searchManager. Binding a row shows the name with its member
 * count and a path line, and sets the checkbox from the status PickManager reports. The path line
 * comes from pathMap or, if missing, from an async lookup that fills pathMap. A tap on the
 * checkbox row toggles the organization in PickManager, and an item click opens a member-pick
 * fragment. pathMap is created in onInit and cleared in onDeInit, so rows can only be bound
 * between those calls. Paging moves through pageOffset in steps of pageSize.
 */
package cn.rongcloud.rce.kit.ui.picker.search;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.contact.OrganizationHelper;
import cn.rongcloud.rce.kit.ui.picker.PickManager;
import cn.rongcloud.rce.kit.ui.picker.organization.CheckStatus;
import cn.rongcloud.rce.kit.ui.picker.organization.SearchOrganizationMemberPickFragment;
import cn.rongcloud.rce.kit.ui.searchx.BackStackManager;
import cn.rongcloud.rce.kit.ui.searchx.SearchManager;
import cn.rongcloud.rce.kit.ui.searchx.modules.OrganizationSearchModule;
import cn.rongcloud.rce.kit.ui.searchx.viewHolder.BaseResultItemViewHolder;
import cn.rongcloud.rce.kit.ui.searchx.viewHolder.FootViewHolder;
import cn.rongcloud.rce.lib.Callback;
import cn.rongcloud.rce.lib.OrganizationTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.model.OrganizationMemberInfo;
import cn.rongcloud.rce.lib.model.OrganizationPathInfo;
import cn.rongcloud.rce.lib.model.OrganizationType;
import cn.rongcloud.rce.lib.model.SearchOrganizationInfo;

import io.rong.common.RLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 搜索组织架构模块，可勾选
 */
public class CheckableOrganizationSearchModule extends OrganizationSearchModule {
    /**
     * Tag for the RLog lines about the count query.
     */
    private static final String TAG = "CheckableOrganizationSearchModule";
    /**
     * Shared by every row holder as a cache of looked-up paths, so each organization's path is
     * fetched at most once while it stays in the map.
     */
    private Map<String, String> pathMap; // 组织id <-> 组织全路径

    /**
     * Row holder that shows one organization and toggles its check state when the row is tapped.
     */
    private class CheckableOrganizationItemViewHolder extends BaseResultItemViewHolder<SearchOrganizationInfo> implements View.OnClickListener {
        TextView nextLevel;
        ImageView checkbox;
        /**
         * Reset on every bind. The async path callback checks it to tell whether this holder has
         * since been bound to another organization.
         */
        private String currentId; // current binded organization id
        /**
         * Saved at bind time so onClick can decide whether the tap checks or unchecks.
         */
        private CheckStatus checkStatus;

        protected CheckableOrganizationItemViewHolder(View view, boolean bSetPadding) {
            super(view, bSetPadding);
            nextLevel = (TextView) view.findViewById(R.id.nextLevelTextView);
            checkbox = (ImageView) view.findViewById(R.id.check_iv);
            setItemView(nextLevel);
            // The whole row is the click target. onClick reads the organization id from the tag
            // that update sets.
            view.setOnClickListener(this);
        }

        @Override
        public void update(SearchOrganizationInfo resultItem) {
            currentId = resultItem.getId();
            // Both company types get the organization icon, and any other type gets the team icon.
            if (resultItem.getOrganizationType() == OrganizationType.NORMAL_COMPANY || resultItem.getOrganizationType() == OrganizationType.INDEPENDENT_COMPANY)
            {
                portrait.setAvatar(resultItem.getPortraitUrl(), R.drawable.rce_ic_my_organize);
            }
            else {
                portrait.setAvatar(resultItem.getPortraitUrl(), R.drawable.rce_ic_tab_team);
            }



            // The title is the name followed by the formatted member-count text. The name comes
            // first, so its match start and end offsets still fit the combined string.
            StringBuilder sb = new StringBuilder(resultItem.getName()).append(
                    String.format(itemView.getContext().getResources().getString(R.string.rce_search_result_item), resultItem.getCount()));
            title.setTextAndStyle(sb.toString(), resultItem.getNameMatchStart(), resultItem.getNameMatchEnd());

            String path = pathMap.get(resultItem.getId());
            itemView.setTag(resultItem.getId());
            // Independent companies never show a path line, whatever is cached.
            if (resultItem.getOrganizationType() == OrganizationType.INDEPENDENT_COMPANY) {
                detail.setVisibility(View.GONE);
            }
            else if (!TextUtils.isEmpty(path)) {
                detail.setText(path);
                detail.setVisibility(View.VISIBLE);
            } else {
                // The text is cleared first so a recycled holder does not show the previous
                // organization's path while the lookup runs.
                detail.setText("");
                OrganizationTask.getInstance()
                        .getOrganizationChiefPath(resultItem.getId(), OrganizationType.DEPARTMENT,
                                new SimpleResultCallback<List<OrganizationPathInfo>>() {
                                    @Override
                                    public void onSuccessOnUiThread(List<OrganizationPathInfo> organizationPathInfos) {
                                        String path = OrganizationHelper.getPathString(organizationPathInfos);
                                        if (!TextUtils.isEmpty(path)) {
                                            // The path is cached even if the holder has moved on,
                                            // so the next bind of this organization finds it in
                                            // pathMap.
                                            pathMap.put(resultItem.getId(), path);
                                            // Example: the holder is bound to A and A's lookup is
                                            // in flight, then the holder is rebound to B. When A's
                                            // callback arrives it caches A's path and returns
                                            // without touching B's detail line.
                                            if (currentId != null && !currentId.equals(resultItem.getId())) {
                                                return; // 查询结束的时候，ViewHolder已经绑定到别的item上了，此时path已属于其他item
                                            }
                                            detail.setText(path);
                                            detail.setVisibility(View.VISIBLE);
                                        } else if (currentId == null || currentId.equals(resultItem.getId())) {
                                            detail.setVisibility(View.GONE);
                                        }
                                    }
                                });
            }

            // A member-info object is built from the search result, because PickManager works out
            // check status from member-info fields such as count, type and path.
            OrganizationMemberInfo pickedOrganizationInfo = new OrganizationMemberInfo();
            pickedOrganizationInfo.setId(resultItem.getId());
            pickedOrganizationInfo.setMemberCount(resultItem.getCount());
            pickedOrganizationInfo.setName(resultItem.getName());
            pickedOrganizationInfo.setExecutiveCount(resultItem.getExcutiveCount());
            pickedOrganizationInfo.setType(resultItem.getOrganizationType());
            pickedOrganizationInfo.setPath(resultItem.getPath());
            checkStatus = PickManager.getInstance().getOrganizationMemberCheckStatus(pickedOrganizationInfo);
            updateCheckBox(checkStatus);
        }

        @Override
        public void onClick(View view) {
            String id = (String) view.getTag();
            // A fully checked organization is unchecked. Every other status, including partly
            // checked, asks PickManager to check it.
            boolean allSelected = checkStatus != CheckStatus.CHECKED;
            PickManager.getInstance().checkOrganization(id, allSelected);
        }

        private void updateCheckBox(CheckStatus status) {
            // Opacity is reset on every bind because only DISABLED dims the row, and a recycled
            // holder would otherwise keep that dimming.
            title.setAlpha(1);
            detail.setAlpha(1);
            checkbox.setImageAlpha(255);
            switch (status) {
                case CHECKED:
                    checkbox.setImageResource(R.drawable.rce_ic_checkbox_full);
                    break;
                case UN_CHECKABLE:
                    checkbox.setImageResource(R.drawable.rce_ic_checkbox_full_gray);
                    break;
                case PART_CHECKED:
                    checkbox.setImageResource(R.drawable.rce_ic_checkbox_part);
                    break;
                case UN_CHECKED:
                    checkbox.setImageResource(R.drawable.rce_ic_checkbox_none);
                    break;
                // A disabled row shows an empty checkbox at half opacity, with the title and
                // detail also at half opacity.
                case DISABLED:
                    checkbox.setImageAlpha(128);
                    title.setAlpha(0.5f);
                    detail.setAlpha(0.5f);
                    checkbox.setImageResource(R.drawable.rce_ic_checkbox_none);
                    break;
                case PART_UNCHECKABLE:
                    checkbox.setImageResource(R.drawable.rce_ic_checkbox_part_gray);
                    break;
            }
        }

    }

    @Override public void onInit(SearchManager searchManager, Context context) {
        super.onInit(searchManager, context);
        // A new cache for each init, so paths never carry over between search sessions.
        pathMap = new HashMap<>();
    }

    @Override public void onDeInit() {
        super.onDeInit();
        // Clearing here means a later bind without a new onInit finds no cached paths and looks
        // them up again.
        pathMap.clear();
    }

    @Override public void onItemClick(Context context, BackStackManager backStackManager, SearchOrganizationInfo resultItem) {
        // Opens the organization's member-pick fragment on the search back stack under the tag
        // "org".
        SearchOrganizationMemberPickFragment fragment = SearchOrganizationMemberPickFragment.newFragment(resultItem.getId(), true);
        backStackManager.push(R.id.searchFragmentContainer, fragment, "org");
    }

    /**
     * Position 0 and any position above 1 get the checkable row layout. Only position 1 gets the
     * footer. For example, position 3 maps to the row layout.
     */
    @Override public int getItemViewType(SearchOrganizationInfo data, int position) {
        int layoutId = R.layout.rce_searchx_fragment_organization_result_item_checkable;
        if (position == 0) {
            layoutId = R.layout.rce_searchx_fragment_organization_result_item_checkable;
        } else if (position == 1) {
            layoutId = R.layout.rce_searchx_item_footview;
        }
        return layoutId;
    }

    @Override public void search(final String text) {
        searchKeyWord = text;
        // The count query runs alongside the page query, so totalSearchResultCount may be set
        // before or after the results arrive. A failure only logs and leaves the previous count.
        OrganizationTask.getInstance().searchOrganizationTotalCount(text, true, new Callback<Integer>() {
            @Override
            public void onSuccess(Integer count) {
                totalSearchResultCount = count;
                RLog.i(TAG, "totalSearchResultCount = " + totalSearchResultCount);
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                RLog.i(TAG, "errorCode = " + errorCode);
            }
        });

        // Fetches pageSize results starting at the current pageOffset.
        OrganizationTask.getInstance().searchOrganization(text, pageSize, pageOffset, new SimpleResultCallback<List<SearchOrganizationInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<SearchOrganizationInfo> searchOrganizationInfos) {
                // 过滤掉成员数为0的组织
                Iterator<SearchOrganizationInfo> it = searchOrganizationInfos.iterator();
                while (it.hasNext()) {
                    SearchOrganizationInfo o = it.next();
                    // Organizations with no members are removed, so a page can hold fewer rows
                    // than pageSize. For example, 20 fetched with 3 empty gives 17 delivered.
                    if (o.getCount() == 0) {
                        it.remove();
                    }
                }
                searchManager.onModuleSearchComplete(CheckableOrganizationSearchModule.this, text, searchOrganizationInfos);
            }
        });

        keyword = text;
    }

    /**
     * Maps the layout id returned by getItemViewType to a holder. An unknown id gives null.
     */
    @Override public RecyclerView.ViewHolder onCreateViewHolder(View view, int viewType, List allItems) {
        // 这里view的初始化是从adapter里取得的
        RecyclerView.ViewHolder holder = null;
        if (viewType == R.layout.rce_searchx_fragment_organization_result_item_checkable) {
            holder = new CheckableOrganizationItemViewHolder(view, true);
        } else if (viewType == R.layout.rce_searchx_item_footview) {
            holder = new FootViewHolder(view, allItems);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,SearchOrganizationInfo resultItem,
            boolean isShowItem) {
        if (holder instanceof FootViewHolder){
            ((FootViewHolder) holder).update(isShowItem);
        } else {
            ((CheckableOrganizationItemViewHolder) holder).update(resultItem);
        }
    }

    /**
     * Returns the server's total from the count query, not the number of items loaded.
     */
    @Override public int getTotalSearchResultCount(List allItems) {
        return totalSearchResultCount;
    }

    @Override
    public String getSearchWord() {
        return searchKeyWord;
    }

    @Override
    public int getItemCount(List allItems) {
        // Null gives 0. Otherwise one slot is added for the footer, so 5 items report 6.
        if(allItems ==null) {
            return 0;
        }
        return allItems.size() + 1; // footView
    }

    @Override
    public void changeOffset() {
        // The offset moves by a full pageSize even when rows were removed. With pageSize 20 the
        // offsets go 0, 20, 40.
        pageOffset+=pageSize;
    }

    @Override
    public void resetOffset() {
        // The next search starts again from the first page.
        pageOffset=0;
    }

    private String keyword;
}
