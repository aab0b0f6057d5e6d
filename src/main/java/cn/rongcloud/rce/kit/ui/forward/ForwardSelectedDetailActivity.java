/*
 * Shows the contacts and groups already picked in a forwarding flow and lets the user remove them.
 * onCreate takes the SelectedContactInfo list from the intent and keeps only checkable entries.
 * For those entries it fills a missing name or portrait URL from the local staff database, then
 * sets up the layout and adapter. When the canDeleteStaff extra enables deletion, tapping a row's
 * delete icon drops the row, unchecks it in PickManager and updates the count in the title. On
 * back, the removed ids go to the caller with RESULT_OK; if nothing was removed, the default back
 * behaviour runs.
 */
package cn.rongcloud.rce.kit.ui.forward;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.group.SelectedContactInfo;
import cn.rongcloud.rce.kit.ui.picker.PickManager;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.GroupInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;

import io.rong.imkit.widget.AsyncImageView;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ForwardSelectedDetailActivity extends BaseActivity {

    private RecyclerView recyclerView;
    /**
     * The selection as received from the intent, including non-checkable entries that are never
     * displayed.
     */
    private Collection<SelectedContactInfo> contactModels;
    /**
     * The filtered rows actually shown; both the adapter and the title count read from this list.
     */
    private List<SelectedContactInfo> contactModelList=new ArrayList<>();

    private SelectedContactAdapter adapter;
    /**
     * Ids removed on this screen, in removal order, sent back to the caller on back navigation.
     */
    private ArrayList<String> removedList;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        RceLog.e("ForwardSelectedDetailActivity", "");
        contactModels = getIntent().getParcelableArrayListExtra(ForwardConst.SELECTED_CONTACTS);
        RceLog.e("ForwardSelectedDetailActivity：contactModels", contactModels.size() + "");
        StaffInfo staffInfo;
        // Only entries whose isCheckable is true are copied into contactModelList; the rest are
        // skipped entirely.
        for (SelectedContactInfo info : contactModels) {
            if (info.isCheckable()) {

                // The staff lookup only fills fields that are empty, so a name or portrait carried
                // in the intent wins over the database value; an entry with no staff record is
                // still listed as it came.
                staffInfo = UserTask.getInstance().getStaffInfoFromDB(info.getId());
                if (staffInfo != null && TextUtils.isEmpty(info.getName())) {
                    info.setName(staffInfo.getName());
                }
                if (staffInfo != null && TextUtils.isEmpty(info.getPortraitUrl())) {
                    info.setPortraitUrl(staffInfo.getPortraitUrl());
                }

                contactModelList.add(info);
            }
        }
        RceLog.e("ForwardSelectedDetailActivity：contactModels2", contactModelList.size() + "");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_selected_contact);
        // Created here so that onBackClick has a list to check; an empty list means nothing was
        // removed.
        removedList = new ArrayList<>();
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SelectedContactAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onBackClick() {
        // Only when at least one row was removed does the activity return RESULT_OK with the
        // REMOVED id list; otherwise the base class handles back and the caller gets no result
        // data.
        if (removedList.size() > 0) {
            Intent intent = new Intent();
            intent.putStringArrayListExtra(ForwardConst.REMOVED, removedList);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            super.onBackClick();
        }
    }

    @Override
    public void onBackPressed() {
        // Sends the hardware back key through the same path, so removals are reported either way.
        onBackClick();
    }

    private ActionBar actionBar;

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        // The action bar is kept so the delete handler can refresh the count in the title after
        // each removal.
        this.actionBar = actionBar;
        actionBar.setOptionVisible(View.GONE);
        actionBar.setBackDrawable(getResources().getDrawable(R.drawable.rce_ic_nav_back));
        setActionBarTitle();
    }

    private void setActionBarTitle() {
        actionBar.setTitle(
                String.format(getString(R.string.rce_selected_contacts_count), contactModelList.size()));
    }

    private class SelectedContactViewHolder extends RecyclerView.ViewHolder {

        private AsyncImageView portraitImageView;
        private CheckBox checkBox;
        private TextView titleTextView;
        private TextView detailTextView;
        private TextView departIcon;
        private ImageView deleteImageView;

        SelectedContactViewHolder(View itemView) {
            super(itemView);

            portraitImageView = (AsyncImageView) itemView.findViewById(R.id.rce_portrait);
            checkBox = (CheckBox) itemView.findViewById(R.id.rce_checkbox);
            titleTextView = (TextView) itemView.findViewById(R.id.rce_title);
            detailTextView = (TextView) itemView.findViewById(R.id.rce_detail);
            departIcon = (TextView) itemView.findViewById(R.id.my_group_type);
            deleteImageView = (ImageView) itemView.findViewById(R.id.rce_delete);

            // The canDeleteStaff extra, false by default, decides whether rows show the delete
            // icon; update checks it again because holders are reused.
            if (getIntent().getBooleanExtra("canDeleteStaff", false)) {
                deleteImageView.setVisibility(View.VISIBLE);
            } else {
                deleteImageView.setVisibility(View.GONE);
            }
            deleteImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition returns NO_POSITION (-1) while the holder is detached or
                    // its removal is still pending, so a tap in that window does nothing.
                    int pos = SelectedContactViewHolder.this.getAdapterPosition();
                    if (pos >= 0) {
                        SelectedContactInfo info = contactModelList.get(pos);
                        contactModelList.remove(info);

                        RceLog.e("contactInfo", info.getName() + ":::" + info.getId());

                        removedList.add(info.getId());
                        // Any type other than PRIVATE is removed from PickManager's checked
                        // departments and PRIVATE from its checked staff, keeping the shared
                        // picker selection in step with this screen.
                        if (info.getConversationType() != Conversation.ConversationType.PRIVATE) {
                            PickManager.getInstance().removeCheckedDepart(info.getId());
                        } else {
                            PickManager.getInstance().removeCheckedStaff(info.getId());
                        }

                        // notifyItemRemoved updates only this row, and later rows shift up by one;
                        // for example, removing index 2 of 5 leaves 4 rows, with the former index
                        // 3 now at 2.
                        adapter.notifyItemRemoved(pos);
                        actionBar.setTitle(String.format(getString(R.string.rce_selected_contacts_count),
                                contactModelList.size()));
                    }
                }
            });
        }

        void update(int pos) {
            SelectedContactInfo contactInfo = contactModelList.get(pos);
            titleTextView.setVisibility(View.VISIBLE);
            checkBox.setVisibility(View.GONE);
            detailTextView.setVisibility(View.GONE);
            if (getIntent().getBooleanExtra("canDeleteStaff", false)) {
                deleteImageView.setVisibility(View.VISIBLE);
            } else {
                deleteImageView.setVisibility(View.GONE);
            }
            portraitImageView.setVisibility(View.VISIBLE);
            if (contactInfo != null) {
                String portraitUrl = contactInfo.getPortraitUrl();
                // With no portrait URL, the avatar is built from the id and name with the default
                // portrait as fallback; otherwise the URL is parsed and loaded.
                if (TextUtils.isEmpty(portraitUrl)) {
                    portraitImageView.setAvatar(contactInfo.getId(), contactInfo.getName(),
                            R.drawable.rc_default_portrait);
                } else {
                    portraitImageView.setAvatar(Uri.parse(portraitUrl));
                }

                titleTextView.setText(contactInfo.getName());
            }
            // When the group type is null, the tag view is hidden.
            if (contactInfo.getGroupType() != null) {
                if (contactInfo.getGroupType().equals(GroupInfo.GroupType.DEPARTMENT)) {
                    departIcon.setText(R.string.rce_group_tag_department);
                    departIcon.setVisibility(View.VISIBLE);
                } else if (contactInfo.getGroupType().equals(GroupInfo.GroupType.COMPANY)) {
                    departIcon.setText(R.string.rce_group_tag_company);
                    departIcon.setVisibility(View.VISIBLE);
                } else if (contactInfo.getGroupType().equals(GroupInfo.GroupType.ALL)) {
                    departIcon.setText(R.string.rce_group_tag_all);
                    departIcon.setVisibility(View.VISIBLE);
                } else {
                    departIcon.setVisibility(View.GONE);
                }
            } else {
                departIcon.setVisibility(View.GONE);
            }
        }
    }

    private class SelectedContactAdapter extends RecyclerView.Adapter {

        /**
         * Returning the layout resource id as the view type lets onCreateViewHolder inflate it
         * straight from viewType; all rows share that one type.
         */
        @Override
        public int getItemViewType(int position) {
            return R.layout.rce_image_list_item;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            return new SelectedContactViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((SelectedContactViewHolder) holder).update(position);
        }

        @Override
        public int getItemCount() {
            return contactModelList.size();
        }
    }
}
