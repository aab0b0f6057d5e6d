/*
 * Searches the received pin box and renders each hit as a result row. search stores the keyword in
 * searchKeyWord and asks PinTask for inbox matches. The success callback turns an empty list into
 * null and hands it to searchManager, and the count methods treat null as zero rows. Each
 * PinItemViewHolder reads searchKeyWord while binding, so highlighting follows the most recent
 * search. Rows show the sender as title, then only those of subject, content and attachment names
 * that contain the keyword.
 */
package cn.rongcloud.rce.kit.ui.searchx.modules;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.searchx.BackStackManager;
import cn.rongcloud.rce.kit.ui.searchx.common.StyledTextView;
import cn.rongcloud.rce.kit.ui.searchx.viewHolder.BaseResultItemViewHolder;
import cn.rongcloud.rce.kit.ui.searchx.viewHolder.FootViewHolder;
import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.lib.PinTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.model.PinAttachmentInfo;
import cn.rongcloud.rce.lib.model.PinMessageBoxInfo;
import cn.rongcloud.rce.lib.model.PinMessageInfo;
import cn.rongcloud.rce.lib.utils.SearchUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 处理收到的 Pin 消息的搜索
 */
public class PinInBoxSearchModule extends SimpleSearchModule<PinMessageInfo> {
    private static final String TAG = "PinInBoxSearchModule";
    private List<PinMessageInfo> inboxList;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View itemView, int viewType, List resultList) {
        // Result rows and the footer are told apart by layout id, the same id getItemViewType
        // returns; any other id yields null.
        if (viewType == R.layout.rce_searchx_fragment_pin_result_item) {
            return new PinItemViewHolder(itemView, false);
        }
        if (viewType == R.layout.rce_searchx_item_footview) {
            return new FootViewHolder(itemView, resultList);
        }
        return null;
    }

    @Override
    public void search(final String keyword) {
        // Set before the request so that rows bound from this search highlight the same keyword.
        searchKeyWord = keyword;

        // searchManager hears back only through this success callback.
        PinTask.getInstance().pinSearch(PinTask.PinBoxType.INBOX.getValue(), keyword, 0, 0, 0, 0, new SimpleResultCallback<PinMessageBoxInfo>() {
            @Override
            public void onSuccessOnUiThread(PinMessageBoxInfo message) {
                inboxList = message.getPinMessageInfos();
                // An empty result becomes null; getItemCount and getTotalSearchResultCount both
                // report 0 for null.
                if (inboxList.size() == 0) {
                    inboxList = null;
                }
                searchManager.onModuleSearchComplete(PinInBoxSearchModule.this, keyword,
                        inboxList);
            }
        });
    }

    @Override
    public int getItemViewType(PinMessageInfo result, int position) {
        return R.layout.rce_searchx_fragment_pin_result_item;
    }

    /**
     * Footer rows carry no PinMessageInfo, so they are told only whether more results are loading;
     * every other holder is taken to be a PinItemViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, PinMessageInfo result, boolean more) {
        if (holder instanceof FootViewHolder) {
            ((FootViewHolder) holder).update(more);
        } else {
            ((PinItemViewHolder) holder).update(result);
        }
    }

    @Override
    public int getTotalSearchResultCount(List resultList) {
        return resultList == null ? 0 : resultList.size();
    }

    @Override
    public String getSearchWord() {
        return searchKeyWord;
    }

    /**
     * Tapping a received pin result does nothing.
     */
    @Override
    public void onItemClick(Context context, BackStackManager backStackManager, PinMessageInfo item) {
    }

    @Override
    public int getItemCount(List resultList) {
        return resultList == null ? 0 : resultList.size();
    }

    /**
     * Nothing in this class advances pageOffset, since changeOffset is empty, so getPageOffset
     * reports 0 after a reset.
     */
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
        return context.getString(R.string.rce_search_category_pin);
    }


    @Override
    public String getCategoryName(Context context) {
        // A literal label rather than a string resource.
        return "收到的";
    }

    /**
     * Non-static inner class so update can read the module's searchKeyWord; title and portrait
     * come from BaseResultItemViewHolder.
     */
    protected class PinItemViewHolder extends BaseResultItemViewHolder<PinMessageInfo> {
        private StyledTextView detail_common;

        public PinItemViewHolder(View itemView, boolean bSetPadding) {
            super(itemView, bSetPadding);
            detail_common = (StyledTextView) itemView.findViewById(R.id.rce_detail);
        }

        @Override
        public void update(PinMessageInfo resultItem) {
            // 标题栏
            String creatorName = resultItem.getCreatorName() == null? "" : resultItem.getCreatorName();
            // The prefix makes title non-empty, so the check below always passes. A null creator
            // name still gives the bare prefix "发送人:", which is highlighted only if the keyword
            // occurs in the prefix itself.
            String title = String.format("%s%s", "发送人:", creatorName);
            if (!TextUtils.isEmpty(title)) {
                SearchUtils.Range range = SearchUtils.rangeOfKeyword(title, searchKeyWord);
                if (range != null) {
                    this.title.setTextAndStyle(title, range.getStart(), range.getEnd() + 1);
                } else {
                    this.title.setText(title);
                }
            }

            // Subject, content and attachment line are each kept only if they contain the keyword;
            // a part without a match becomes null and is left out of the detail.
            String title2 = resultItem.getTitle();
            if (!TextUtils.isEmpty(title2)) {
                title2 = String.format("%s%s", "主题:", title2);
                SearchUtils.Range titleRange = SearchUtils.rangeOfKeyword(title2, searchKeyWord);
                if (titleRange == null) {
                    title2 = null;
                }
            }

            String content = resultItem.getContent();
            if (!TextUtils.isEmpty(content)) {
                SearchUtils.Range contentRange = SearchUtils.rangeOfKeyword(content, searchKeyWord);
                if (contentRange == null) {
                    content = null;
                }
            }

            String adj = null;
            List<PinAttachmentInfo> attachments = resultItem.getAttachments();
            if (attachments != null && attachments.size() > 0) {
                List<String> attachmentNames = new ArrayList<String>();
                for (PinAttachmentInfo info : attachments) {
                    attachmentNames.add(info.getName());
                }
                // For attachments "a.doc" and "b.pdf", the line is "附件:" followed by both names
                // joined with ','. This whole line, prefix included, is what the keyword is
                // matched against.
                adj = String.format("%s%s", "附件:", Utils.commonListToString(attachmentNames, ','));
                SearchUtils.Range adjRange = SearchUtils.rangeOfKeyword(adj, searchKeyWord);
                if (adjRange == null) {
                    adj = null;
                }
            }

            // Kept parts are appended in a fixed order (subject, content, attachments), each
            // ending in "\r\n". For keyword "doc" with subject "Plan", content "see doc" and
            // attachment "a.doc", the result is "see doc\r\n附件:a.doc\r\n".
            StringBuilder stringBuilder = new StringBuilder();
            if (!TextUtils.isEmpty(title2)) {
                stringBuilder.append(title2 + "\r\n");
            }

            if (!TextUtils.isEmpty(content)) {
                stringBuilder.append(content + "\r\n");
            }

            if (!TextUtils.isEmpty(adj)) {
                stringBuilder.append(adj + "\r\n");
            }
            String result = stringBuilder.toString();
            if (!TextUtils.isEmpty(result)) {
                // Every appended part matched on its own, so the joined text contains the keyword;
                // an empty result hides the detail view instead.
                SearchUtils.Range range = SearchUtils.rangeOfKeyword(result, searchKeyWord);
                detail_common.setVisibility(View.VISIBLE);
                detail_common.setTextAndStyle(result, range.getStart(), range.getEnd() + 1);
            } else {
                detail_common.setVisibility(View.GONE);
            }

            // Type 0 loads the creator's portrait with rce_pin_fa as fallback; any other type
            // shows the fixed rce_pin_shou icon.
            if (resultItem.getType() == 0) {
                portrait.setAvatar(resultItem.getCreatorPortrait(), R.drawable.rce_pin_fa);
            } else {
                portrait.setImageResource(R.drawable.rce_pin_shou);
            }
        }
    }

    /**
     * Ranks this module against the other search modules.
     */
    @Override
    public int getPriority() {
        return 902;
    }
}
