/*
 * Searches the sent pin box and renders each hit as a result row. search records searchKeyWord and
 * queries PinTask for the outbox. The success callback replaces an empty list with null before
 * passing it to searchManager, and the null-tolerant count methods turn that into zero rows.
 * PinItemViewHolder builds a receiver title, then a detail block from the parts that contain
 * searchKeyWord. For non-zero types it reads the receiver's staff record to load an avatar.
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
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.model.PinAttachmentInfo;
import cn.rongcloud.rce.lib.model.PinMessageBoxInfo;
import cn.rongcloud.rce.lib.model.PinMessageInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.utils.SearchUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 处理发出的 Pin 消息的搜索
 */
public class PinOutBoxSearchModule extends SimpleSearchModule<PinMessageInfo> {
    private static final String TAG = "PinOutBoxSearchModule";
    private List<PinMessageInfo> outboxList;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View itemView, int viewType, List resultList) {
        // The layout id doubles as the view type, matching getItemViewType; an unknown id gives
        // null.
        if (viewType == R.layout.rce_searchx_fragment_pin_outbox_result_item) {
            return new PinItemViewHolder(itemView, false);
        }
        if (viewType == R.layout.rce_searchx_item_footview) {
            return new FootViewHolder(itemView, resultList);
        }
        return null;
    }

    @Override
    public void search(final String keyword) {
        // Stored first because view holders highlight with this field when rows bind.
        searchKeyWord = keyword;
        // Only the success callback calls searchManager here.
        PinTask.getInstance().pinSearch(PinTask.PinBoxType.OUTBOX.getValue(), keyword, 0, 0, 0, 0, new SimpleResultCallback<PinMessageBoxInfo>() {
            @Override
            public void onSuccessOnUiThread(PinMessageBoxInfo message) {
                outboxList = message.getPinMessageInfos();
                // Zero hits are sent as null; getItemCount and getTotalSearchResultCount map null
                // to 0.
                if (outboxList.size() == 0) {
                    outboxList = null;
                }
                searchManager.onModuleSearchComplete(PinOutBoxSearchModule.this, keyword,
                        outboxList);
            }
        });
    }

    @Override
    public int getItemViewType(PinMessageInfo result, int position) {
        return R.layout.rce_searchx_fragment_pin_outbox_result_item;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, PinMessageInfo result, boolean more) {
        // Footer rows get only the more flag; every non-footer holder must be a PinItemViewHolder
        // for the cast to hold.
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
     * Tapping a sent pin result does nothing.
     */
    @Override
    public void onItemClick(Context context, BackStackManager backStackManager, PinMessageInfo item) {
    }

    @Override
    public int getItemCount(List resultList) {
        return resultList == null ? 0 : resultList.size();
    }

    @Override
    public void resetOffset() {
        // pageOffset is only reset in this class; changeOffset is empty, so the offset is never
        // advanced here.
        pageOffset = 0;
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
    public void changeOffset() {
    }

    @Override
    public int getPriority() {
        // Ranks this module against the other search modules.
        return 901;
    }

    @Override
    public String getCategoryName(Context context) {
        // A literal label, not a string resource.
        return "发出的";
    }

    /**
     * Inner class so update can use the module's searchKeyWord; title and portrait are inherited
     * from BaseResultItemViewHolder.
     */
    protected class PinItemViewHolder extends BaseResultItemViewHolder<PinMessageInfo> {
        private StyledTextView detail_common;

        public PinItemViewHolder(View itemView, boolean bSetPadding) {
            super(itemView, bSetPadding);
            detail_common = (StyledTextView) itemView.findViewById(R.id.rce_detail);
        }

        @Override
        public void update(PinMessageInfo resultItem) {
            String receiver_name = resultItem.getReceiver_name() == null ? "" : resultItem.getReceiver_name();
            // A null receiver name leaves only the "接收人:" prefix. The prefix keeps title
            // non-empty, so the highlight step always runs.
            String title = String.format("%s%s", "接收人:", receiver_name);
            if (!TextUtils.isEmpty(title)) {
                SearchUtils.Range range = SearchUtils.rangeOfKeyword(title, searchKeyWord);
                if (range != null) {
                    this.title.setTextAndStyle(title, range.getStart(), range.getEnd() + 1);
                } else {
                    this.title.setText(title);
                }
            }

            // Subject, content and attachment line each survive only if the keyword occurs in
            // them. Otherwise they become null and are skipped when the detail is built.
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
                // The attachment line is "附件:" plus the names joined with ','. For example,
                // "a.doc" and "b.pdf" are matched together as one string.
                adj = String.format("%s%s", "附件:", Utils.commonListToString(attachmentNames, ','));
                SearchUtils.Range adjRange = SearchUtils.rangeOfKeyword(adj, searchKeyWord);
                if (adjRange == null) {
                    adj = null;
                }
            }
            // Surviving parts go in the order subject, content, attachments, each followed by
            // "\r\n". Subject "Q3" with keyword "Q3" and unmatched content gives "主题:Q3\r\n".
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
                // Each part in result matched on its own, so the keyword is present; with nothing
                // kept, the detail is hidden.
                SearchUtils.Range range = SearchUtils.rangeOfKeyword(result, searchKeyWord);
                detail_common.setVisibility(View.VISIBLE);
                detail_common.setTextAndStyle(result, range.getStart(), range.getEnd() + 1);
            } else {
                detail_common.setVisibility(View.GONE);
            }

            // Type 0 shows the fixed rce_pin_fa icon. Other types look up the receiver's StaffInfo
            // through getStaffInfoFromDB, which returns directly during binding, and load its
            // portrait with rce_pin_shou as fallback.
            if (resultItem.getType() == 0) {
                portrait.setImageResource(R.drawable.rce_pin_fa);
            } else {
                StaffInfo receiver = UserTask.getInstance().getStaffInfoFromDB(resultItem.getReceiver_uid());
                portrait.setAvatar(receiver.getPortraitUrl(), R.drawable.rce_pin_shou);
            }
        }
    }
}
