/*
 * Web-page (H5) contact-selection variant of the group-creation flow: the chosen staff ids, with
 * the current user always added, either open a private chat or lead to SetGroupInfoActivity.
 * Selection arrives through onClickConfirm, called from an InitPickModule event or from the
 * "receiver_ids" extra in onCreate, which also sets isFromTxGroup. Over-limit events from
 * PickStaffOverLimitModel show a throttled toast. createGroup uses the member count to choose
 * between doing nothing, a private chat, or the group info screen, with extra confirmation above
 * 100. Request 20's OK result opens the group conversation and clears the task.
 */
package cn.rongcloud.rce.kit.ui.group;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.PopupWindow;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.contact.RceSelectContactH5Activity;
import cn.rongcloud.rce.kit.ui.picker.InitPickModule;
import cn.rongcloud.rce.kit.ui.picker.PickStaffOverLimitModel;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.model.StaffInfo;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class CreateGroupH5Activity extends RceSelectContactH5Activity {

    /**
     * Confirmed member list, including the current user, and read by startSetGroupInfo when it builds the
     * "groupMembers" extra.
     */
    private ArrayList<String> staffIds;

    /**
     * Sent as "isFromTXG", and makes a cancelled result close this screen.
     */
    private Boolean isFromTxGroup = false;
    private Toast mToast;
    /**
     * Last time the over-limit toast was shown.
     */
    private long time;

    private PopupWindow popupWindow;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //后台腾讯云群转rongCloud群
        ArrayList<String> clientIds = getIntent().getStringArrayListExtra("receiver_ids");
        if (clientIds != null){
            isFromTxGroup = true;
            onClickConfirm(clientIds);
        }
    }

    /**
     * Receives the limit event on the main thread and routes it to the toast throttle.
     */
    public void onEventMainThread(PickStaffOverLimitModel model) {
        onPickStaffOverLimit(model.getLimit());
    }

    /**
     * Builds the toast once; later calls show it only when more than 3000 ms have passed. For
     * example, calls at 0, 2000 and 4000 ms show it at 0 and 4000.
     */
    public void onPickStaffOverLimit(int limit) {
        if (mToast == null) {
            String message = getString(R.string.rce_group_member_maximum);
            mToast = Toast.makeText(this, String.format(message, 3000), Toast.LENGTH_SHORT);
            mToast.show();
            time = System.currentTimeMillis();
        }
        else {
            if (System.currentTimeMillis() - time > 3000L) {
                mToast.show();
                time = System.currentTimeMillis();
            }

        }
    }


    /**
     * Copies the selection into a fresh list and appends the current user when absent, so a single
     * picked colleague gives two entries and leads to a private chat.
     */
    void onClickConfirm(List<String> selectedStaffIds) {
        staffIds = new ArrayList<>();
        staffIds.addAll(selectedStaffIds);
        if (!staffIds.contains(IMTask.IMKitApi.getCurrentUserId())) {
            staffIds.add(IMTask.IMKitApi.getCurrentUserId());
        }
        // More than 100 entries need the non-cancelable dialog to be accepted first; the neutral
        // button only dismisses it and leaves the selection unchanged.
        if (staffIds.size() > 100){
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
        }else {
            createGroup(staffIds);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 20 is handled here; every other OK result goes on to the parent.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 20:
                    final String groupId = data.getStringExtra(cn.rongcloud.rce.kit.ui.utils.Const.TARGET_ID);
                    final String groupName = data.getStringExtra(cn.rongcloud.rce.kit.ui.utils.Const.NAME);
                    //跳转到会话页面
                    RongIM.getInstance().startConversation(this, Conversation.ConversationType.GROUP, groupId, groupName);
                    // Closes this activity and those below it in the task, so that back from the
                    // conversation does not reopen the selection page.
                    finishAffinity();
                    finish();
                    return;


            }

            super.onActivityResult(requestCode, resultCode, data);
        } else if (resultCode == RESULT_CANCELED) {
            // A cancel closes this screen only in conversion mode, where there is no selection
            // step to go back to.
            if (isFromTxGroup) {
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A size of 1 or less means only the current user is present, so nothing happens.
     */
    private void createGroup(ArrayList<String> checkedStaffIds) {
        int count = checkedStaffIds.size();
        if (checkedStaffIds == null || checkedStaffIds.size() <= 1) {
            return;
        }
        else if (checkedStaffIds.size() == 2) {
                // Of the two entries, the one that is not the cached current user's id becomes the
                // chat partner.
                String chatId = checkedStaffIds.get(0);
                String myId = CacheTask.getInstance().getMyStaffInfo().getUserId();
                if (chatId.equals(myId)) {
                    chatId = checkedStaffIds.get(1);
                }
                UserTask.getInstance().getStaffInfo(chatId, new SimpleResultCallback<StaffInfo>() {
                    @Override
                    public void onSuccessOnUiThread(StaffInfo staffInfo) {
                        String name = staffInfo.getName();
                        // The alias, when set, replaces the name as the chat title.
                        if (!TextUtils.isEmpty(staffInfo.getAlias())) {
                            name = staffInfo.getAlias();
                        }
                        //跳转到会话页面
                        IMTask.IMKitApi.startPrivateChat(CreateGroupH5Activity.this, staffInfo.getUserId(), name);
                        CreateGroupH5Activity.this.finish();
                    }
                });
                return;
        }
        else if (count > 100){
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
     * Starts SetGroupInfoActivity under request 20, which onActivityResult turns into opening the
     * group conversation.
     */
    private void startSetGroupInfo() {
        Intent intent = new Intent(this, SetGroupInfoActivity.class);
        intent.putStringArrayListExtra("groupMembers", staffIds);
        intent.putExtra("isFromTXG", isFromTxGroup);
        startActivityForResult(intent, 20);
    }

    @Override
    public void onEventMainThread(InitPickModule initPickModule) throws JSONException {
        // Null ids are treated as an empty list, and an empty list never reaches onClickConfirm.
        List<String> staffIds = new ArrayList<String>();
        if (initPickModule.getStaffIds() != null) {
            staffIds.addAll(initPickModule.getStaffIds());
        }
        if (staffIds.size() > 0) {
            onClickConfirm(staffIds);
        }
    }

}
