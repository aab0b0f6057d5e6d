/*
 * Owner settings screen for one group. onCreate loads the GroupInfo, and initSwitches then sets
 * three switches from the current state and sends each toggle to GroupTask. Through revertOnFail,
 * a failed call flips the switch back. Taps on transfer or dismiss lead through a member picker
 * and/or a confirmation dialog to transferGroupManager or dismissGroup. Both success paths finish
 * with RESULT_OK and a boolean extra for the caller. managerOnly follows the invite switch so that
 * the transfer result can report whether owner-only invite is on.
 */
package cn.rongcloud.rce.kit.ui.group;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.group.search.activities.GroupMemberListEditActivity;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.widget.ListItemSwitchButton;
import cn.rongcloud.rce.kit.ui.widget.ListItemTextView;
import cn.rongcloud.rce.kit.ui.widget.PromptDialog;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.model.GroupInfo;

/**
 * 群管理（仅群主可见）：仅群主可邀请、入群验证、全员禁言、转让群主、解散群聊。
 * 解散成功返回 group_dismiss_success；转让成功返回 group_owner_transfer_success，
 * 开启了“仅群主可邀请”时再带上 group_owner_only，让详情页重新计算权限。
 */
public class GroupManagementActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code for the new-manager picker, checked in onActivityResult.
     */
    private static final int REQUEST_NEW_MANAGER = 1;

    private String groupId;
    /**
     * Stays null until getGroupInfo answers. It is read at load to seed managerOnly and again in
     * the transfer result.
     */
    private GroupInfo groupInfo;
    private ListItemSwitchButton managerOnlySwitch;
    private ListItemSwitchButton joinVerifySwitch;
    private ListItemSwitchButton muteAllSwitch;
    /**
     * Mirrors the owner-only invite switch. It is set optimistically on toggle and restored by
     * revertOnFail when the server rejects the change.
     */
    private boolean managerOnly;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_group_management);
        groupId = getIntent().getStringExtra(Const.GROUP_ID);
        managerOnlySwitch = (ListItemSwitchButton) findViewById(R.id.lisBtn_group_manager_only_invite);
        joinVerifySwitch = (ListItemSwitchButton) findViewById(R.id.lisBtn_group_join_verify);
        muteAllSwitch = (ListItemSwitchButton) findViewById(R.id.lisBtn_group_mute_all);
        ListItemTextView transferView = (ListItemTextView) findViewById(R.id.liv_group_transfer_manager);
        transferView.setOnClickListener(this);
        findViewById(R.id.btn_group_dismiss).setOnClickListener(this);

        // The switches get listeners only after this returns, so a toggle made before the group
        // info arrives sends nothing to the server. A null GroupInfo closes the screen.
        GroupTask.getInstance().getGroupInfo(groupId, new SimpleResultCallback<GroupInfo>() {
            @Override
            public void onSuccessOnUiThread(GroupInfo info) {
                if (info == null) {
                    finish();
                    return;
                }
                groupInfo = info;
                initSwitches();
            }
        });
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setOptionVisible(View.GONE);
        actionBar.setTitle(R.string.rce_group_management);
    }

    private void initSwitches() {
        // The owner-only state is derived from the loaded groupInfo, while the join-verify and
        // mute states below are looked up by groupId.
        managerOnly = GroupTask.getInstance().checkIfManagerOnlyEnabled(groupInfo);
        // The checked state is set before the listener is attached, so seeding the initial value
        // never sends a request to the server.
        managerOnlySwitch.setCheckedImmediately(managerOnly);
        managerOnlySwitch.setSwitchButtonChangedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Updated before the server call, so a transfer confirmed while the call is
                // pending reports the new value.
                managerOnly = isChecked;
                // revertOnFail captures the requested state, so a failure can restore the opposite
                // one.
                GroupTask.getInstance().setGroupInviteManagerOnly(groupId, isChecked, revertOnFail(managerOnlySwitch, isChecked));
            }
        });
        // Only VERIFY_ON counts as checked; any other value returned shows the switch off.
        joinVerifySwitch.setCheckedImmediately(GroupTask.getInstance().getGroupJoinVerify(groupId) == GroupTask.GroupJoinVerify.VERIFY_ON);
        joinVerifySwitch.setSwitchButtonChangedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                GroupTask.getInstance().setGroupJoinVerify(groupId,
                        isChecked ? GroupTask.GroupJoinVerify.VERIFY_ON : GroupTask.GroupJoinVerify.VERIFY_OFF,
                        revertOnFail(joinVerifySwitch, isChecked));
            }
        });
        // Only MUTE_ON counts as checked; any other value shows the switch off.
        muteAllSwitch.setCheckedImmediately(GroupTask.getInstance().getGroupMuteStatus(groupId) == GroupTask.GroupMuteStatus.MUTE_ON);
        muteAllSwitch.setSwitchButtonChangedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                GroupTask.getInstance().setGroupMuteStatus(groupId,
                        isChecked ? GroupTask.GroupMuteStatus.MUTE_ON : GroupTask.GroupMuteStatus.MUTE_OFF,
                        revertOnFail(muteAllSwitch, isChecked));
            }
        });
    }

    /**
     * 服务器设置失败时把开关拨回原位并提示
     */
    private BooleanResultCallback revertOnFail(final ListItemSwitchButton switchButton, final boolean checked) {
        // Success needs no action, because the switch already shows the new state.
        return new BooleanResultCallback() {
            @Override
            public void onTrueOnUiThread() {
            }

            @Override
            public void onFalseOnUiThread(RceErrorCode errorCode) {
                // A comparison by identity decides whether managerOnly must be rolled back too.
                // The other two switches have no mirrored field.
                if (switchButton == managerOnlySwitch) {
                    managerOnly = !checked;
                }
                switchButton.setCheckedImmediately(!checked);
                Toast.makeText(GroupManagementActivity.this, R.string.rce_group_network_error, Toast.LENGTH_SHORT).show();
            }
        };
    }

    @Override
    public void onClick(View v) {
        // Transfer goes through GroupMemberListEditActivity opened for a result; the chosen member
        // arrives in onActivityResult under REQUEST_NEW_MANAGER.
        if (v.getId() == R.id.liv_group_transfer_manager) {
            Intent intent = new Intent(this, GroupMemberListEditActivity.class);
            intent.putExtra(Const.TARGET_ID, groupId);
            intent.putExtra(GroupMemberListEditActivity.SELECT_NEW_MANAGER, true);
            startActivityForResult(intent, REQUEST_NEW_MANAGER);
        } else if (v.getId() == R.id.btn_group_dismiss) {
            // Dismissal needs a confirmation first. Cancelling does nothing, and a failure only
            // shows a toast, leaving the screen open.
            PromptDialog.newInstance(this, getString(R.string.rce_group_dismiss_prompt))
                    .setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                        @Override
                        public void onPositiveButtonClicked() {
                            GroupTask.getInstance().dismissGroup(groupId, new BooleanResultCallback() {
                                @Override
                                public void onTrueOnUiThread() {
                                    Intent data = new Intent();
                                    // The caller reads this flag from the result intent to learn
                                    // that the group is gone.
                                    data.putExtra("group_dismiss_success", true);
                                    setResult(RESULT_OK, data);
                                    finish();
                                }

                                @Override
                                public void onFalseOnUiThread(RceErrorCode errorCode) {
                                    Toast.makeText(GroupManagementActivity.this, R.string.rce_group_network_error, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onNegativeButtonClicked() {
                        }
                    }).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful reply with data from the manager picker is handled here. Every other
        // result is passed on to super.
        if (requestCode == REQUEST_NEW_MANAGER && resultCode == RESULT_OK && data != null) {
            // The picker replies with the new manager's id and name. The name fills the
            // confirmation prompt, and the id is sent to transferGroupManager.
            final String newManagerId = data.getStringExtra(Const.USER_ID);
            String name = data.getStringExtra(Const.USER_NAME);
            PromptDialog.newInstance(this, getString(R.string.rce_group_transfer_manager_prompt, name))
                    .setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                        @Override
                        public void onPositiveButtonClicked() {
                            GroupTask.getInstance().transferGroupManager(groupId, newManagerId, new BooleanResultCallback() {
                                @Override
                                public void onTrueOnUiThread() {
                                    Intent result = new Intent();
                                    result.putExtra("group_owner_transfer_success", true);
                                    // Reports false whenever the group info never loaded. For
                                    // example, with groupInfo still null and managerOnly false,
                                    // the extra is false even if the server has owner-only invite
                                    // on.
                                    result.putExtra("group_owner_only", groupInfo != null
                                            && managerOnly);
                                    setResult(RESULT_OK, result);
                                    finish();
                                }

                                @Override
                                public void onFalseOnUiThread(RceErrorCode errorCode) {
                                    Toast.makeText(GroupManagementActivity.this, R.string.rce_group_network_error, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onNegativeButtonClicked() {
                        }
                    }).show();
            // Returning here keeps super from also handling a result that has already been
            // consumed.
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
