/*
 * Shows a list of HistoryMsgData entries in a RecyclerView, drawing an entry that holds a Message
 * as a message row and an entry without one as a load-more footer. init must run first, since it
 * creates the backing list and stores the Context used for inflation; only getItemCount and
 * clearData allow for that list still being null. Click and long-click listeners are pushed onto
 * message holders on each bind, while the watermark flag only changes the background of message
 * rows when they are created.
 */
package io.rongcloud.moment.kit.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.rong.imlib.model.Message;
import io.rongcloud.moment.R;
import io.rongcloud.moment.kit.adapter.viewholder.HistoryMsgMoreViewHolder;
import io.rongcloud.moment.kit.adapter.viewholder.HistoryMsgViewHolder;
import io.rongcloud.moment.lib.model.FeedBean;
import io.rongcloud.moment.lib.model.HistoryMsgData;

import java.util.ArrayList;
import java.util.List;

public class HistoryMsgAdapter extends RecyclerView.Adapter {

    private List<HistoryMsgData> data;

    private Context context;

    private static final int MESSAGE_TYPE = 0;

    private static final int FOOT_VIEW = 1;

    private OnItemClickListener itemClickListener;

    private OnItemLongClickListener itemLongClickListener;

    // 开启水印
    private boolean isOpenWaterMark;

    /**
     * Must be called before any other data method, since it allocates the list the others use;
     * calling it again discards the current rows.
     */
    public void init(Context context, boolean isOpenWaterMark) {
        this.context = context;
        data = new ArrayList<>();
        this.isOpenWaterMark = isOpenWaterMark;
    }

    /**
     * Copies the given entries into the internal list, replacing all rows including any footer,
     * then refreshes everything.
     */
    public void setData(List<HistoryMsgData> messages) {
        data.clear();
        data.addAll(messages);
        notifyDataSetChanged();
    }

    public void addData(List<HistoryMsgData> messages) {
        data.addAll(messages);
        notifyDataSetChanged();
    }

    /**
     * Indexes outside 0 to size - 1 are ignored without a notify.
     */
    public void removeData(int position) {
        if (position >= 0 && position <= data.size() - 1) {
            data.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void clearData() {
        if (data != null) {
            data.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if (viewType == MESSAGE_TYPE) {
            View view = LayoutInflater.from(context).inflate(R.layout.rcm_item_layout_history_msg, parent, false);
            holder = new HistoryMsgViewHolder(view);
        } else if (viewType == FOOT_VIEW) {
            View view = LayoutInflater.from(context).inflate(R.layout.rcm_item_layout_history_more, parent, false);
            holder = new HistoryMsgMoreViewHolder(view);
        }
        // 开启水印
        if (isOpenWaterMark) {
            if (holder instanceof HistoryMsgViewHolder) {
                holder.itemView
                        .setBackgroundDrawable(
                                context.getResources().getDrawable(R.drawable.rcm_transparent_bg_selector_item));
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Footer rows need no binding; message rows get their data and the current listeners on
        // every bind, so listener changes reach reused holders on their next bind.
        if (holder instanceof HistoryMsgViewHolder) {
            HistoryMsgViewHolder viewHolder = (HistoryMsgViewHolder) holder;
            viewHolder.bindView(data.get(position));
            viewHolder.setItemClickListener(itemClickListener);
            viewHolder.setItemLongClickListener(itemLongClickListener);
        }
    }

    @Override
    public int getItemCount() {
        if (data == null) {
            return 0;
        } else {
            return data.size();
        }
    }

    public HistoryMsgData getData(int position) {
        return data.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // An entry without a Message is treated as the footer.
        if (data.get(position).getMessage() != null) {
            return MESSAGE_TYPE;
        } else {
            return FOOT_VIEW;
        }
    }

    /**
     * Appends an empty entry, which getItemViewType reports as the footer.
     */
    public void addFootView() {
        HistoryMsgData historyMsgData = new HistoryMsgData();
        data.add(historyMsgData);
        notifyDataSetChanged();
    }

    public void removeFootView() {
        if (getItemCount() == 0) {
            return;
        }
        // Removes the last row only when it is a footer, so calling this with no footer present
        // leaves message rows untouched.
        if (data.get(getItemCount() - 1).getMessage() == null) {
            data.remove(getItemCount() - 1);
            notifyDataSetChanged();
        }
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setItemLongClickListener(OnItemLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

    public interface OnItemClickListener {
        void onItemClicked(FeedBean feedBean);
    }

    public interface OnItemLongClickListener {
        void onItemLongClicked(FeedBean feedBean, Message message, int position);
    }
}
