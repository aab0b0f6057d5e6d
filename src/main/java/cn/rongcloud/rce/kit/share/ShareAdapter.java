/*
 * RecyclerView adapter over a list of conversations, one row each with avatar and title. The list
 * is held by reference: refresh swaps it wholesale and redraws every row, while refreshItem
 * replaces the one entry matching type and target id and redraws only that row. Clicks and long
 * clicks are forwarded, with the holder's current adapter position, to a single optional listener.
 */
package cn.rongcloud.rce.kit.share;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;

import io.rong.imkit.widget.AsyncImageView;
import io.rong.imlib.model.Conversation;

import java.util.List;

/**
 * “分享到”页面的最近会话列表，每行显示会话头像和名称
 */
public class ShareAdapter extends RecyclerView.Adapter<ShareAdapter.ViewHolder> {
    private List<Conversation> conversations;
    private Context context;
    private OnItemClickListener onItemClickListener;

    public ShareAdapter(List<Conversation> conversations, Context context) {
        this.conversations = conversations;
        // The context is used only to inflate rows.
        this.context = context;
    }

    public void refresh(List<Conversation> conversations) {
        this.conversations = conversations;
        notifyDataSetChanged();
    }

    public void refreshItem(Conversation conversation) {
        // Matching is by conversation type plus target id, and the loop stops at the first match.
        // A conversation not in the list is ignored rather than added. Unlike getItemCount, this
        // needs a non-null list.
        for (int i = 0; i < conversations.size(); i++) {
            Conversation item = conversations.get(i);
            if (item.getConversationType() == conversation.getConversationType()
                    && item.getTargetId().equals(conversation.getTargetId())) {
                conversations.set(i, conversation);
                notifyItemChanged(i);
                return;
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.rce_item_share_conversation, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Conversation conversation = conversations.get(position);
        int defaultIcon = conversation.getConversationType() == Conversation.ConversationType.GROUP
                ? R.drawable.rce_ic_group_portrait : R.drawable.rce_default_portrait;
        String portraitUrl = conversation.getPortraitUrl();
        // An empty portrait URL is passed as null so that setAvatar shows defaultIcon: the group
        // icon for GROUP, and the person icon otherwise.
        holder.portrait.setAvatar(TextUtils.isEmpty(portraitUrl) ? null : portraitUrl, defaultIcon);
        String title = conversation.getConversationTitle();
        // An empty title falls back to the target id.
        holder.title.setText(TextUtils.isEmpty(title) ? conversation.getTargetId() : title);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    // The position is read at click time rather than captured at bind time, so it
                    // stays correct after inserts or removals. It can be RecyclerView.NO_POSITION
                    // (-1) while the row is being removed.
                    onItemClickListener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemLongClick(v, holder.getAdapterPosition());
                }
                // Returning true consumes the long press even when no listener is set, so no click
                // follows it.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows zero rows.
        return conversations == null ? 0 : conversations.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        AsyncImageView portrait;
        TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            portrait = (AsyncImageView) itemView.findViewById(R.id.rce_portrait);
            title = (TextView) itemView.findViewById(R.id.rce_title);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }
}
