/*
 * 选择群成员发起多人通话：lists the group's members (without me) with check boxes; the picked
 * members go on to CallOpeningActivity, where the kind of call is chosen.
 */
package cn.rongcloud.rce.kit.ui.call.conference;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.call.CallOpeningActivity;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.model.GroupMemberInfo;

import io.rong.imkit.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ConferenceCallSelectMemberActivity extends BaseActivity {
    /**
     * 多人通话最多 16 人，含自己
     */
    private static final int MAX_MEMBERS = 15;

    /**
     * The group's members in server order, with the current user left out. The list is replaced
     * when the lookup returns.
     */
    private final List<GroupMemberInfo> members = new ArrayList<>();
    /**
     * A LinkedHashSet keeps tap order without duplicates. That order becomes the order of
     * Const.ADD_MEMBERS.
     */
    private final Set<String> checkedIds = new LinkedHashSet<>();
    private MemberAdapter adapter;
    private TextView confirmView;
    private String groupId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_conference_select_member);
        groupId = getIntent().getStringExtra(Const.GROUP_ID);
        ListView listView = (ListView) findViewById(R.id.lv_conference_members);
        adapter = new MemberAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a checked member always unchecks it, even at the cap. Tapping a 16th
                // unchecked member only shows the toast. The row and the confirm text are redrawn
                // in every case.
                String memberId = members.get(position).getMemberId();
                if (checkedIds.contains(memberId)) {
                    checkedIds.remove(memberId);
                } else if (checkedIds.size() >= MAX_MEMBERS) {
                    Toast.makeText(ConferenceCallSelectMemberActivity.this,
                            getString(R.string.rce_pick_max_number, MAX_MEMBERS), Toast.LENGTH_SHORT).show();
                } else {
                    checkedIds.add(memberId);
                }
                adapter.notifyDataSetChanged();
                updateConfirmView();
            }
        });

        // The list stays empty until this asynchronous lookup answers on the UI thread. A null
        // result leaves it empty.
        GroupTask.getInstance().getGroupMemberList(groupId, new SimpleResultCallback<List<GroupMemberInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<GroupMemberInfo> result) {
                members.clear();
                String myId = CacheTask.getInstance().getUserId();
                if (result != null) {
                    for (GroupMemberInfo member : result) {
                        // TextUtils.equals treats two nulls as equal, so a member with a null id
                        // is also dropped while the user id is null.
                        if (!TextUtils.equals(myId, member.getMemberId())) {
                            members.add(member);
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        View view = actionBar.setActionBar(R.layout.rce_actionbar_option_text);
        view.findViewById(R.id.imgbtn_custom_nav_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) view.findViewById(R.id.tv_custom_nav_title)).setText(R.string.rce_call_select_member);
        confirmView = (TextView) view.findViewById(R.id.tv_custom_nav_option);
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ConferenceCallSelectMemberActivity.this, CallOpeningActivity.class);
                // The set is copied in pick order. FROM_WHERE is passed on unchanged. Finishing
                // here makes Back from CallOpeningActivity skip this screen.
                intent.putStringArrayListExtra(Const.ADD_MEMBERS, new ArrayList<>(checkedIds));
                intent.putExtra(Const.FROM_WHERE, getIntent().getStringExtra(Const.FROM_WHERE));
                startActivity(intent);
                finish();
            }
        });
        updateConfirmView();
    }

    private void updateConfirmView() {
        boolean enabled = !checkedIds.isEmpty();
        // Example: with 3 checked, the count string shows 3 and the button is enabled and opaque.
        // With none checked, it shows the plain OK text, disabled and at half alpha.
        confirmView.setText(enabled ? getString(R.string.rce_call_confirm_count, checkedIds.size()) : getString(R.string.rce_OK));
        confirmView.setEnabled(enabled);
        confirmView.setAlpha(enabled ? 1f : 0.5f);
    }

    private class MemberAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return members.size();
        }

        @Override
        public Object getItem(int position) {
            return members.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rce_item_conference_member, parent, false);
            }
            GroupMemberInfo member = members.get(position);
            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.cb_member);
            AsyncImageView portrait = (AsyncImageView) convertView.findViewById(R.id.img_member_portrait);
            TextView nameView = (TextView) convertView.findViewById(R.id.tv_member_name);
            // Rows are recycled, so every bind sets the check box from checkedIds instead of
            // trusting the old view.
            checkBox.setChecked(checkedIds.contains(member.getMemberId()));
            // A group nickname wins over the staff name when it is not empty.
            String name = !TextUtils.isEmpty(member.getNickName()) ? member.getNickName() : member.getName();
            nameView.setText(name);
            // A portrait URL is used when present. Otherwise the avatar is built from the member
            // id and name, with the default portrait as fallback.
            if (!TextUtils.isEmpty(member.getPortraitUrl())) {
                portrait.setAvatar(Uri.parse(member.getPortraitUrl()));
            } else {
                portrait.setAvatar(member.getMemberId(), name, R.drawable.rc_default_portrait);
            }
            return convertView;
        }
    }
}
