/*
 * Lays out the forward target list from a flat list of models, mapping each model's class to one
 * of three row kinds: entry rows with a title, plain divider rows, and recent conversation rows.
 * The caller builds the models, sets them and refreshes the adapter; each model carries its own
 * click listener, which binding attaches to the row. Whether recent rows show a check mark is
 * asked of the hosting activity at each bind, so a change of mode shows only after the rows are
 * refreshed.
 */
package cn.rongcloud.rce.kit.ui.forward;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.lib.model.GroupInfo;

import io.rong.imkit.widget.AsyncImageView;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

/**
 * 转发页面列表：顶部的“创建新聊天”/“选择群聊”入口、分隔条和最近会话。
 * 最近会话行在多选模式（ForwardActivity.isMulti()）下显示勾选框。
 */
public class ForwardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_SELECT = 0;
    private static final int TYPE_DIVIDER = 1;
    private static final int TYPE_RECENT = 2;

    /**
     * Also used by isMulti to reach the hosting ForwardActivity; any other context means single
     * mode.
     */
    private Context context;
    private List<ListItemModel> modelList = new ArrayList<>();

    public ForwardAdapter(Context context) {
        this.context = context;
    }

    public void setModelList(List<ListItemModel> modelList) {
        // Stores the caller's list itself, not a copy, so later changes to it show after the next
        // refresh; a null list gives an empty adapter.
        this.modelList = modelList;
    }

    public List<? extends ListItemModel> getModelList() {
        return modelList;
    }

    @Override
    public int getItemViewType(int position) {
        ListItemModel model = modelList.get(position);
        // SelectModel and DividerModel are tested first; every other model, whatever its class,
        // counts as a recent conversation, and binding then casts it to RecentContactModel.
        if (model instanceof SelectModel) {
            return TYPE_SELECT;
        } else if (model instanceof DividerModel) {
            return TYPE_DIVIDER;
        }
        return TYPE_RECENT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_SELECT) {
            return new SelectViewHolder(inflater.inflate(R.layout.rce_item_forward_select, parent, false));
        } else if (viewType == TYPE_DIVIDER) {
            // RecyclerView.ViewHolder is abstract, so the divider row uses an empty anonymous
            // subclass; onBindViewHolder binds nothing to it.
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.rce_item_divider_20, parent, false)) {
            };
        }
        return new RecentViewHolder(inflater.inflate(R.layout.rce_image_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ListItemModel model = modelList.get(position);
        if (holder instanceof SelectViewHolder) {
            ((SelectViewHolder) holder).titleTextView.setText(model.getName());
            // The entry's listener is set again on every bind because a recycled holder may have
            // shown a different entry.
            holder.itemView.setOnClickListener(model.listener);
        } else if (holder instanceof RecentViewHolder) {
            ((RecentViewHolder) holder).update((RecentContactModel) model);
        }
    }

    @Override
    public int getItemCount() {
        return modelList == null ? 0 : modelList.size();
    }

    private boolean isMulti() {
        // Read on every bind, so rows reflect the activity's current mode once they are rebound.
        return context instanceof ForwardActivity && ((ForwardActivity) context).isMulti();
    }

    class SelectViewHolder extends RecyclerView.ViewHolder {
        TextView titleTextView;

        SelectViewHolder(View itemView) {
            super(itemView);
            titleTextView = (TextView) itemView.findViewById(R.id.rce_title);
        }
    }

    class RecentViewHolder extends RecyclerView.ViewHolder {
        AsyncImageView portraitImageView;
        TextView nameTextView;
        TextView detailTextView;
        TextView groupTypeTextView;
        CheckBox checkBox;

        RecentViewHolder(View itemView) {
            super(itemView);
            portraitImageView = (AsyncImageView) itemView.findViewById(R.id.rce_portrait);
            nameTextView = (TextView) itemView.findViewById(R.id.rce_title);
            detailTextView = (TextView) itemView.findViewById(R.id.rce_detail);
            groupTypeTextView = (TextView) itemView.findViewById(R.id.my_group_type);
            checkBox = (CheckBox) itemView.findViewById(R.id.rce_checkbox);
            // Recent rows in this list never show the delete button or the detail line, so both
            // are hidden once when the holder is made.
            itemView.findViewById(R.id.rce_delete).setVisibility(View.GONE);
            detailTextView.setVisibility(View.GONE);
        }

        void update(RecentContactModel model) {
            portraitImageView.setAvatar(model.getPortraitUri(), model.getDefaultIcon());
            nameTextView.setText(model.getName());
            // Department, company and all-staff groups get a text tag; any other value, null
            // included, hides the tag so a recycled row loses an earlier one.
            if (model.getGroupType() == GroupInfo.GroupType.DEPARTMENT) {
                groupTypeTextView.setVisibility(View.VISIBLE);
                groupTypeTextView.setText(R.string.rce_group_tag_department);
            } else if (model.getGroupType() == GroupInfo.GroupType.COMPANY) {
                groupTypeTextView.setVisibility(View.VISIBLE);
                groupTypeTextView.setText(R.string.rce_group_tag_company);
            } else if (model.getGroupType() == GroupInfo.GroupType.ALL) {
                groupTypeTextView.setVisibility(View.VISIBLE);
                groupTypeTextView.setText(R.string.rce_group_tag_all);
            } else {
                groupTypeTextView.setVisibility(View.GONE);
            }
            if (isMulti()) {
                checkBox.setVisibility(View.VISIBLE);
                // The check state is drawn through the background image, not the CheckBox's own
                // checked state, so only the model's isChecked decides which image shows.
                checkBox.setBackgroundResource(model.isChecked() ? R.drawable.rce_ic_checkbox_full : R.drawable.rce_ic_checkbox_none);
            } else {
                checkBox.setVisibility(View.GONE);
            }
            itemView.setOnClickListener(model.listener);
        }
    }

    /**
     * Common fields for every row model; listener is what the row runs when tapped, and in this
     * file only RecentContactModel offers a setter for id.
     */
    public static abstract class ListItemModel {
        protected String id;
        protected String name;
        protected View.OnClickListener listener;
        protected boolean checked;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setListener(View.OnClickListener listener) {
            this.listener = listener;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }
    }

    /**
     * 最近会话（单聊或群聊）
     */
    public static class RecentContactModel extends ListItemModel {
        private Conversation.ConversationType conversationType;
        private String portraitUri;
        private GroupInfo.GroupType groupType;

        public void setId(String id) {
            this.id = id;
        }

        public Conversation.ConversationType getConversationType() {
            return conversationType;
        }

        public void setConversationType(Conversation.ConversationType conversationType) {
            this.conversationType = conversationType;
        }

        public String getPortraitUri() {
            return portraitUri;
        }

        public void setPortraitUri(String portraitUri) {
            // Empty strings are stored as null, so the avatar view gets a single value meaning no
            // portrait.
            this.portraitUri = TextUtils.isEmpty(portraitUri) ? null : portraitUri;
        }

        public GroupInfo.GroupType getGroupType() {
            return groupType;
        }

        public void setGroupType(GroupInfo.GroupType groupType) {
            this.groupType = groupType;
        }

        public int getDefaultIcon() {
            // Group conversations fall back to the group icon; every other conversation type, or
            // none, falls back to the personal portrait.
            return conversationType == Conversation.ConversationType.GROUP
                    ? R.drawable.rce_ic_group_portrait : R.drawable.rce_default_portrait;
        }
    }

    /**
     * 顶部入口：“创建新聊天”、“选择群聊”、“更多联系人”
     */
    public static class SelectModel extends ListItemModel {
        /**
         * The title goes into the shared name field, which binding shows in the entry row.
         */
        public SelectModel(String title, View.OnClickListener listener) {
            this.name = title;
            this.listener = listener;
        }
    }

    public static class DividerModel extends ListItemModel {
        /**
         * Carries no data; only its class matters, for getItemViewType.
         */
        public DividerModel() {
        }
    }
}
