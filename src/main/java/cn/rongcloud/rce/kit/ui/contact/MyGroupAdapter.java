/*
 * RecyclerView adapter that shows favourite groups as rows with portrait, name, member count and a
 * group-type tag. The activity supplies rows through setItemModelList; each bind looks up the
 * group portrait and group info asynchronously. A tap opens the group conversation and closes the
 * activity; a long press on a custom group offers removal from favourites. Each holder remembers
 * the model it last bound so late callbacks for recycled rows are ignored.
 */
package cn.rongcloud.rce.kit.ui.contact;

import android.app.Activity;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.GroupInfo;

import io.rong.imkit.utilities.OptionsPopupDialog;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;

public class MyGroupAdapter extends RecyclerView.Adapter<MyGroupAdapter.ItemHolder> {
    protected final Activity activity;
    protected ArrayList<ItemModel> itemModelList = new ArrayList<>();
    /**
     * Read once at construction; decides whether rows get a transparent background so the
     * activity's watermark shows.
     */
    protected boolean isShowWaterMark;

    public MyGroupAdapter(Activity activity) {
        this.activity = activity;
        isShowWaterMark = FeatureConfigManager.getInstance()
                .getFeature(FeatureConfigManager.ConfigType.CONFIG_WATER_MARK_ENABLE);
    }

    /**
     * The model's own type selects the layout, so each model class must return a type handled in
     * onCreateViewHolder.
     */
    @Override public int getItemViewType(int position) {
        return itemModelList.get(position).getType();
    }

    /**
     * Only GroupItemModel.TYPE is inflated here; any other type leaves itemHolder null.
     */
    @Override public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        ItemHolder itemHolder = null;
        switch (viewType) {
        case ItemModel.GroupItemModel.TYPE:
            View groupItemView = inflater.inflate(R.layout.rce_image_list_item, parent, false);
            itemHolder = new GroupItemHolder(groupItemView);
            break;
        default:
            break;
        }
        // The instanceof check also passes over a null holder, as instanceof is false for null.
        if (isShowWaterMark && itemHolder instanceof GroupItemHolder) {
            itemHolder.itemView.setBackground(activity.getResources()
                    .getDrawable(R.drawable.rce_selector_item_hover_transparent));
        }

        return itemHolder;
    }

    @Override public void onBindViewHolder(final ItemHolder holder, int position) {
        holder.update(position);
    }

    @Override public int getItemCount() {
        return itemModelList.size();
    }

    /**
     * Keeps the given list itself rather than a copy, so later changes by the caller affect what
     * is shown.
     */
    public void setItemModelList(ArrayList<ItemModel> itemModelList) {
        this.itemModelList = itemModelList;
        this.notifyDataSetChanged();
    }

    /**
     * Common row holder; looks up every child view once so update can rebind without further
     * findViewById calls.
     */
    public abstract class ItemHolder extends RecyclerView.ViewHolder {
        protected View mainView;
        protected CheckBox checkBox;
        protected AsyncImageView portrait;
        protected TextView name;
        protected TextView detail;
        protected ImageView imgBtn;
        protected View divider;
        protected TextView groupTypeImg;

        ItemHolder(View itemView) {
            super(itemView);
            mainView = itemView;
            checkBox = (CheckBox) itemView.findViewById(R.id.rce_checkbox);
            portrait = (AsyncImageView) itemView.findViewById(R.id.rce_portrait);
            name = (TextView) itemView.findViewById(R.id.rce_title);
            detail = (TextView) itemView.findViewById(R.id.rce_detail);
            imgBtn = (ImageView) itemView.findViewById(R.id.rce_delete);
            divider = itemView.findViewById(R.id.rce_divider);
            groupTypeImg = (TextView) itemView.findViewById(R.id.my_group_type);
        }

        /**
         * Binds the model at the given adapter position into this holder's views.
         */
        protected abstract void update(int position);
    }

    /**
     * Row holder for one favourite group; hides checkbox and delete button because this list has
     * no selection or inline delete.
     */
    public class GroupItemHolder extends ItemHolder {
        /**
         * True only after getGroupInfo reports a custom or unknown type; long press acts only when
         * it is true.
         */
        private boolean customGroup;
        /**
         * Model last bound to this holder; async callbacks compare against it and drop results
         * meant for an earlier bind.
         */
        private ItemModel.GroupItemModel boundModel;

        public GroupItemHolder(View itemView) {
            super(itemView);
            checkBox.setVisibility(View.GONE);
            detail.setVisibility(View.GONE);
            imgBtn.setVisibility(View.GONE);
        }

        @Override protected void update(final int position) {
            final ItemModel.GroupItemModel model =
                    (ItemModel.GroupItemModel) itemModelList.get(position);
            boundModel = model;
            // Resets from the previous bind, so long press does nothing until the group info for
            // this model arrives.
            customGroup = false;

            name.setText(model.name);
            RceLog.d("TAG", model.name + model.getPortraitUrl().getBytes());
            // Uses the stored portrait when it exists; otherwise asks GroupTask to generate one
            // and shows it when it comes back.
            if (GroupTask.getInstance().isGroupPortraitExist(model.portraitUrl)) {
                portrait.setAvatar(model.portraitUrl, R.drawable.rce_ic_group_portrait);
            } else {
                GroupTask.getInstance()
                        .generateAndRefreshGroupPortrait(model.id, new SimpleResultCallback<Uri>() {
                            @Override public void onSuccessOnUiThread(Uri result) {
                                // The holder may have been rebound to another group while the
                                // portrait was generated; a stale result is ignored.
                                if (boundModel != model) {
                                    return;
                                }
                                portrait.setAvatar(result);
                            }
                        });
            }
            // Counts 0 and 1 use the singular string, e.g. 1 gives rce_member_count; 3 gives
            // rce_member_count_plural.
            if (model.memberCount == 0 || model.memberCount == 1) {
                detail.setText(String.format(itemView.getContext()
                        .getString(R.string.rce_member_count), model.memberCount));
            } else {
                detail.setText(
                        String.format(itemView.getContext()
                                        .getString(R.string.rce_member_count_plural),
                                model.memberCount));
            }
            // Overrides the GONE set in the constructor now that the detail holds the member
            // count.
            detail.setVisibility(View.VISIBLE);
            mainView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Opens the group chat and closes the list, so back from the chat does not
                    // return here.
                    IMTask.IMKitApi.startConversation(activity, Conversation.ConversationType.GROUP,
                            model.id, model.name);
                    activity.finish();
                }
            });
            mainView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View view) {
                    // Non-custom groups consume the long press without showing any menu.
                    if (!customGroup) {
                        return true;
                    }
                    String[] deleteFromGroup = new String[1];
                    deleteFromGroup[0] = view.getContext()
                            .getResources()
                            .getString(R.string.rce_options_remove_from_contacts_list);

                    OptionsPopupDialog dialog =
                            OptionsPopupDialog.newInstance(view.getContext(), deleteFromGroup);
                    dialog.setOptionsPopupDialogListener(
                            new OptionsPopupDialog.OnOptionsItemClickedListener() {

                                @Override public void onOptionsItemClicked(int which) {
                                    // The model is removed from the list only after the server
                                    // confirms the delete; a failure leaves the row unchanged.
                                    GroupTask.getInstance().deleteFavGroup(model.id, new BooleanResultCallback() {
                                                @Override public void onTrueOnUiThread() {
                                                    // Removes the group model itself,
                                                    // then redraws everything so later positions rebind.
                                                    itemModelList.remove(model);
                                                    MyGroupAdapter.this.notifyDataSetChanged();
                                                }
                                            });
                                }
                            })
                            .show();
                    return true;
                }
            });
            // Fetches the group's type to show a department, company or all-staff tag and to
            // decide whether long press may remove it.
            GroupTask.getInstance().getGroupInfo(model.id, new SimpleResultCallback<GroupInfo>() {
                @Override public void onSuccessOnUiThread(GroupInfo result) {
                    if (boundModel != model) {
                        return;
                    }
                    // A null result or a CUSTOM type hides the tag and enables removal; other
                    // types show a tag and keep removal off.
                    if (null != result && !result.getType().equals(GroupInfo.GroupType.CUSTOM)) {
                        customGroup = false;
                        groupTypeImg.setVisibility(View.VISIBLE);
                        if (result.getType().equals(GroupInfo.GroupType.DEPARTMENT)) {
                            groupTypeImg.setText(R.string.rce_group_tag_department);
                        } else if (result.getType().equals(GroupInfo.GroupType.COMPANY)) {
                            groupTypeImg.setText(R.string.rce_group_tag_company);
                        } else if (result.getType().equals(GroupInfo.GroupType.ALL)) {
                            groupTypeImg.setText(R.string.rce_group_tag_all);
                        }
                    } else {
                        customGroup = true;
                        groupTypeImg.setVisibility(View.GONE);
                    }
                }
            });
            // The divider depends on the next row, so it is recomputed on every bind.
            setDividerLayout(position);
        }

        /**
         * Hides this row's divider when the next row is a separator, e.g. position 2 in a four-row
         * list checks row 3; the last row always shows its divider.
         */
        private void setDividerLayout(int position) {
            int nextPosition = position + 1;
            if (nextPosition < itemModelList.size()
                    && itemModelList.get(nextPosition) instanceof ItemModel.DivideItemModel) {
                divider.setVisibility(View.INVISIBLE);
            } else {
                divider.setVisibility(View.VISIBLE);
            }
        }
    }
}
