/*
 * Lays out the main moment feed the same way as the per-user list: a row's itemType is its view
 * type, and ItemType maps it to a layout and holder on create and to a cast and bind call on bind.
 * The header and the four content kinds receive the click listener, while deleted, footer and
 * empty rows are inflated but never bound. getItem gives the FeedBean behind a position, or null
 * when there is none.
 */
package io.rongcloud.moment.kit.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.rongcloud.moment.R;
import io.rongcloud.moment.kit.adapter.viewholder.DeletedViewHolder;
import io.rongcloud.moment.kit.adapter.viewholder.EmptyFeedViewHolder;
import io.rongcloud.moment.kit.adapter.viewholder.FooterViewHolder;
import io.rongcloud.moment.kit.adapter.viewholder.PublicHeaderViewHolder;
import io.rongcloud.moment.kit.adapter.viewholder.PublicTxtImgViewHolder;
import io.rongcloud.moment.kit.views.PCPopupWindows;
import io.rongcloud.moment.lib.model.FeedBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 主页朋友圈 Adapter
 */
public class PublicMomentAdapter extends RecyclerView.Adapter {

    /**
     * Replaced by the constructor's list and kept by reference, so later changes the caller makes
     * to that list are what this adapter shows.
     */
    private List<MomentItemModel> mItemsData = new ArrayList<>();
    private OnItemClickListener mOnItemClickListener;

    public PublicMomentAdapter(List<MomentItemModel> data, OnItemClickListener onItemClickListener) {
        this.mItemsData = data;
        this.mOnItemClickListener = onItemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder holder;
        // Unknown values such as 42 map to TYPE_DELETE.
        ItemType itemType = ItemType.getItemType(viewType);
        switch (itemType) {
            case TYPE_HEADER_COVER:
                View view = inflater.inflate(R.layout.rcm_item_layout_header_main, parent, false);
                // The listener is attached by a setter right after construction, since this
                // holder's constructor takes only the view.
                holder = new PublicHeaderViewHolder(view);
                ((PublicHeaderViewHolder) holder).setOnItemClickListener(mOnItemClickListener);
                break;
            case TYPE_TEXT:
            case TYPE_IMAGE:
            case TYPE_VIDEO:
            case TYPE_TEXT_AND_IMAGE:
                View txtImgView = inflater.inflate(R.layout.rcm_item_layout_feed, parent, false);
                holder = new PublicTxtImgViewHolder(txtImgView);
                ((PublicTxtImgViewHolder) holder).setOnItemClickListener(mOnItemClickListener);
                break;
            case TYPE_DELETE:
                View deleteView = inflater.inflate(R.layout.rcm_item_layout_deleted, parent, false);
                holder = new DeletedViewHolder(deleteView);
                break;
            case TYPE_FOOTER_COVER:
                View footerView = inflater.inflate(R.layout.rcm_item_layout_footer, parent, false);
                holder = new FooterViewHolder(footerView);
                break;
            case TYPE_EMPTY:
                View emptyView = inflater.inflate(R.layout.rcm_item_layout_empty_feed, parent, false);
                holder = new EmptyFeedViewHolder(emptyView);
                break;
            // Reached for TYPE_YEAR, which has no case above, so a year row gets the deleted
            // layout.
            default:
                View defaultView = inflater.inflate(R.layout.rcm_item_layout_deleted, parent, false);
                holder = new DeletedViewHolder(defaultView);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The type comes from the model, not the holder, so a model whose type changed without a
        // notify call would hit the wrong cast below.
        int viewType = this.mItemsData.get(position).getItemType();
        ItemType itemType = ItemType.getItemType(viewType);
        switch (itemType) {
            case TYPE_HEADER_COVER:
                // The header row must be a MomentHeaderModel instance, or this cast throws
                // ClassCastException.
                MomentHeaderModel headerModel = (MomentHeaderModel) this.mItemsData.get(position);
                PublicHeaderViewHolder headerHolder = ((PublicHeaderViewHolder) holder);
                headerHolder.bindView(headerModel);
                break;
            case TYPE_TEXT:
            case TYPE_IMAGE:
            case TYPE_VIDEO:
            case TYPE_TEXT_AND_IMAGE:
                PublicTxtImgViewHolder txtImgHolder = (PublicTxtImgViewHolder) holder;
                txtImgHolder.bindView(this.mItemsData.get(position));
                break;
            // Deleted, footer, empty and year rows are not bound here.
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return this.mItemsData.size();
    }

    @Override
    public int getItemViewType(int position) {
        return this.mItemsData.get(position).getItemType();
    }

    /**
     * Returns null for a position at or past the end, for example 5 in a 5-item list; a negative
     * position still throws from List.get. Rows whose model holds no FeedBean also give null.
     */
    public FeedBean getItem(int position) {
        if (position >= mItemsData.size()) {
            return null;
        }
        return mItemsData.get(position).getFeedBean();
    }

    /**
     * Handed to the header and feed holders on creation; the adapter itself calls none of these
     * methods.
     */
    public interface OnItemClickListener {
        void onCoverClicked(View view);

        void onHeaderPortraitClick();

        void onNameOrPortraitClicked(View view, String userId);

        void onContentLongClicked(String content);//朋友圈内容文本长按

        void onCommentItemLongClicked(String content);//评论文本长按

        void onContentExpandClick(int position, boolean isExpand);//全文与收起

        void onPraiseButtonClicked(int position);//点赞

        void onCommentButtonClicked(int position);//评论

        void onDeleteFeedClicked(int position);//删除朋友圈

        /**
         * distanceToBottom is the pixel distance from the clicked comment's bottom to the bottom of
         * the comment block.
         */
        void onCommentItemClicked(int position, long commentId, int distanceToBottom);//评论点击

        void onPopUpWindowClicked(PCPopupWindows pop, int feedPosition);//赞评点击

        void onMessageUnReadClicked(int count);//当前用户头像上的未读小红点点击

        void onContainerItemClicked(int feedPosition, int position, String url);//朋友圈图片，链接的点击事件
    }

}
