/*
 * Searches stored messages in private, group and app public service conversations for a keyword
 * and builds one result row per conversation returned. After the search it fills in each row's
 * display name and portrait through group, staff, file robot and public service lookups, then
 * hands the list to the search manager. A CountDownLatch tracks the outstanding lookups, and a
 * lookup callback reports the list only when it sees the count at zero, whether the lookups
 * succeeded or failed. The nested view holder shows either the single matching message, with the
 * keyword coloured and trimmed to fit the row, or the number of matching records. Clicking a row
 * opens the conversation when there is one hit, or a sub search limited to that conversation when
 * there are more.
 */
package cn.rongcloud.rce.kit.ui.searchx.modules;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.reference.ReferenceMessage;
import cn.rongcloud.rce.kit.ui.search.newSearch.ConversationMessageSearchModule;
import cn.rongcloud.rce.kit.ui.search.newSearch.MessageSearchModule;
import cn.rongcloud.rce.kit.ui.searchx.BackStackManager;
import cn.rongcloud.rce.kit.ui.searchx.SubSearchableModule;
import cn.rongcloud.rce.kit.ui.searchx.common.StyledTextView;
import cn.rongcloud.rce.kit.ui.searchx.viewHolder.BaseResultItemViewHolder;
import cn.rongcloud.rce.lib.Callback;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.PublicServiceTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.message.GroupNoticeMessage;
import cn.rongcloud.rce.lib.model.GroupInfo;
import cn.rongcloud.rce.lib.model.PublicServiceInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.UserBasicInfo;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;

import io.rong.imkit.RongContext;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.SearchConversationResult;
import io.rong.message.FileMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * 搜索会话内容
 *
 */
public class ConversationSearchModule extends SimpleSearchModule<ConversationSearchModule.ConversationSearchResultWrapper> {

    /**
     * Result list of the latest search, replaced on each search and filled by its callback; the
     * manager receives the list of the search that filled it.
     */
    ArrayList<ConversationSearchResultWrapper> modelList = new ArrayList<ConversationSearchResultWrapper>();

    /**
     * Runs asynchronously. Its result reaches the manager only through
     * searchManager.onModuleSearchComplete, called from one of the callbacks below, never as a
     * return value.
     */
    @Override
    public void search(final String searchStr) {
        // The callbacks fill and report this local list, not the field. So if a later search
        // replaces the field, an earlier search's callbacks still work on their own list.
        final ArrayList<ConversationSearchResultWrapper> modelList = new ArrayList<ConversationSearchResultWrapper>();
        this.modelList = modelList;
        // Only these three conversation types are searched, and only their target ids are sorted
        // into maps below.
        Conversation.ConversationType[] types = new Conversation.ConversationType[] {Conversation.ConversationType.PRIVATE,
                Conversation.ConversationType.GROUP,
                Conversation.ConversationType.APP_PUBLIC_SERVICE};
        // Message type names passed to the search. The wrapper constructor builds display text
        // from the latest message for text, reference, file, rich content and group notice
        // content.
        String[] objectNames = new String[] {
                "RC:TxtMsg",
                "RC:ImgTextMsg",
                "RC:FileMsg",
                "RCE:GrpNoticeNtfy",
                "RCE:ReferenceMsg"
        };
        IMTask.IMLibApi.searchConversations(searchStr, types, objectNames,
                new RongIMClient.ResultCallback<List<SearchConversationResult>>() {
                    @Override
                    public void onSuccess(List<SearchConversationResult> searchConversationResults) {
                        // These maps index the same wrapper objects that modelList holds, keyed by
                        // target id. A lookup that writes a name or portrait through a map
                        // therefore updates the row in the reported list.
                        final HashMap<String, ConversationSearchResultWrapper> groupMap = new HashMap<>();
                        final HashMap<String, ConversationSearchResultWrapper> privateMap = new HashMap<>();
                        final HashMap<String, ConversationSearchResultWrapper> publicServiceMap = new HashMap<>();

                        for (SearchConversationResult result : searchConversationResults) {
                            // The constructor takes the id, type, sent time and display text from
                            // the conversation. Name and portrait stay null until a lookup below
                            // fills them.
                            ConversationSearchResultWrapper wrapper = new ConversationSearchResultWrapper(searchStr, result.getConversation(), result.getMatchCount());
                            if (result.getConversation().getConversationType() == Conversation.ConversationType.GROUP) {
                                groupMap.put(result.getConversation().getTargetId(), wrapper);
                            } else if (result.getConversation().getConversationType() == Conversation.ConversationType.PRIVATE) {
                                privateMap.put(result.getConversation().getTargetId(), wrapper);
                            } else if (result.getConversation().getConversationType() == Conversation.ConversationType.APP_PUBLIC_SERVICE) {
                                publicServiceMap.put(result.getConversation().getTargetId(), wrapper);
                            }
                            // Every result is added in the order the search returned it. The maps
                            // only decide which lookup will fill in the row.
                            modelList.add(wrapper);
                        }
                        // With no hits the manager gets null instead of an empty list, and no
                        // lookups are started.
                        if (modelList.size() == 0) {
                            searchManager.onModuleSearchComplete(ConversationSearchModule.this, searchStr, null);
                            return;
                        }
                        // The file transfer robot appears as a private conversation. It needs its
                        // own lookup on top of the staff lookup, so the latch gets one extra
                        // count.
                        boolean isContainFileRobot = privateMap.containsKey(FeatureConfigManager.getInstance().getFileTransferRobotId());
                        // One count for each lookup kind: groups, staff, public services, plus the
                        // robot when present. Example: hits only in private chats, including the
                        // robot, give a count of 4. The empty group and public service maps count
                        // down at once, leaving 2 for the robot and staff callbacks to clear.
                        final CountDownLatch latch;
                        if (isContainFileRobot) {
                            latch = new CountDownLatch(4);
                        } else {
                            latch = new CountDownLatch(3);
                        }
                        // A type with no hits counts down immediately, so the latch only waits for
                        // lookups that were actually started.
                        if (groupMap.isEmpty()) {
                            latch.countDown();
                        } else {
                            // Group names, portraits and group types come from the local database,
                            // looked up for all group target ids in one call.
                            GroupTask.getInstance().getGroupInfosFromDb(
                                    new ArrayList<String>(groupMap.keySet()), new Callback<List<GroupInfo>>() {
                                        @Override
                                        public void onSuccess(List<GroupInfo> data) {
                                            // Each returned group writes into the wrapper with its
                                            // id. Groups that are not returned keep a null name
                                            // and portrait.
                                            for (GroupInfo groupInfo : data) {
                                                ConversationSearchResultWrapper wrapper = groupMap.get(groupInfo.getId());
                                                wrapper.name = groupInfo.getName();
                                                wrapper.portraitUrl = groupInfo.getPortraitUrl();
                                                wrapper.groupType = groupInfo.getType();
                                            }
                                            // Count down first, then test for zero. Only the
                                            // callback that clears the last count reports the
                                            // list.
                                            latch.countDown();
                                            if (latch.getCount() == 0) {
                                                searchManager.onModuleSearchComplete(ConversationSearchModule.this, searchStr, modelList);
                                            }
                                        }

                                        @Override
                                        public void onFail(RceErrorCode errorCode) {
                                            // A failed lookup still counts down so the other
                                            // lookups can finish the search. The affected rows
                                            // keep their null name and portrait.
                                            latch.countDown();
                                            if (latch.getCount() == 0) {
                                                searchManager.onModuleSearchComplete(ConversationSearchModule.this, searchStr, modelList);
                                            }
                                        }
                                    });
                        }

                        if (privateMap.isEmpty()) {
                            latch.countDown();
                        } else {
                            // This repeats the check from above, so the robot lookup starts
                            // exactly when the latch was given its fourth count.
                            if (privateMap.containsKey(FeatureConfigManager.getInstance().getFileTransferRobotId())) {
                                UserTask.getInstance().getRobotUserInfo(FeatureConfigManager.getInstance().getFileTransferRobotId(),
                                        new SimpleResultCallback<UserBasicInfo>() {
                                            @Override
                                            public void onSuccessOnUiThread(UserBasicInfo result) {
                                                // A robot without a portrait url gets a default
                                                // avatar generated from its name and id. Otherwise
                                                // its own url is parsed.
                                                Uri portraitUrl = TextUtils.isEmpty(result.getPortraitUrl())
                                                        ? Uri.parse(DefaultPortraitGenerate.generateDefaultAvatar(result.getName(),result.getId()))
                                                        : Uri.parse(result.getPortraitUrl());
                                                ConversationSearchResultWrapper wrapper = privateMap.get(FeatureConfigManager.getInstance().getFileTransferRobotId());
                                                wrapper.name = result.getName();
                                                wrapper.portraitUrl = portraitUrl.toString();
                                                // Success and failure both count down once. This way
                                                // the extra robot count is always released.
                                                latch.countDown();
                                                if (latch.getCount() == 0) {
                                                    searchManager.onModuleSearchComplete(ConversationSearchModule.this, searchStr, modelList);
                                                }
                                            }

                                            @Override
                                            public void onFailOnUiThread(RceErrorCode errorCode) {
                                                // The base handling runs first, then the count is
                                                // released just as on success.
                                                super.onFailOnUiThread(errorCode);
                                                latch.countDown();
                                                if (latch.getCount() == 0) {
                                                    searchManager.onModuleSearchComplete(ConversationSearchModule.this, searchStr, modelList);
                                                }
                                            }
                                        });
                            }

                            // The staff lookup is given every private target id, including the
                            // robot's id when present. If both lookups return data for the robot,
                            // whichever callback runs last sets its name and portrait.
                            UserTask.getInstance().getStaffInfoList(new ArrayList<String>(privateMap.keySet())
                                    , new Callback<List<StaffInfo>>() {
                                @Override
                                public void onSuccess(List<StaffInfo> data) {
                                    // Each returned staff entry writes into the wrapper of its
                                    // user id. Missing entries leave their rows unnamed.
                                    for (StaffInfo staffInfo : data) {
                                        ConversationSearchResultWrapper wrapper = privateMap.get(staffInfo.getUserId());
                                        wrapper.name = staffInfo.getName();
                                        wrapper.portraitUrl = staffInfo.getPortraitUrl();
                                    }
                                    // As with the other lookups, only the callback that brings the
                                    // count to zero reports.
                                    latch.countDown();
                                    if (latch.getCount() == 0) {
                                        searchManager.onModuleSearchComplete(ConversationSearchModule.this, searchStr, modelList);
                                    }
                                }

                                @Override
                                public void onFail(RceErrorCode errorCode) {
                                    // Failure releases this lookup's count without changing any
                                    // wrapper.
                                    latch.countDown();
                                    if (latch.getCount() == 0) {
                                        searchManager.onModuleSearchComplete(ConversationSearchModule.this, searchStr, modelList);
                                    }
                                }
                            });
                        }

                        if (publicServiceMap.isEmpty()) {
                            latch.countDown();
                        } else {
                            // Public service names and portraits are fetched for all public
                            // service target ids in one call.
                            PublicServiceTask.getInstance().getPublicServiceInfoList(new ArrayList<String>(publicServiceMap.keySet()),
                                    new Callback<List<PublicServiceInfo>>() {
                                        @Override
                                        public void onSuccess(List<PublicServiceInfo> data) {
                                            // Each returned public service writes into the wrapper
                                            // of its id.
                                            for (PublicServiceInfo publicServiceInfo : data) {
                                                ConversationSearchResultWrapper wrapper = publicServiceMap.get(publicServiceInfo.getId());
                                                wrapper.name = publicServiceInfo.getName();
                                                wrapper.portraitUrl = publicServiceInfo.getPortraitUrl();
                                            }
                                            // This count and the check mirror the group and staff
                                            // callbacks.
                                            latch.countDown();
                                            if (latch.getCount() == 0) {
                                                searchManager.onModuleSearchComplete(ConversationSearchModule.this, searchStr, modelList);
                                            }
                                        }

                                        @Override
                                        public void onFail(RceErrorCode errorCode) {
                                            // Failure releases the count so completion does not
                                            // wait on public service data.
                                            latch.countDown();
                                            if (latch.getCount() == 0) {
                                                searchManager.onModuleSearchComplete(ConversationSearchModule.this, searchStr, modelList);
                                            }
                                        }
                                    });
                        }
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {
                        // Search errors are reported as completion with no results.
                        searchManager.onModuleSearchComplete(ConversationSearchModule.this, searchStr, null);
                    }
                });
    }

    @Override
    public String getCategoryName(Context context) {
        // The section title for these results comes from a string resource.
        return context.getString(R.string.rce_search_conversation_category);
    }

    @Override
    public int getItemViewType(ConversationSearchResultWrapper item, int position) {
        // Every row uses the same layout, so the view type is always this layout id.
        return R.layout.rce_searchx_conversation_result_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View itemView, int viewType, List<ConversationSearchResultWrapper> dataList) {
        // Only this holder type is ever created. That is why onBindViewHolder can cast without a
        // check.
        return new ConversationItemViewHolder(itemView, true);
    }


    @Override
    public int getTotalSearchResultCount(List<ConversationSearchResultWrapper> dataList) {
        // Null means no hits, from either an empty search or an error, and counts as zero.
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public int getItemCount(List<ConversationSearchResultWrapper> dataList) {
        // The item count equals the total count, so every conversation found is listed at once.
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public void resetOffset() {
        // pageOffset is only reset here and never advanced, since changeOffset does nothing.
        pageOffset = 0;
    }

    @Override
    public void changeOffset() {

    }

    @Override
    public int getPageOffset() {
        // This returns the inherited offset that resetOffset sets to zero.
        return pageOffset;
    }

    @Override
    public int getPriority() {
        // A fixed value reported to the search framework.
        return 600;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final ConversationSearchResultWrapper model, boolean more) {
        // The holder always comes from onCreateViewHolder, so the cast matches.
        ConversationItemViewHolder viewHolder = (ConversationItemViewHolder) holder;
        viewHolder.update(model);
    }

    @Override
    public void onItemClick(Context context, BackStackManager backStackManager, ConversationSearchResultWrapper model) {
        // matchCount comes from the search result. It decides both the click target and whether
        // the row shows message text or a record count.
        if (model.matchCount == 1) {
            // 如果是一个会话，直接进入聊天界面， 并定位到所选消息
            IMTask.IMKitApi.startConversation(context, Conversation.ConversationType.setValue(model.type),
                    model.id, model.name, model.msgSentTime);
        } else {
            // 否则进入子搜索
            SubSearchableModule<MessageSearchModule.MessageSearchResultWrapper> subSearchableModule = new ConversationMessageSearchModule(context,
                    model.conversation.getConversationType(), model.conversation.getTargetId(), model.name);
            // The sub module is initialised with this module's manager and context before the
            // manager starts it. It is given the original keyword, so the search repeats inside
            // the clicked conversation.
            subSearchableModule.onInit(searchManager, context);
            searchManager.startSubSearch(this, subSearchableModule, model.searchStr);
        }
    }

    @Override
    public String getSearchWord() {
        // This module reports no search word of its own.
        return null;
    }


    /**
     * search result viewHolder
     */
    private static class ConversationItemViewHolder extends BaseResultItemViewHolder<ConversationSearchResultWrapper> {
        /**
         * Shows a tag for department, company and all-staff groups.
         */
        private TextView groupTypeTextView;

        /**
         * The padding flag is passed to the base holder, which finds the shared portrait, title
         * and detail views.
         */
        public ConversationItemViewHolder(View view, boolean bSetPadding) {
            super(view, bSetPadding);
            groupTypeTextView = (TextView) view.findViewById(R.id.iv_group_type);
        }

        @Override
        public void update(ConversationSearchResultWrapper model) {
            // The portrait is chosen by the stored conversation type value. Group rows use the
            // group path and all other rows use the user path.
            setConversationPortraitUrl(model.id, model.name, model.portraitUrl, model.type, portrait);
            // groupType is set only by the group lookup, so private and public service rows have
            // null and hide the tag. Custom groups hide it as well.
            if (model.groupType != null && !model.groupType.equals(GroupInfo.GroupType.CUSTOM)) {
                groupTypeTextView.setVisibility(View.VISIBLE);
                if (model.groupType.equals(GroupInfo.GroupType.DEPARTMENT)) {
                    groupTypeTextView.setText(R.string.rce_group_tag_department);
                } else if (model.groupType.equals(GroupInfo.GroupType.COMPANY)) {
                    groupTypeTextView.setText(R.string.rce_group_tag_company);
                } else if (model.groupType.equals(GroupInfo.GroupType.ALL)) {
                    groupTypeTextView.setText(R.string.rce_group_tag_all);
                }
            } else {
                groupTypeTextView.setVisibility(View.GONE);
            }

            // The name may be null if its lookup failed or returned nothing for this row.
            title.setText(model.name);
            // 如果只命中1条消息，展示命中的消息内容
            if (model.matchCount == 1) {
                // 消息内容需要对关键字进行标色
                // 算法：如果文本大于可用宽度，且"关键字"到结尾处的长度小于可用宽度，省略开头部分
                // 如果关键字前后的文本都太多，显示 "..." + 关键字前的11个字 + 关键字及之后的文本
                int startSearch = model.matchStr.toLowerCase().indexOf(model.searchStr.toLowerCase());
                // Matching is case-insensitive. If the keyword does not occur in matchStr,
                // startSearch is -1, and setTextAndStyle then skips the colour span because the
                // start is negative.
                int endSearch = startSearch + model.searchStr.length();
                // Both parts stay empty when the keyword is not found. Their measured width is
                // then zero in the checks below.
                String beforePart = "";
                String afterPart = "";
                if (startSearch >= 0) {
                    // beforePart runs up to the end of the keyword and afterPart starts at the
                    // keyword. Example: "hello world" with "wor" gives start 6, end 9, beforePart
                    // "hello wor" and afterPart "world".
                    beforePart = model.matchStr.substring(0, startSearch + model.searchStr.length());
                    afterPart = model.matchStr.substring(startSearch);
                }
                TextPaint paint = detail.getPaint();
                // The full width of the text is compared with the space the row leaves for it.
                float textWidth = paint.measureText(model.matchStr);
                Resources res = RongContext.getInstance().getResources();
                // The sum of six dimension resources. It is subtracted from the screen width below
                // to estimate the width available to the detail text.
                int viewWidth = res.getDimensionPixelSize(R.dimen.rce_dimen_size_36)
                        + res.getDimensionPixelSize(R.dimen.rce_dimen_size_14) + res.getDimensionPixelSize(R.dimen.rce_dimen_size_14)
                        + res.getDimensionPixelSize(R.dimen.rce_dimen_size_7) + res.getDimensionPixelSize(R.dimen.rce_dimen_size_14)
                        + res.getDimensionPixelSize(R.dimen.rce_dimen_size_7);
                //头像，文字，宽度
                float maxWidth = getScreenWidth() - viewWidth;
                // Case one: the whole text is too wide, but the keyword through the end fits.
                // Trimming the start keeps the keyword visible. Text without the keyword also
                // lands here when too wide, because its empty afterPart measures zero.
                if (textWidth > maxWidth && paint.measureText(afterPart) < maxWidth) {
                    // 如果关键字靠近结尾处，省略开头部分
                    detail.setEllipsize(TextUtils.TruncateAt.valueOf("START"));
                    ((StyledTextView) detail).setTextAndStyle(model.matchStr, startSearch, endSearch);
                } else if (paint.measureText(beforePart) > maxWidth - paint.measureText("...")
                        && paint.measureText(afterPart) > maxWidth - paint.measureText("...")) {
                    // 如果关键字前后的文本都太多，显示 "..." + 关键字前的11个字 + 关键字及之后的文本
                    beforePart = "...".concat(model.matchStr.substring(Math.max(0, startSearch - 11), startSearch));
                    // Example: the keyword at index 20 keeps characters 9 to 19. The shown string
                    // is "...", then those 11 characters, then the keyword and everything after
                    // it. When the keyword starts before index 11, Math.max keeps all the earlier
                    // text.
                    String targetStr = beforePart.concat(afterPart);

                    // The keyword has moved in the rebuilt string, so its range is found again.
                    // Normally it starts at 3 plus the number of characters kept.
                    startSearch = targetStr.toLowerCase().indexOf(model.searchStr.toLowerCase());
                    endSearch = startSearch + model.searchStr.length();

                    // With the start already trimmed by hand, any overflow is cut at the end.
                    detail.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
                    ((StyledTextView) detail).setTextAndStyle(targetStr, startSearch, endSearch);
                } else {
                    // 其他情况，由系统处理
                    detail.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
                    ((StyledTextView) detail).setTextAndStyle(model.matchStr, startSearch, endSearch);
                }
            } else {
                // 展示命中的条数
                detail.setText(RongContext.getInstance().getString(R.string.search_item_chat_records,model.matchCount));
            }
        }

        //设置会话的头像
        protected void setConversationPortraitUrl(String targetId, String title, String portraitUrl, int conversationType, final AsyncImageView portraitView) {
            // Group rows take the group portrait path; every other conversation type uses the user
            // path. The tag tells a late portrait which row the holder shows now.
            portraitView.setTag(targetId);
            if(conversationType == Conversation.ConversationType.GROUP.getValue()) {
                //显示组的头像
                setGroupPortraitUrl(targetId, portraitUrl, portraitView);
            } else {
                //设置用户头像
                setUserPortraitUrl(targetId,title,portraitUrl,portraitView);
            }
        }

        //设置用户头像
        protected void setUserPortraitUrl(final String userId, String title, String portraitUrl, final AsyncImageView portraitView){
            // A row without a portrait url gets a generated default avatar. The tag check discards
            // the result if the holder has been rebound to another id in the meantime.
            if (TextUtils.isEmpty(portraitUrl)) {
                DefaultPortraitGenerate.generateDefaultAvatarAsync(title, userId,
                        new DefaultPortraitGenerate.PortraitResultCallback() {
                            @Override
                            public void onPortraitUriOnUiThread(String portraitUriString) {
                                if (userId.equals(portraitView.getTag())) {
                                    portraitView.setAvatar(Uri.parse(portraitUriString));
                                }
                            }
                        });
            } else {
                // A non-empty url is shown directly.
                portraitView.setAvatar(Uri.parse(portraitUrl));
            }

        }

        //设置组头像
        protected void setGroupPortraitUrl(final String groupId, final String portraitUrl, final  AsyncImageView portraitView){
            // If the group portrait is missing, the default shows while one is generated; the
            // result is applied only if the row still shows this group.
            if(!GroupTask.getInstance().isGroupPortraitExist(portraitUrl)) {
                portraitView.setDefaultDrawable();
                GroupTask.getInstance().generateAndRefreshGroupPortrait(groupId, new SimpleResultCallback<Uri>() {
                    @Override
                    public void onSuccessOnUiThread(Uri result) {
                        if (groupId.equals(portraitView.getTag())) {
                            portraitView.setAvatar(result);
                        }
                    }
                });
            }else{
                // An existing group portrait is shown from its url right away.
                portraitView.setAvatar(Uri.parse(portraitUrl));
            }
        }



        //获取屏幕宽度
        protected int getScreenWidth() {
            // The screen width comes from the Rong context's resources, not from the view's own
            // context.
            return RongContext.getInstance().getResources().getDisplayMetrics().widthPixels;
        }

    }

    /**
     * Data for one row. The constructor sets the conversation fields and display text, and the
     * search lookups fill in name, portrait and group type later.
     */
    public static class ConversationSearchResultWrapper {
        public Conversation conversation;

        /**
         * The target id is the key for the lookup maps and for the portrait tag checks.
         */
        public String id;
        public String name;
        public String portraitUrl;
        /**
         * The int value of the conversation type. The click handler turns it back into a type with
         * setValue.
         */
        public int type;
        public GroupInfo.GroupType groupType; // 只针对群组

        public long msgSentTime;
        public String searchStr;
        public int matchCount;
        public String matchStr; //显示的搜索文字

        //根据最新消息设定matchStr
        public ConversationSearchResultWrapper(String searchStr, Conversation conversation, int matchCount) {
            // Every field set here comes from the conversation, so a null conversation cannot be
            // wrapped.
            this.id = conversation.getTargetId();
            this.conversation = conversation;
            this.matchCount = matchCount;
            this.searchStr = searchStr;
            this.type = conversation.getConversationType().getValue();
            // The conversation's sent time. The single-hit click passes it when opening the
            // conversation.
            this.msgSentTime = conversation.getSentTime();

            // 设置展示的文字信息
            MessageContent content = conversation.getLatestMessage();
            // 是文字消息
            if (content instanceof TextMessage) {
                // The display text comes from the conversation's latest message. For a message of
                // any other type, matchStr stays null.
                TextMessage textMessage = (TextMessage) content;
                this.matchStr = textMessage.getContent();
            } else if (content instanceof ReferenceMessage) {
                // 引用消息
                ReferenceMessage referenceMessage = (ReferenceMessage) content;
                // For reference messages, the edited text sent with the reference is shown.
                this.matchStr = referenceMessage.getEditSendText();
            } else if (content instanceof FileMessage) {
                // 文件搜索结果显示文件名称
                FileMessage fileMessage = (FileMessage) content;
                // File rows show a prefix from a string resource followed by the file name.
                this.matchStr = RongContext.getInstance().getString(R.string.rce_search_file_prefix) + fileMessage.getName();
            } else if (content instanceof RichContentMessage) {
                // 图文消息
                RichContentMessage richMessage = (RichContentMessage) content;
                // Rich content rows join title and content with a space, then put a prefix from a
                // string resource in front.
                this.matchStr = richMessage.getTitle() + " " + richMessage.getContent();
                this.matchStr = RongContext.getInstance().getString(R.string.rce_search_rich_content_prefix) + this.matchStr;
            } else if (content instanceof GroupNoticeMessage) {
                // Group notice rows show the notice content as is.
                this.matchStr = ((GroupNoticeMessage) content).getContent();
            }
        }
    };

}
