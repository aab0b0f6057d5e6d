/*
 * Shows a list of group rows to pick as forwarding targets in a RecyclerView. The adapter holds a
 * list of ForwardGroupModel entries that setModelList replaces as a whole, which redraws every
 * row. ForwardGroupViewHolder reads the model at its bound position and fills in the portrait, the
 * trimmed name, the member count, the group-type tag and the checkbox state, then attaches the
 * model's click listener to the row. When a group has no portrait, the holder asks GroupTask to
 * generate one asynchronously and stores the result back in the model so later binds reuse it. The
 * watermark feature flag is read once at construction and only changes the row background.
 */
package cn.rongcloud.rce.kit.ui.forward;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.model.GroupInfo;

import io.rong.imkit.widget.AsyncImageView;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

public class ForwardSelectGroupAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<ForwardGroupModel> modelList;
    /**
     * Read once from FeatureConfigManager when the adapter is built, so changing the watermark
     * feature later has no effect on this adapter's rows.
     */
    private boolean isOpenWaterMark;

    public ForwardSelectGroupAdapter(Context context) {
        this.context = context;
        modelList = new ArrayList<>();
        isOpenWaterMark = FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_WATER_MARK_ENABLE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same image-list layout, so viewType is ignored and one holder class
        // serves all positions.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rce_image_list_item, parent, false);
        RecyclerView.ViewHolder holder = new ForwardGroupViewHolder(view);
        // With the watermark enabled, rows get the transparent hover selector in place of the
        // layout's own background.
        if (isOpenWaterMark) {
            if (holder instanceof ForwardGroupViewHolder) {
                holder.itemView.setBackground(context.getResources().getDrawable(R.drawable.rce_selector_item_hover_transparent));
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int pos) {
        if (viewHolder instanceof ForwardGroupViewHolder) {
            ((ForwardGroupViewHolder) viewHolder).update(pos);
        }
    }

    @Override
    public int getItemCount() {
        return modelList.size();
    }

    /**
     * Returns the live backing list, not a copy; a caller that changes it must call
     * notifyDataSetChanged or a finer notify method itself.
     */
    public List<ForwardGroupModel> getModelList() {
        return modelList;
    }

    /**
     * Keeps the caller's list by reference and redraws every row, so later edits to that list
     * appear on the next bind.
     */
    public void setModelList(List<ForwardGroupModel> modelList) {
        this.modelList = modelList;
        notifyDataSetChanged();
    }

    public class ForwardGroupViewHolder extends RecyclerView.ViewHolder {

        private AsyncImageView portraitImageView;
        private TextView nameTextView;
        private TextView detailTextView;
        private TextView groupTypeTextView;
        private CheckBox checkBox;
        private View view;
        /**
         * The model this holder was last bound to; the async portrait callback compares against it
         * to detect that the holder was recycled.
         */
        private ForwardGroupModel boundModel;

        public ForwardGroupViewHolder(View itemView) {
            super(itemView);

            checkBox = (CheckBox) itemView.findViewById(R.id.rce_checkbox);
            portraitImageView = (AsyncImageView) itemView.findViewById(R.id.rce_portrait);
            nameTextView = (TextView) itemView.findViewById(R.id.rce_title);
            detailTextView = (TextView) itemView.findViewById(R.id.rce_detail);
            groupTypeTextView = (TextView) itemView.findViewById(R.id.my_group_type);

            // The delete icon is never shown in this list, and the checkbox starts hidden until
            // update shows it for multi-select models.
            itemView.findViewById(R.id.rce_delete).setVisibility(View.GONE);
            checkBox.setVisibility(View.GONE);
            this.view = itemView;
        }

        public void update(int pos) {
            final ForwardGroupModel model = modelList.get(pos);
            boundModel = model;
            // If no portrait exists for the stored URI, GroupTask generates a group portrait and
            // delivers it on the UI thread; otherwise the stored URI is shown, with the model's
            // default icon as fallback.
            if (!GroupTask.getInstance().isGroupPortraitExist(model.getPortraitUri())) {
                GroupTask.getInstance().generateAndRefreshGroupPortrait(model.getId(), new SimpleResultCallback<Uri>() {
                    @Override
                    public void onSuccessOnUiThread(Uri portraitUri) {
                        // This callback can arrive after the holder has been recycled for another
                        // row, so the avatar is only set if the holder still shows this model.
                        if (boundModel == model) {
                            portraitImageView.setAvatar(portraitUri);
                        }
                        // Caching the generated URI in the model lets the next bind take the else
                        // branch and skip regeneration, even when this holder has since moved to
                        // another row.
                        model.setPortraitUri(portraitUri.toString());
                    }
                });
            } else {
                portraitImageView.setAvatar(model.getPortraitUri(), model.getDefaultIcon());
            }

            // Text from the first opening parenthesis onward is dropped; for example, "Design
            // Team(12)" shows as "Design Team", and a name that starts with "(" shows as empty.
            if (model.getName().contains("(")) {
                nameTextView.setText(model.getName().substring(0, model.getName().indexOf("(")));
            } else {
                nameTextView.setText(model.getName());
            }
            // The member count is inserted into the rce_member_count format string.
            detailTextView.setText(String.format(itemView.getContext().getString(R.string.rce_member_count),
                    model.getMemberCnt()));
            // Department, company and all-staff groups get a text tag; any other type, including
            // null, hides the tag so that a recycled row does not keep an old one.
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
            // The listener is set again on every bind so that clicks stay tied to the current
            // model when the holder is reused.
            view.setOnClickListener(model.getListener());
            // The checked state is shown by swapping the checkbox background drawable; the
            // CheckBox's own checked state is not touched here.
            if (model.isMulti) {
                checkBox.setVisibility(View.VISIBLE);
                if (model.isChecked()) {
                    checkBox.setBackgroundResource(R.drawable.rce_ic_checkbox_full);
                } else {
                    checkBox.setBackgroundResource(R.drawable.rce_ic_checkbox_none);
                }
            } else {
                checkBox.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Data for one row: its display fields, the click listener to attach, and the multi-select
     * flags. isMulti defaults to false, so the checkbox stays hidden unless it is set.
     */
    public static class ForwardGroupModel {
        private String id;
        private String portraitUri;
        private String name;
        private int memberCnt;
        private int defaultIcon;
        private View.OnClickListener listener;
        private boolean isMulti = false;
        private boolean isChecked = false;
        private Conversation.ConversationType conversationType;

        public ForwardGroupModel() {}

        /**
         * This constructor leaves defaultIcon and memberCnt at 0, and listener and
         * conversationType null.
         */
        public ForwardGroupModel(String id, String name, String portraitUri) {
            this.id = id;
            this.name = name;
            this.portraitUri = portraitUri;
        }

        public ForwardGroupModel(String id, String name, String portraitUri, int defaultIcon,
                                 Conversation.ConversationType conversationType, View.OnClickListener listener) {
            this.id = id;
            this.name = name;
            this.portraitUri = portraitUri;
            this.defaultIcon = defaultIcon;
            this.conversationType = conversationType;
            this.listener = listener;
        }

        public int getDefaultIcon() {
            return defaultIcon;
        }

        public void setDefaultIcon(int defaultIcon) {
            this.defaultIcon = defaultIcon;
        }

        public boolean isMulti() {
            return isMulti;
        }

        public void setMulti(boolean multi) {
            isMulti = multi;
        }

        public boolean isChecked() {
            return isChecked;
        }

        public void setChecked(boolean checked) {
            isChecked = checked;
        }

        public Conversation.ConversationType getConversationType() {
            return conversationType;
        }

        public void setConversationType(Conversation.ConversationType conversationType) {
            this.conversationType = conversationType;
        }

        /**
         * Stays null unless set, and update treats null like any other untagged type by hiding the
         * tag.
         */
        private GroupInfo.GroupType groupType;

        public GroupInfo.GroupType getGroupType() {
            return groupType;
        }

        public void setGroupType(GroupInfo.GroupType groupType) {
            this.groupType = groupType;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPortraitUri() {
            return portraitUri;
        }

        public void setPortraitUri(String portraitUri) {
            this.portraitUri = portraitUri;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public int getMemberCnt() {
            return memberCnt;
        }

        public void setMemberCnt(int memberCnt) {
            this.memberCnt = memberCnt;
        }

        public View.OnClickListener getListener() {
            return listener;
        }

        public void setListener(View.OnClickListener listener) {
            this.listener = listener;
        }
    }
}
