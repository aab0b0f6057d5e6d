/*
 * Searches pins of every box type, binds each hit into a row and opens a pin's detail page on tap.
 * search stores searchKeyWord and passes PinTask's list straight to searchManager.
 * PinItemViewHolder titles a row by sender for type 1 and by receiver with a count otherwise. A
 * missing name is fetched asynchronously, and boundItem drops callbacks meant for an earlier item.
 * The detail text is chosen from subject, content or attachments according to where the keyword
 * matched first.
 */
package cn.rongcloud.rce.kit.ui.searchx.modules;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.ui.pin.PinCommonActionbarActivity;
import cn.rongcloud.rce.kit.ui.searchx.BackStackManager;
import cn.rongcloud.rce.kit.ui.searchx.common.StyledTextView;
import cn.rongcloud.rce.kit.ui.searchx.viewHolder.BaseResultItemViewHolder;
import cn.rongcloud.rce.kit.ui.searchx.viewHolder.FootViewHolder;
import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.lib.PinTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.PinAttachmentInfo;
import cn.rongcloud.rce.lib.model.PinMessageBoxInfo;
import cn.rongcloud.rce.lib.model.PinMessageInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.utils.SearchUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * 处理所有 Pin 消息的搜索
 */
public class PinSearchModule extends SimpleSearchModule<PinMessageInfo> {
    private static final String TAG = "PinSearchModule";
    private List<PinMessageInfo> inboxList = new ArrayList<PinMessageInfo>();
    private List<PinMessageInfo> outboxList = new ArrayList<PinMessageInfo>();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View itemView, int viewType, List resultList) {
        // Uses the same layout id as getItemViewType; other ids give null.
        if (viewType == R.layout.rce_searchx_fragment_pin_result_item) {
            return new PinItemViewHolder(itemView, false);
        }
        if (viewType == R.layout.rce_searchx_item_footview) {
            return new FootViewHolder(itemView, resultList);
        }
        return null;
    }

    @Override
    public void search(final String keyword) { //直接返回搜索结果即可
        // Stored before querying because rows bound later highlight with this field.
        searchKeyWord = keyword;
        // The box type is ALL. The list is handed over as returned, with no empty-to-null change,
        // and only on success.
        PinTask.getInstance().pinSearch(PinTask.PinBoxType.ALL.getValue(), keyword, 0, 0, 0, 0, new SimpleResultCallback<PinMessageBoxInfo>() {
            @Override
            public void onSuccessOnUiThread(PinMessageBoxInfo message) {
                searchManager.onModuleSearchComplete(PinSearchModule.this, keyword,
                        message.getPinMessageInfos());
            }
        });
    }

    @Override
    public String getCategoryName(Context context) {
        // The category label comes from a string resource.
        return context.getString(R.string.rce_search_pin_category);
    }

    @Override
    public int getItemViewType(PinMessageInfo result, int position) {
        return R.layout.rce_searchx_fragment_pin_result_item;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, PinMessageInfo result, boolean more) {
        if (holder instanceof FootViewHolder) {
            ((FootViewHolder) holder).update(more);
        } else {
            ((PinItemViewHolder) holder).update(result);
        }
    }

    @Override
    public void onItemClick(Context context, BackStackManager backStackManager, PinMessageInfo item) {
        // Logs the pin uid through RceLog before navigating.
        RceLog.e("skipPinDetailPage", item.getUid());
        // PinCommonActionbarActivity receives the uid under "pinuid" and a detail address under
        // "url".
        Intent intent = new Intent(context, PinCommonActionbarActivity.class);
        intent.putExtra("pinuid", item.getUid());
        // appHostHttps plus a detail path. The query carries id and type from the item and a
        // constant from=1; for uid "p1" of type 0 the query is "id=p1&type=0&from=1".
        String urlStr = RceApp.appHostHttps + "/mobile/#/pin/detail?id=" + item.getUid() + "&type=" + item.getType() + "&from=" + 1;
        intent.putExtra("url", urlStr);
        context.startActivity(intent);
    }

    @Override
    public int getTotalSearchResultCount(List resultList) {
        return resultList.size();
    }

    @Override
    public String getSearchWord() {
        return searchKeyWord;
    }

    @Override
    public int getItemCount(List resultList) {
        // A null list counts as zero rows.
        return resultList == null ? 0 : resultList.size();
    }

    @Override
    public void resetOffset() {
        // Only this method writes pageOffset in the class; changeOffset is empty.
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
        return context.getString(R.string.rce_search_category_pin);
    }

    protected class PinItemViewHolder extends BaseResultItemViewHolder<PinMessageInfo> {
        private StyledTextView detail_common;
        /**
         * The item last passed to update. The async name callbacks compare against it by reference
         * to tell whether the holder has since been rebound.
         */
        private PinMessageInfo boundItem;

        public PinItemViewHolder(View itemView, boolean bSetPadding) {
            super(itemView, bSetPadding);
            detail_common = (StyledTextView) itemView.findViewById(R.id.rce_detail);
        }

        @Override
        public void update(final PinMessageInfo resultItem) {
            // 标题栏
            boundItem = resultItem;

            // Builds a pretty-printing Gson on each bind and logs the whole item as JSON at error
            // level.
            GsonBuilder builder = new GsonBuilder();
            builder.setPrettyPrinting();
            Gson gson = builder.create();
            Log.e("pinSearchResultItem===>", gson.toJson(resultItem));
            // Type 1 rows are titled by sender; all other types are titled by receiver.
            if (resultItem.getType() == 1) { //type 0为发出，1为收到
                if (TextUtils.isEmpty(resultItem.getCreatorName())) {
                    // When the name is missing only the prefix shows while the name is fetched
                    // asynchronously and set when the callback arrives. If the holder is recycled
                    // before then, the late title is dropped.
                    this.title.setText("发送人:");
                    UserTask.getInstance().getStaffInfo(resultItem.getCreatorId(), new SimpleResultCallback<StaffInfo>() {
                        @Override
                        public void onSuccessOnUiThread(StaffInfo staffInfo) {
                            if (boundItem != resultItem) {
                                return;
                            }
                            // Highlights the keyword if it occurs in "发送人:" plus the fetched name;
                            // otherwise the title is set as plain text.
                            String title = String.format("%s%s", "发送人:", staffInfo.getName());
                            if (!TextUtils.isEmpty(title)) {
                                SearchUtils.Range range = SearchUtils.rangeOfKeyword(title, searchKeyWord);
                                if (range != null) {
                                    PinItemViewHolder.this.title.setTextAndStyle(title, range.getStart(), range.getEnd() + 1);
                                } else {
                                    PinItemViewHolder.this.title.setText(title);
                                }
                            }
                        }
                    });

                } else {
                    String title = String.format("%s%s", "发送人:", resultItem.getCreatorName());
                    if (!TextUtils.isEmpty(title)) {
                        SearchUtils.Range range = SearchUtils.rangeOfKeyword(title, searchKeyWord);
                        if (range != null) {
                            PinItemViewHolder.this.title.setTextAndStyle(title, range.getStart(), range.getEnd() + 1);
                        } else {
                            PinItemViewHolder.this.title.setText(title);
                        }
                    }
                }
            } else {
                if (TextUtils.isEmpty(resultItem.getReceiver_name())) {
                    this.title.setText("接收人:");
                    // Same pattern as the sender branch, with the receiver count appended in
                    // parentheses once the name arrives.
                    UserTask.getInstance().getStaffInfo(resultItem.getReceiver_uid(), new SimpleResultCallback<StaffInfo>() {
                        @Override
                        public void onSuccessOnUiThread(StaffInfo staffInfo) {
                            if (boundItem != resultItem) {
                                return;
                            }
                            // For example, name "Team" and receiver count 3 give "接收人:Team(3)".
                            String title = String.format("%s%s(%s)", "接收人:", staffInfo.getName(), resultItem.getReceiver_count() + "");
                            if (!TextUtils.isEmpty(title)) {
                                SearchUtils.Range range = SearchUtils.rangeOfKeyword(title, searchKeyWord);
                                if (range != null) {
                                    PinItemViewHolder.this.title.setTextAndStyle(title, range.getStart(), range.getEnd() + 1);
                                } else {
                                    PinItemViewHolder.this.title.setText(title);
                                }
                            }
                        }
                    });

                } else {
                    String title = String.format("%s%s(%s)", "接收人:", resultItem.getReceiver_name(), resultItem.getReceiver_count() + "");
                    if (!TextUtils.isEmpty(title)) {
                        SearchUtils.Range range = SearchUtils.rangeOfKeyword(title, searchKeyWord);
                        if (range != null) {
                            // When the keyword is found, the title is cut to start at the match,
                            // which drops the prefix. It is then matched again so the highlight
                            // offsets fit the shorter text; keyword "Team" in "接收人:Team(3)" shows
                            // "Team(3)".
                            String substring = title.substring(range.getStart());
                            SearchUtils.Range range2 = SearchUtils.rangeOfKeyword(substring, searchKeyWord);
                            this.title.setTextAndStyle(substring, range2.getStart(), range2.getEnd() + 1);
                        } else {
                            this.title.setText(title);
                        }
                    }
                }
            }


            String title2 = resultItem.getTitle();
            // contentRange holds the first match found among subject, content and attachment line,
            // in that order; later parts are not checked once it is set.
            SearchUtils.Range contentRange = null;
            if (!TextUtils.isEmpty(title2)) {
                title2 = String.format("%s%s", "主题:", title2);
                SearchUtils.Range titleRange = SearchUtils.rangeOfKeyword(title2, searchKeyWord);
                // A subject without the keyword is dropped. Content is never dropped here, so it
                // can still be shown unstyled.
                if (titleRange == null) {
                    title2 = null;
                } else {
                    contentRange = titleRange;
                }
            }

            String content = resultItem.getContent();
            if (!TextUtils.isEmpty(content)) {
                // Content is matched only when the subject did not match. Its own match is not
                // kept apart from the subject's, which is why content is matched again below.
                if (contentRange == null) {
                    contentRange = SearchUtils.rangeOfKeyword(content, searchKeyWord);
                }
            }

            String adj = null;
            List<PinAttachmentInfo> attachments = resultItem.getAttachments();
            if (attachments != null && attachments.size() > 0) {
                List<String> attachmentNames = new ArrayList<String>();
                for (PinAttachmentInfo info : attachments) {
                    attachmentNames.add(info.getName());
                }
                adj = String.format("%s%s", "附件:", Utils.commonListToString(attachmentNames, ','));
                // The attachment line is matched only when neither earlier part matched; if an
                // earlier part matched, adj is kept unchecked.
                if (contentRange == null) {
                    contentRange = SearchUtils.rangeOfKeyword(adj, searchKeyWord);
                    if (contentRange == null) {
                        adj = null;
                    }
                }
            }

            // With no match anywhere, the raw content is shown unstyled. If the content is null
            // the detail is left empty. With a match, only one line is picked,
            // in the order subject, content, attachments.
            String result = null;
            if (contentRange == null) {
                // "\r\n" is added only for non-null content; null gives "".
                result = content == null ? "" : content + "\r\n";
            } else {
                if (!TextUtils.isEmpty(title2)) {
                    result = title2;
                } else if (!TextUtils.isEmpty(content)) {
                    // Reached when the subject gave nothing. contentRange then came from the
                    // content or, if the content did not match, from the attachment line, which is
                    // then non-null. So adj is picked only in that second case: keyword "doc",
                    // content "hello" and attachment "a.doc" give "附件:a.doc".
                    SearchUtils.Range contentRange2 = SearchUtils.rangeOfKeyword(content, searchKeyWord);
                    if (contentRange2 == null && !TextUtils.isEmpty(adj)) {
                        result = adj;
                    } else {
                        result = content;
                    }

                } else if (!TextUtils.isEmpty(adj)) {
                    result = adj;
                }
            }


            if (contentRange == null) {
                detail_common.setVisibility(View.VISIBLE);
                // Set unstyled because no part contains the keyword, so there is no range to
                // highlight.
                detail_common.setText(result);
            } else {
                if (!TextUtils.isEmpty(result)) {
                    // This assumes the chosen line contains the keyword. If only the attachments
                    // matched and the content is empty, the attachment line is shown.
                    SearchUtils.Range range = SearchUtils.rangeOfKeyword(result, searchKeyWord);
                    detail_common.setVisibility(View.VISIBLE);
                    detail_common.setTextAndStyle(result, range.getStart(), range.getEnd() + 1);
                }
            }

            // Only fixed icons are used here; no avatar is loaded for either type.
            if (resultItem.getType() == 0) {
                portrait.setImageResource(R.drawable.rce_pin_fa);
            } else {
                portrait.setImageResource(R.drawable.rce_pin_shou);
            }
        }
    }

    @Override
    public int getPriority() {
        // Ranks this module against the other search modules.
        return 900;
    }
}
