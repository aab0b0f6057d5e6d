/*
 * Lists a group's members for one of three uses, picked by intent extras: viewing, removing
 * members, or choosing a new manager. If both selection extras are set, choosing a manager wins in
 * the title and on click. loadMembers fills allMembers once, with the manager first and, in either
 * selection mode, the current user left out. Every search keystroke filters allMembers again and
 * hands the result to the adapter. In remove mode, clicks toggle ids in checkedIds and update the
 * delete button. The delete button asks for confirmation, sends all checked ids and finishes with
 * RESULT_OK on success.
 */
package cn.rongcloud.rce.kit.ui.group.search.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.contact.UserDetailActivity;
import cn.rongcloud.rce.kit.ui.group.GroupMemberAdapter;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.widget.PromptDialog;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.model.GroupMemberInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 群成员列表（群主排第一，可搜索）。三种用法：
 * 默认查看成员，点击打开个人资料；Const.IS_SELECT 为 true 时群主勾选成员后移出群聊（返回 RESULT_OK）；
 * SELECT_NEW_MANAGER 为 true 时选一名成员作为新群主，选中的 id 放在 Const.USER_ID 里返回。
 */
public class GroupMemberListEditActivity extends BaseActivity {
    /**
     * Intent extra key for choosing a new manager; it takes precedence over Const.IS_SELECT.
     */
    public static final String SELECT_NEW_MANAGER = "select_new_manager";

    /**
     * Full unfiltered member list with the manager first; every search filters this list, never
     * the adapter's shown subset.
     */
    private final List<GroupMemberInfo> allMembers = new ArrayList<>();
    /**
     * Ids ticked in remove mode; toggling the same member twice leaves it unticked, and the set's
     * size is the count shown on the button.
     */
    private final Set<String> checkedIds = new HashSet<>();
    private String groupId;
    private String managerId;
    private String currentUserId;
    private boolean isSelect;
    private boolean isSelectManager;
    private GroupMemberAdapter adapter;
    private Button deleteButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_group_member_list);
        groupId = getIntent().getStringExtra(Const.TARGET_ID);
        isSelect = getIntent().getBooleanExtra(Const.IS_SELECT, false);
        isSelectManager = getIntent().getBooleanExtra(SELECT_NEW_MANAGER, false);
        // Read once here; it moves the manager to the top and is passed to the adapter.
        managerId = GroupTask.getInstance().getGroupManagerId(groupId);
        currentUserId = IMTask.IMKitApi.getCurrentUserId();

        ListView listView = (ListView) findViewById(R.id.rce_member_list);
        deleteButton = (Button) findViewById(R.id.rce_member_delete);
        // Visible only in remove mode; it starts enabled, and clicks with nothing ticked are
        // ignored in removeCheckedMembers.
        deleteButton.setVisibility(isSelect ? View.VISIBLE : View.GONE);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeCheckedMembers();
            }
        });
        adapter = new GroupMemberAdapter();
        adapter.setManagerId(managerId);
        if (isSelect) {
            // Only remove mode hands the adapter the checked set; onMemberClick changes the set
            // and then calls notifyDataSetChanged to redraw the ticks.
            adapter.setCheckedIds(checkedIds);
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the adapter's current filtered list, so the clicked member
                // is the one on screen.
                onMemberClick(adapter.getItem(position));
            }
        });
        ((EditText) findViewById(R.id.rce_member_search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each change filters the full list again with the trimmed text, so both narrowing
                // and widening a search work.
                adapter.setMembers(GroupMemberAdapter.filter(allMembers, s.toString().trim()));
            }
        });
        loadMembers();
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setOptionVisible(View.GONE);
        // Reads the extras directly, with the same precedence as onMemberClick: manager selection
        // first, then removal, then plain viewing.
        if (getIntent().getBooleanExtra(SELECT_NEW_MANAGER, false)) {
            actionBar.setTitle(R.string.rce_group_select_new_manager);
        } else if (getIntent().getBooleanExtra(Const.IS_SELECT, false)) {
            actionBar.setTitle(R.string.rce_group_remove_member);
        } else {
            actionBar.setTitle(R.string.rce_group_member_list);
        }
    }

    private void loadMembers() {
        GroupTask.getInstance().getGroupMemberList(groupId, new SimpleResultCallback<List<GroupMemberInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<GroupMemberInfo> members) {
                // Cleared first so the list holds only the latest result.
                allMembers.clear();
                if (members != null) {
                    for (GroupMemberInfo member : members) {
                        // 选择模式下不列出自己（群主不能移出或转让给自己）
                        if ((isSelect || isSelectManager) && member.getMemberId().equals(currentUserId)) {
                            continue;
                        }
                        if (member.getMemberId().equals(managerId)) {
                            // Inserting at index 0 puts the manager first whatever order the
                            // server returns; if managerId is null, no member matches and the
                            // order is kept.
                            allMembers.add(0, member);
                        } else {
                            allMembers.add(member);
                        }
                    }
                }
                // Shows the whole loaded list, with no search text applied.
                adapter.setMembers(GroupMemberAdapter.filter(allMembers, null));
            }
        });
    }


    private void onMemberClick(GroupMemberInfo member) {
        if (isSelectManager) {
            Intent data = new Intent();
            data.putExtra(Const.USER_ID, member.getMemberId());
            // The name comes from the adapter's own helper, so the caller gets the same name the
            // list showed.
            data.putExtra(Const.USER_NAME, GroupMemberAdapter.displayName(member));
            setResult(RESULT_OK, data);
            finish();
        } else if (isSelect) {
            // remove() returns false when the id was not ticked, so a first click adds it and a
            // second click removes it.
            if (!checkedIds.remove(member.getMemberId())) {
                checkedIds.add(member.getMemberId());
            }
            // With 3 ids ticked, the button is enabled and its label carries the count 3; with
            // none, it is disabled and shows the plain label.
            deleteButton.setEnabled(!checkedIds.isEmpty());
            deleteButton.setText(checkedIds.isEmpty() ? getString(R.string.rce_group_remove_member_button)
                    : getString(R.string.rce_group_remove_member_button_count, checkedIds.size()));
            adapter.notifyDataSetChanged();
        } else {
            Intent intent = new Intent(this, UserDetailActivity.class);
            intent.putExtra(Const.USER_ID, member.getMemberId());
            startActivity(intent);
        }
    }

    private void removeCheckedMembers() {
        if (checkedIds.isEmpty()) {
            return;
        }
        PromptDialog.newInstance(this, getString(R.string.rce_group_remove_member_prompt, checkedIds.size()))
                .setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                    @Override
                    public void onPositiveButtonClicked() {
                        // The ids are copied into a new ArrayList, so the request gets the set as
                        // it was when confirmed.
                        GroupTask.getInstance().removeMemberFromGroup(groupId, new ArrayList<>(checkedIds), new BooleanResultCallback() {
                            @Override
                            public void onTrueOnUiThread() {
                                // RESULT_OK tells the caller that members were removed.
                                setResult(RESULT_OK);
                                finish();
                            }

                            @Override
                            public void onFalseOnUiThread(RceErrorCode errorCode) {
                                // The screen stays open with the ticks kept, so the removal can be
                                // retried.
                                Toast.makeText(GroupMemberListEditActivity.this, R.string.rce_group_network_error, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onNegativeButtonClicked() {
                    }
                }).show();
    }
}
