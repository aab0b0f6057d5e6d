/*
 * Searches groups in the local database through GroupTask and shows each hit as a row with its
 * name, member count, matching members, a group-type tag and a portrait. Match positions come
 * precomputed on each SearchGroupInfo, so the holder highlights from those indices without ever
 * seeing the keyword. A row lists matching members only when the group name itself did not match.
 * Tapping a row opens the group conversation through IMTask. When no stored portrait exists, the
 * holder generates one asynchronously and uses the view tag to drop results for rows that have
 * been rebound.
 */
package cn.rongcloud.rce.kit.ui.searchx.modules;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.searchx.BackStackManager;
import cn.rongcloud.rce.kit.ui.searchx.viewHolder.BaseResultItemViewHolder;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.model.GroupInfo;
import cn.rongcloud.rce.lib.model.SearchGroupInfo;
import cn.rongcloud.rce.lib.model.SearchStaffInfo;

import io.rong.imkit.widget.AsyncImageView;
import io.rong.imlib.model.Conversation;

import java.util.List;

public class GroupSearchModule extends SimpleSearchModule<SearchGroupInfo> {

    @Override
    public void search(final String keyword) {
        // The result list goes to the search manager unchanged; only the success path is handled
        // here.
        GroupTask.getInstance().searchGroupFromDb(keyword, false, new SimpleResultCallback<List<SearchGroupInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<SearchGroupInfo> resultList) {
                searchManager.onModuleSearchComplete(GroupSearchModule.this, keyword, resultList);
            }
        });
    }

    @Override
    public String getCategoryName(Context context) {
        return context.getString(R.string.rce_search_group_category);
    }

    @Override
    public int getItemViewType(SearchGroupInfo obj,int index) {
        return R.layout.rce_searchx_group_result_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View view,int viewType,List data) {
        // Every view type gets a group row holder with start padding, because this module uses a
        // single row layout.
        return new GroupItemViewHolder(view, true);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, SearchGroupInfo obj, boolean more) {
        ((GroupItemViewHolder) viewHolder).update(obj);
    }

    @Override
    public void onItemClick(Context context, BackStackManager backStackManager, SearchGroupInfo obj) {
        // Opens a group conversation keyed by the group id, passing the group name along with it.
        IMTask.IMKitApi.startConversation(context, Conversation.ConversationType.GROUP, obj.getId(), obj.getGroupName());
    }

    @Override
    public int getTotalSearchResultCount(List data) {
        // Counts only the returned groups; no separate total is fetched.
        return data.size();
    }

    @Override
    public String getSearchWord() {
        return null;
    }

    @Override
    public int getItemCount(List data) {
        return data == null ? 0 : data.size();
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
    public int getPriority() {
        return 700;
    }

    private static class GroupItemViewHolder extends BaseResultItemViewHolder<SearchGroupInfo> {
        private TextView groupTypeTextView;

        public GroupItemViewHolder(View itemView, boolean bSetPadding) {
            super(itemView, bSetPadding);
            // Tag label shown beside the name for non-custom group types.
            groupTypeTextView = (TextView) itemView.findViewById(R.id.iv_group_type);
        }

        @Override
        public void update(SearchGroupInfo searchGroupInfo) {
            Context context = title.getContext();
            // The title is the name plus the member count in parentheses. The name match indices
            // apply to the start of this string, so the appended count never shifts them.
            String groupName = searchGroupInfo.getGroupName() + "(" + searchGroupInfo.getMemberCnt() + ")" ;
            title.setTextAndStyle(groupName, searchGroupInfo.getGroupNameMatchStart(), searchGroupInfo.getGroupNameMatchEnd());

            List<SearchStaffInfo> memberList = searchGroupInfo.getMatchMemberList();
            // The detail line lists at most the first nine matched members.
            if(memberList != null && memberList.size() > 9) {
                memberList = memberList.subList(0, 9);
            }

            // Members are listed only when the group name had no match, which is marked by a start
            // index of -1, and at least one member remains.
            if(searchGroupInfo.getGroupNameMatchStart() == -1 && memberList != null && !memberList.isEmpty()) {
                SpannableStringBuilder containsStrBuilder = new SpannableStringBuilder(context.getResources()
                        .getString(R.string.rce_search_contains));

                for(SearchStaffInfo staffInfo : memberList) {
                    SpannableStringBuilder sb;
                    // An alias takes precedence over the name. An alias with a negative match
                    // index is shown unhighlighted only when its start is -2 and is skipped
                    // otherwise. A name with a negative index is always shown unhighlighted.
                    if(!TextUtils.isEmpty(staffInfo.getAlias())) {
                        if (staffInfo.getAliasMatchStart() < 0 || staffInfo.getAliasMatchEnd() < 0) {
                            if (staffInfo.getAliasMatchStart() == -2) {
                                containsStrBuilder.append(staffInfo.getAlias()+ "、");
                            }
                            continue;
                        }
                        sb = new SpannableStringBuilder(staffInfo.getAlias());
                        // The highlight covers the alias from the start index up to but not
                        // including the end index; an alias Li Lei with indices 0 and 2 highlights
                        // Li.
                        sb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.rce_search_highlight)),
                                staffInfo.getAliasMatchStart(), staffInfo.getAliasMatchEnd(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        containsStrBuilder.append(sb).append("、");
                    }else if(!TextUtils.isEmpty(staffInfo.getName())) {
                        if (staffInfo.getNameMatchStart() < 0 || staffInfo.getNameMatchEnd() < 0) {
                            containsStrBuilder.append(staffInfo.getName()+ "、");
                            continue;
                        }
                        sb = new SpannableStringBuilder(staffInfo.getName());
                        sb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.rce_search_highlight)),
                                staffInfo.getNameMatchStart(), staffInfo.getNameMatchEnd(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        containsStrBuilder.append(sb).append("、");
                    }
                }
                // Each entry ends with the separator 、, so the final character is deleted. For
                // members Li Lei and Han the text ends Li Lei、Han instead of Han、.
                if(containsStrBuilder.length() > 1) {
                    containsStrBuilder.delete(containsStrBuilder.length() - 1, containsStrBuilder.length());
                }
                detail.setVisibility(View.VISIBLE);
                detail.setText(containsStrBuilder);
            }else {
                detail.setVisibility(View.GONE);
            }

            // A null type or CUSTOM hides the tag; department, company and all-staff groups show
            // their own label.
            GroupInfo.GroupType type = GroupInfo.GroupType.valueOf(searchGroupInfo.getType());
            if(type == null || type.equals(GroupInfo.GroupType.CUSTOM)) {
                groupTypeTextView.setVisibility(View.GONE);
            }else {
                groupTypeTextView.setVisibility(View.VISIBLE);
                if(type.equals(GroupInfo.GroupType.DEPARTMENT)) {
                    groupTypeTextView.setText(R.string.rce_group_tag_department);
                }else if(type.equals(GroupInfo.GroupType.COMPANY)) {
                    groupTypeTextView.setText(R.string.rce_group_tag_company);
                } else if (type.equals(GroupInfo.GroupType.ALL)) {
                    groupTypeTextView.setText(R.string.rce_group_tag_all);
                }
            }
            setGroupPortraitUrl(searchGroupInfo.getId(), searchGroupInfo.getGroupPortraitUrl(), portrait);
        }

        protected void setGroupPortraitUrl(final String groupId, final String url, final AsyncImageView portraitView) {
            // When the stored portrait is unusable, the default shows while a new one is generated
            // and set asynchronously, only while the holder still shows this group.
            portraitView.setTag(groupId);
            // The stored URL alone decides whether the portrait can be shown directly or must be
            // generated.
            if(!GroupTask.getInstance().isGroupPortraitExist(url)) {
                portraitView.setDefaultDrawable();
                GroupTask.getInstance().generateAndRefreshGroupPortrait(groupId, new SimpleResultCallback<Uri>() {
                    @Override
                    public void onSuccessOnUiThread(Uri result) {
                        if (groupId.equals(portraitView.getTag())) {
                            portraitView.setAvatar(result);
                        }
                    }
                });
            }else {
                // An existing portrait is shown by parsing its URL into a Uri.
                portraitView.setAvatar(Uri.parse(url));
            }
        }
    }
}
