/*
 * Lets the user pick one group member to mention or, for the group manager only, the whole group,
 * and hands the choice back as an activity result. onCreate sets up three things that use the same
 * adapter: tapping a member row, tapping the all-members row, and filtering as the user types. It
 * then loads the group's members in the background. The loaded list, without the current user, is
 * kept in allMembers, and both the search watcher and the load callback rebuild the adapter from
 * it using the current search text, so typing before the load finishes still filters the result.
 */
package cn.rongcloud.rce.kit.ui.chat;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.group.GroupMemberAdapter;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.model.GroupMemberInfo;

import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 群聊输入“@”后选择要提醒的成员；群主还可以选“所有人”。
 * 结果：Const.ALL_MEMBER 为 true，或 Const.USER_INFO 为选中成员的 UserInfo（显示名优先用群昵称）。
 */
public class ChatMentionActivity extends BaseActivity {
    /**
     * Full, unfiltered member list, filled only by the load callback; each search filters from
     * this list, not from what the adapter currently shows.
     */
    private final List<GroupMemberInfo> allMembers = new ArrayList<>();
    private GroupMemberAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_chat_mention);
        // The group id is read from the Const.TARGET_ID extra and used both for the manager check
        // and for loading members.
        final String groupId = getIntent().getStringExtra(Const.TARGET_ID);
        final String currentUserId = IMTask.IMKitApi.getCurrentUserId();

        ListView listView = (ListView) findViewById(R.id.rce_mention_list);
        adapter = new GroupMemberAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GroupMemberInfo member = adapter.getItem(position);
                String portrait = member.getPortraitUrl();
                // The name comes from GroupMemberAdapter.displayName, and an empty portrait URL
                // becomes a null Uri instead of a Uri parsed from an empty string.
                UserInfo userInfo = new UserInfo(member.getMemberId(), GroupMemberAdapter.displayName(member),
                        TextUtils.isEmpty(portrait) ? null : Uri.parse(portrait));
                Intent data = new Intent();
                data.putExtra(Const.USER_INFO, userInfo);
                setResult(RESULT_OK, data);
                finish();
            }
        });

        View allMemberView = findViewById(R.id.rce_mention_all);
        // The all-members row is shown only when the current user id equals the group's manager
        // id; for everyone else it is GONE, so only the manager can mention the whole group.
        allMemberView.setVisibility(currentUserId.equals(GroupTask.getInstance().getGroupManagerId(groupId)) ? View.VISIBLE : View.GONE);
        allMemberView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra(Const.ALL_MEMBER, true);
                setResult(RESULT_OK, data);
                finish();
            }
        });

        ((EditText) findViewById(R.id.rce_mention_search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit filters the full list again with the trimmed text, so typing "  Li "
                // filters by "Li".
                adapter.setMembers(GroupMemberAdapter.filter(allMembers, s.toString().trim()));
            }
        });

        GroupTask.getInstance().getGroupMemberList(groupId, new SimpleResultCallback<List<GroupMemberInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<GroupMemberInfo> members) {
                // The list is cleared first so that a second callback replaces the members instead
                // of adding them twice.
                allMembers.clear();
                if (members != null) {
                    for (GroupMemberInfo member : members) {
                        // 不能 @ 自己
                        if (!currentUserId.equals(member.getMemberId())) {
                            allMembers.add(member);
                        }
                    }
                }
                // The current search text is read here so that anything typed before the member
                // list arrived is applied to it.
                adapter.setMembers(GroupMemberAdapter.filter(allMembers,
                        ((EditText) findViewById(R.id.rce_mention_search)).getText().toString().trim()));
            }
        });
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        // The option button is hidden because this screen returns its choice only through a tapped
        // row.
        actionBar.setOptionVisible(View.GONE);
        actionBar.setTitle(R.string.rce_mention_select_title);
    }
}
