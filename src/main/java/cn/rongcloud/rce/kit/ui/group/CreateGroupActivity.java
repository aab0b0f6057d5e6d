/*
 * Builds on the contact multi-pick screen to start a chat from the picked staff, and always adds
 * the current user to the member list. Picks come from the confirm button, from an InitPickModule
 * event, or from a "receiver_ids" extra, which sets isFromTxGroup and confirms straight away in
 * onCreate. createGroup branches on the member count: one member does nothing, two opens a private
 * chat with the other person, and more go to SetGroupInfoActivity under request 20, with
 * confirmation dialogs above 100. A successful request 20 opens the new group conversation and
 * clears the task. EventBus registration in onCreate is paired with unregistering in onDestroy.
 */
package cn.rongcloud.rce.kit.ui.group;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.picker.InitPickModule;
import cn.rongcloud.rce.kit.ui.picker.PickSummaryViewClick;
import cn.rongcloud.rce.kit.ui.picker.organization.PickedStaffListActivity;
import cn.rongcloud.rce.kit.ui.picker.portal.ContactMultiPickActivity;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.model.StaffInfo;

import io.rong.eventbus.EventBus;
import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 创建群
 */
public class CreateGroupActivity extends ContactMultiPickActivity {
    /**
     * The last confirmed member list, including the current user; startSetGroupInfo reads this field, not its
     * caller's argument, when it sends "groupMembers".
     */
    private ArrayList<String> staffIds;
    /**
     * Passed on as "isFromTXG", and decides whether a cancelled result closes this screen.
     */
    private Boolean isFromTxGroup = false;
    private Toast mToast;
    /**
     * Time of the last toast shown, used to throttle repeats.
     */
    private long time;

    private PopupWindow popupWindow;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        ImageView closeImageView = (ImageView) findViewById(R.id.iv_back);
        closeImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.rce_ic_nav_close));
        //后台腾讯云群转rongCloud群
        ArrayList<String> clientIds = getIntent().getStringArrayListExtra("receiver_ids");
        if (clientIds != null) {
            isFromTxGroup = true;
            onClickConfirmButton(clientIds);
        }
    }

    /**
     * Creates the toast once and shows it again only when more than 3000 ms have passed since the
     * last showing. For example, calls at 0, 1500 and 3500 ms show it at 0 and 3500.
     */
    @Override
    public void onPickStaffOverMaxLimit(int limit) {
        if (mToast == null) {
            String message = getString(R.string.rce_group_member_maximum);
            mToast = Toast.makeText(this, String.format(message, 3000), Toast.LENGTH_SHORT);
            mToast.show();
            time = System.currentTimeMillis();
        } else {
            if (System.currentTimeMillis() - time > 3000L) {
                mToast.show();
                time = System.currentTimeMillis();
            }

        }
    }

    @Override
    protected void onPickSummaryViewClick() {
        super.onPickSummaryViewClick();
        Log.e("CreateGroup", "");
    }

    /**
     * Opens the read-only picked list ("forbidDelete") under request code 0, and does nothing when
     * no staff are checked.
     */
    private void startCheckedContactListActivity() {
        Set<String> staffIds = pickManager.getCheckedStaffIds();
        if (staffIds == null || staffIds.isEmpty()) {
            return;
        }
        Intent intent = new Intent(this, PickedStaffListActivity.class);
        intent.putExtra("forbidDelete", true);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onClickConfirmButton(List<String> selectedStaffIds) {
        // Copies into a new list so that adding the current user never changes the caller's list.
        // For example, [a, b] becomes [a, b, me], while [me, a] stays at two entries and later
        // leads to a private chat.
        staffIds = new ArrayList<>();
        staffIds.addAll(selectedStaffIds);
        if (!staffIds.contains(IMTask.IMKitApi.getCurrentUserId())) {
            staffIds.add(IMTask.IMKitApi.getCurrentUserId());
        }
        // Above 100 members, the non-cancelable dialog must be accepted before createGroup runs.
        // With 120 ids, createGroup then shows its own dialog reading 119.
        if (staffIds.size() > 100) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage("该群里用户已超过100人，请确认！");
            builder.setPositiveButton("添加", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    createGroup(staffIds);
                }
            });
            builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.create().show();
        } else {
            createGroup(staffIds);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 0 is the picked-list screen and request 20 is SetGroupInfoActivity.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 0:
                    // Returning OK from the picked list confirms through the inherited no-argument
                    // handler, then closes this picker.
                    onClickConfirmButton();
                    finish();
                    break;
                case 20:
                    final String groupId = data.getStringExtra(cn.rongcloud.rce.kit.ui.utils.Const.TARGET_ID);
                    final String groupName = data.getStringExtra(cn.rongcloud.rce.kit.ui.utils.Const.NAME);
                    RongIM.getInstance().startConversation(this, Conversation.ConversationType.GROUP, groupId, groupName);
                    // Clears this activity and those below it in the task, so that going back from
                    // the new conversation does not return to the picker.
                    finishAffinity();
                    finish();
                    // Returns instead of breaking, so the parent never sees request 20.
                    return;
            }

            super.onActivityResult(requestCode, resultCode, data);
        } else if (resultCode == RESULT_CANCELED) {
            // Outside conversion mode a cancel keeps the picker open so the user can change the
            // selection; in conversion mode there is no picker step to return to.
            if (isFromTxGroup) {
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Expects a list that already includes the current user, which is why a size of 1 or less
     * means there is nobody to chat with.
     */
    private void createGroup(ArrayList<String> checkedStaffIds) {
        int count = checkedStaffIds.size();
        if (checkedStaffIds == null || checkedStaffIds.size() <= 1) {
            return;
        } else if (checkedStaffIds.size() == 2) {
            // With exactly two entries, picks whichever id is not the current user's, as given by
            // CacheTask's cached staff info.
            String chatId = checkedStaffIds.get(0);
            String myId = CacheTask.getInstance().getMyStaffInfo().getUserId();
            if (chatId.equals(myId)) {
                chatId = checkedStaffIds.get(1);
            }
            UserTask.getInstance().getStaffInfo(chatId, new SimpleResultCallback<StaffInfo>() {
                @Override
                public void onSuccessOnUiThread(StaffInfo staffInfo) {
                    String name = staffInfo.getName();
                    // A non-empty alias takes precedence over the staff name as the chat title.
                    if (!TextUtils.isEmpty(staffInfo.getAlias())) {
                        name = staffInfo.getAlias();
                    }
                    IMTask.IMKitApi.startPrivateChat(CreateGroupActivity.this, staffInfo.getUserId(), name);
                    CreateGroupActivity.this.finish();
                }
            });
            return;
        } else if (count > 100) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage("您即将创建" + (count - 1) + "人工作群");
            builder.setPositiveButton("确认创建", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startSetGroupInfo();
                }
            });
            builder.setNeutralButton("暂不创建", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.create().show();
        } else {
            startSetGroupInfo();

        }
    }


    /**
     * Hands the member list and the conversion flag to SetGroupInfoActivity; its result comes back
     * in onActivityResult under request 20.
     */
    private void startSetGroupInfo() {
        Intent intent = new Intent(this, SetGroupInfoActivity.class);
        intent.putStringArrayListExtra("groupMembers", staffIds);
        intent.putExtra("isFromTXG", isFromTxGroup);
        startActivityForResult(intent, 20);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(PickSummaryViewClick event) {
        startCheckedContactListActivity();
    }

    /**
     * Copies the event's ids, treating null as empty; an empty list is ignored and does not
     * trigger group creation.
     */
    public void onEventMainThread(InitPickModule initPickModule) {
        List<String> staffIds = new ArrayList<String>();
        if (initPickModule.getStaffIds() != null) {
            staffIds.addAll(initPickModule.getStaffIds());
        }
        if (staffIds.size() > 0) {
            onClickConfirmButton(staffIds);
        }
    }

}
