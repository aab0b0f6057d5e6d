/*
 * Lays out one user's moment list: each MomentItemModel's itemType is returned as the view type,
 * mapped through ItemType in onCreateViewHolder to a layout and holder, and mapped again in
 * onBindViewHolder to choose the cast and bind call. Header rows get the user ID and the click
 * listener, and the four content kinds share one holder that also gets the listener. Year rows are
 * bound with their model, while deleted, footer and empty rows are only inflated. Values ItemType
 * does not know come back as TYPE_DELETE, so they show the deleted layout.
 */
package io.rongcloud.moment.kit.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.rongcloud.moment.R;
import io.rongcloud.moment.kit.adapter.viewholder.DeletedViewHolder;
import io.rongcloud.moment.kit.adapter.viewholder.DetailMomentYearHolder;
import io.rongcloud.moment.kit.adapter.viewholder.EmptyFeedViewHolder;
import io.rongcloud.moment.kit.adapter.viewholder.FooterViewHolder;
import io.rongcloud.moment.kit.adapter.viewholder.PrivateHeaderViewHolder;
import io.rongcloud.moment.kit.adapter.viewholder.PrivateTxtImgViewHolder;

import java.util.ArrayList;
import java.util.List;

public class PrivateMomentAdapter extends RecyclerView.Adapter {

    /**
     * The initial empty list is replaced by the constructor's argument and kept by reference, so
     * changes the caller makes to that list are what the adapter shows.
     */
    private List<MomentItemModel> mItemList = new ArrayList<>();//数据列表

    private String userId;//用户 ID

    private OnItemClickListener mOnItemClickListener;//item的点击事件监听

    public PrivateMomentAdapter(List<MomentItemModel> itemList, String id, OnItemClickListener onItemClickListener) {
        this.mItemList = itemList;
        this.userId = id;
        this.mOnItemClickListener = onItemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder holder;
        // getItemType never returns null: an unknown viewType such as 42 yields TYPE_DELETE and so
        // the deleted layout.
        ItemType itemType = ItemType.getItemType(viewType);
        switch (itemType) {
            case TYPE_HEADER_COVER:
                View headerView = inflater.inflate(R.layout.rcm_item_layout_header_someone, parent, false);
                holder = new PrivateHeaderViewHolder(headerView,userId,mOnItemClickListener);
                break;
            case TYPE_TEXT:
            case TYPE_IMAGE:
            case TYPE_VIDEO:
            case TYPE_TEXT_AND_IMAGE:
                View txtImgView = inflater.inflate(R.layout.rcm_item_layout_someone_feed, parent, false);
                holder = new PrivateTxtImgViewHolder(txtImgView, mOnItemClickListener);
                break;
            case TYPE_DELETE:
                View deleteView = inflater.inflate(R.layout.rcm_item_layout_deleted, parent, false);
                holder = new DeletedViewHolder(deleteView);
                break;
            case TYPE_FOOTER_COVER:
                View footerView = inflater.inflate(R.layout.rcm_item_layout_footer, parent, false);
                holder = new FooterViewHolder(footerView);
                break;
            case TYPE_YEAR:
                View yearView = inflater.inflate(R.layout.rcm_item_layout_someone_year, parent, false);
                holder = new DetailMomentYearHolder(yearView);
                break;
            case TYPE_EMPTY:
                View emptyView = inflater.inflate(R.layout.rcm_item_layout_empty_feed, parent, false);
                holder = new EmptyFeedViewHolder(emptyView);
                break;
            default:
                View defaultView = inflater.inflate(R.layout.rcm_item_layout_deleted, parent, false);
                holder = new DeletedViewHolder(defaultView);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The type is read again from the model rather than from the holder, so the model at this
        // position must still have the type the holder was created for, or the cast below throws
        // ClassCastException.
        int viewType = this.mItemList.get(position).getItemType();
        ItemType itemType = ItemType.getItemType(viewType);
        switch (itemType) {
            case TYPE_HEADER_COVER:
                // Header rows must be MomentHeaderModel instances; a plain MomentItemModel
                // carrying TYPE_HEADER_COVER would fail this cast.
                MomentHeaderModel headerModel = (MomentHeaderModel) this.mItemList.get(position);
                PrivateHeaderViewHolder headerHolder = ((PrivateHeaderViewHolder) holder);
                headerHolder.bindView(headerModel);
                break;
            case TYPE_TEXT:
            case TYPE_IMAGE:
            case TYPE_VIDEO:
            case TYPE_TEXT_AND_IMAGE:
                PrivateTxtImgViewHolder txtImgHolder = (PrivateTxtImgViewHolder) holder;
                txtImgHolder.bindView(this.mItemList.get(position));
                break;
            case TYPE_YEAR:
                DetailMomentYearHolder yearHolder = (DetailMomentYearHolder) holder;
                yearHolder.bindView(this.mItemList.get(position));
                break;
            // Deleted, footer and empty rows are not bound, so their holders keep what the layout
            // shows.
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return this.mItemList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the raw integer unchanged; the mapping to ItemType happens in the create and
        // bind methods.
        return this.mItemList.get(position).getItemType();
    }

    /**
     * Handed to the header and feed holders created above; the adapter itself calls none of these
     * methods.
     */
    public interface OnItemClickListener {
        void onCoverClicked(View view);//封面点击事件

        void onPortraitClicked(View view, String userId);//头像点击事件

        void onItemClick(int position);//item点击事件

        void onCreateFeedClicked();//创建新朋友圈
    }
}
