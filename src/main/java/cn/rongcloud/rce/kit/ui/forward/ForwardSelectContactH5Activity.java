/*
 * Lets the user pick the contacts and conversations that one or several messages are forwarded to,
 * using the H5 contact selection screen. On creation it reads the messages, flags and preselected
 * conversations from the launching intent, lowers the pick limit by the non-private conversations
 * already chosen, and marks preselected private contacts as checked in PickManager. When the page
 * posts its result as an InitPickModule event, the picked staff ids are resolved on the server and
 * merged with the preselected non-private conversations. A confirmation dialog then offers one
 * target, several targets, or a new group made of all of them. Confirming queues the sends through
 * startForwardMessage on the background handler, spaced by TIME_DELAY, and finishes with result
 * code 86.
 */
package cn.rongcloud.rce.kit.ui.forward;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.contact.RceSelectContactH5Activity;
import cn.rongcloud.rce.kit.ui.group.SelectedContactInfo;
import cn.rongcloud.rce.kit.ui.picker.InitPickModule;
import cn.rongcloud.rce.kit.ui.picker.PickManager;
import cn.rongcloud.rce.kit.ui.picker.PickStaffOverLimitModel;
import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.kit.ui.widget.LoadingDialog;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.TaskManager;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.lib.utils.PortraitUtils;

import io.rong.imkit.model.Event;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.ImageMessage;
import io.rong.message.LocationMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

/**
 * The fields are filled from the intent during onCreate and read later by the dialog callbacks,
 * while selectedInfos is rebuilt on every confirm.
 */
public class ForwardSelectContactH5Activity extends RceSelectContactH5Activity {

    /**
     * Used only as the number shown in the over-limit toasts; the limit actually enforced comes
     * from the intent's "limit" extra.
     */
    private static final int DEFAULT_MAX_FORWARD_COUNT = 10;
    /**
     * Cap on the generated group name length in characters; a single name longer than this is left
     * out of the name entirely.
     */
    private static final int GROUP_NAME_MAX_CHARACTER_COUNT = 16;
    /**
     * Gap in milliseconds between queued sends, so message i of a batch is posted at i * 300 ms,
     * e.g. the third message at 600 ms.
     */
    private static final int TIME_DELAY = 300;
    private static final String TAG = ForwardSelectContactH5Activity.class.getSimpleName();
    /**
     * When true, the multi-target dialog creates a new group from all selected members instead of
     * sending to each target separately.
     */
    private boolean isCreateGroup;
    /**
     * Defaults to true when the extra is absent; true sends only forwardMessage, false sends every
     * entry of forwardMessages.
     */
    private boolean isSingleForward;
    private boolean isMultiSelect;
    private Message forwardMessage;
    private List<Message> forwardMessages = new ArrayList<>();

    /**
     * Conversations the messages go to; cleared and refilled in onClickConfirm from the
     * preselected non-private conversations plus the resolved staff.
     */
    private Set<SelectedContactInfo> selectedInfos;
    /**
     * Set to the current staff member's name in initialize when cached staff info exists.
     */
    private String sendContactMsgUserName;
    private LoadingDialog mLoadingDialog;

    /**
     * Counts the preselected conversations that are not private chats, incremented once per such
     * entry in initialize.
     */
    private int groupCount = 0;
    /**
     * Ids of the preselected non-private conversations, checked in the success callback so a staff
     * entry whose id is already among them is not added again.
     */
    private ArrayList<String> selectedInfoId = new ArrayList<>();


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The limit is adjusted before initialize runs; initialize then builds selectedInfos anew
        // from the same intent extra.
        reCalculateLimit();
        initialize();
    }

    /**
     * Subtracts the preselected non-private conversations from the "limit" extra so that they and
     * the staff picked on the page share one quota, e.g. limit 10 with two groups and one private
     * contact preselected gives 8. A missing "limit" extra starts from 0, giving a negative value
     * when conversations are preselected. The intent must carry an InitPickModule extra, because
     * setLimit is called on it without a check.
     */
    private void reCalculateLimit() {
        Intent intent = getIntent();
        int maxLimit = intent.getIntExtra("limit", 0);
        selectedInfos = new HashSet<>();
        ArrayList<SelectedContactInfo> selectedContactInfos = intent.getParcelableArrayListExtra(ForwardConst.SELECTED_CONTACTS);
        if (selectedContactInfos != null) {
            selectedInfos.addAll(selectedContactInfos);
        }
        // Local counter, separate from the groupCount field.
        int groupCount = 0;
        if (selectedInfos != null) {
            for (SelectedContactInfo selectedContactInfo : selectedInfos) {
                if (selectedContactInfo.getConversationType() != Conversation.ConversationType.PRIVATE) {
                    groupCount++;
                }
            }
        }

        InitPickModule initPickModule = intent.getParcelableExtra("InitPickModule");
        int adjustedLimit = maxLimit - groupCount;
        // The adjusted value is written to both the plain extra and the InitPickModule, and the
        // module is put back, so later reads of either from this intent see the new limit.
        intent.putExtra("limit", adjustedLimit);
        initPickModule.setLimit(adjustedLimit);
        intent.putExtra("InitPickModule", initPickModule);
    }

    private void initialize() {
        selectedInfos = new HashSet<>();
        Intent intent = getIntent();
        if (intent != null) {
            isCreateGroup = intent.getBooleanExtra(ForwardConst.CREATE_NEW_CHAT, false);
            isSingleForward = intent.getBooleanExtra(ForwardConst.SINGLE_FORWARD, true);
            isMultiSelect = intent.getBooleanExtra(ForwardConst.IS_MULTI_SELECT, false);
            forwardMessage = intent.getParcelableExtra(ForwardConst.FORWARD_MESSAGE);
            // Replaced by the extra's value, so it is null when the launcher did not supply a
            // message list.
            forwardMessages = intent.getParcelableArrayListExtra(ForwardConst.FORWARD_MESSAGE_LIST);
            ArrayList<SelectedContactInfo> selectedContactInfos = intent.getParcelableArrayListExtra(ForwardConst.SELECTED_CONTACTS);
            if (selectedContactInfos != null) {
                selectedInfos.addAll(selectedContactInfos);
            }

        }
        StaffInfo myStaffInfo = CacheTask.getInstance().getMyStaffInfo();
        if (myStaffInfo != null) {
            sendContactMsgUserName = myStaffInfo.getName();
        }

        // Preselected private contacts are checked in PickManager so the page shows them as
        // already picked; other conversation types are only counted.
        if (selectedInfos != null) {
            for (SelectedContactInfo info : selectedInfos) {
                if (info.getConversationType() == Conversation.ConversationType.PRIVATE) {
                    PickManager.getInstance().checkStaff(info.getId(), true);
                } else {
                    groupCount++;
                }
            }
        }
    }

    /**
     * resultSet holds the staff ids returned by the page. Preselected private contacts are not
     * copied from the intent here; they arrive again among these ids because initialize checked
     * them in PickManager.
     */
    void onClickConfirm(List<String> resultSet) {
        selectedInfoId.clear();
        selectedInfos.clear();
        // Preselected private contacts come back in the page's staff ids; other conversations are
        // kept from the intent.
        ArrayList<SelectedContactInfo> preselectedInfos = getIntent().getParcelableArrayListExtra(ForwardConst.SELECTED_CONTACTS);
        if (preselectedInfos != null) {
            for (SelectedContactInfo info : preselectedInfos) {
                if (info.getConversationType() != Conversation.ConversationType.PRIVATE) {
                    selectedInfos.add(info);
                }
            }
        }
        // Recorded before any staff is added, so the list contains only the non-private
        // conversation ids.
        for (SelectedContactInfo s : selectedInfos) {
            selectedInfoId.add(s.getId());
        }

        // The loading dialog cannot be cancelled, so the screen stays blocked until the server
        // callback dismisses it.
        mLoadingDialog = LoadingDialog.create(this)
                .setDetailLabel("数据处理中...")
                .setCancellable(false);
        mLoadingDialog.show();
        UserTask.getInstance().getBatchStaffInfoFromServer(resultSet, new SimpleResultCallback<List<StaffInfo>>() {
            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                super.onFailOnUiThread(errorCode);
                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }
            }

            @Override
            public void onSuccessOnUiThread(List<StaffInfo> staffInfos) {
                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }
                // Each returned staff member becomes a PRIVATE target with its name, id and
                // portrait, unless its id matches a preselected non-private conversation.
                for (StaffInfo staffInfo : staffInfos) {
                    if (!selectedInfoId.contains(staffInfo.getUserId())) {
                        SelectedContactInfo contactInfo = new SelectedContactInfo();
                        contactInfo.setName(staffInfo.getName());
                        contactInfo.setId(staffInfo.getUserId());
                        contactInfo.setPortraitUrl(staffInfo.getPortraitUrl());
                        contactInfo.setConversationType(Conversation.ConversationType.PRIVATE);
                        selectedInfos.add(contactInfo);
                    }
                }
                // Exactly one target, e.g. one staff member and no preselected group, gives the
                // single-target dialog; any other count, zero included, goes to the multi-target
                // dialog.
                if (selectedInfos.size() == 1) {

                    SelectedContactInfo info = selectedInfos.iterator().next();
                    showSingleForwardDialog(info);
                } else {
                    showMultiForwardMessageDialog();
                }
            }
        });

    }

    /**
     * Either assembles a new group from the current user plus all targets, or shows a list of
     * targets and sends to each of them.
     */
    private void showMultiForwardMessageDialog() {
        if (isCreateGroup) {
            final List<String> selectedIds = new ArrayList<>();
            final List<UserInfo> userInfos = new ArrayList<>();
            // The current user goes first in both lists so the new group includes the sender and
            // the composed avatar shows them too. Cached staff info must be present here, as
            // getMyStaffInfo is dereferenced directly.
            selectedIds.add(IMTask.IMLibApi.getCurrentUserId());
            userInfos.add(new UserInfo(IMTask.IMKitApi.getCurrentUserId(), CacheTask.getInstance().getMyStaffInfo().getName(),
                    Uri.parse(DefaultPortraitGenerate.generateDefaultAvatar(CacheTask.getInstance().getMyStaffInfo().getName(),
                            IMTask.IMKitApi.getCurrentUserId()))));
            for (SelectedContactInfo info : selectedInfos) {
                selectedIds.add(info.getId());
                userInfos.add(new UserInfo(info.getId(), info.getName(),
                        Uri.parse(DefaultPortraitGenerate.generateDefaultAvatar(info.getName(), info.getId()))));
            }

            // 新建会话

            final List<SelectedContactInfo> selectedContacts = new ArrayList<>();
            selectedContacts.addAll(selectedInfos);

            // Avatar cache key derived by Utils.shortMD5 from the full member id list, the current
            // user included.
            final String portraitKey = Utils.shortMD5(selectedIds);

            // Built from the selected contacts only, so the current user's name is not part of the
            // default group name.
            final String groupName = generateDefaultGroupName(selectedContacts);

            // 生成头像
            float cornerRadius = getResources().getDimension(R.dimen.rce_dimen_size_75);
            // The confirmation dialog is created only in onCreated with the composed bitmap; if
            // composing fails, only a log line is written and no dialog appears.
            PortraitUtils.getInstance().assembleAvatar(portraitKey, (int) cornerRadius,
                    new PortraitUtils.CreatePortraitCallback() {
                        @Override
                        public void onCreated(Bitmap bitmap, File file) {
                            ForwardMessageDialog dialog = new ForwardMessageDialog(ForwardSelectContactH5Activity.this);
                            dialog.setTitle(getString(R.string.rce_selected_contact_title));
                            dialog.setName(groupName);
                            dialog.setBitmap(bitmap);
                            dialog.setLayoutRes(R.layout.rce_dialog_forward_message_selected_contact);
                            dialog.setButtonClickedListener(new ForwardMessageDialog.OnPromptButtonClickedListener() {
                                @Override
                                public void onPositiveButtonClicked() {
                                    // The group gets the generated name and every id in
                                    // selectedIds; only the success case is handled in this
                                    // callback.
                                    GroupTask.getInstance().createGroup(groupName,
                                            null, selectedIds, new SimpleResultCallback<String>() {
                                                @Override
                                                public void onSuccessOnUiThread(final String groupId) {

                                                    if (isSingleForward) {
                                                        startForwardMessage(groupId, Conversation.ConversationType.GROUP, forwardMessage);
                                                    } else {
                                                        // Each message is posted to the new group at i *
                                                        // TIME_DELAY ms, e.g. 0, 300 and 600 ms for three
                                                        // messages.
                                                        for (int i = 0; i < forwardMessages.size(); i++) {
                                                            final int finalI = i;
                                                            TaskManager.getInstance().getBackgroundHandler().postDelayed(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    startForwardMessage(groupId, Conversation.ConversationType.GROUP, forwardMessages.get(finalI));
                                                                }
                                                            }, i * TIME_DELAY);
                                                        }
                                                    }

                                                    // The toast and finish run right after the sends are
                                                    // scheduled, not after they complete.
                                                    Toast.makeText(ForwardSelectContactH5Activity.this,
                                                            getString(R.string.rce_select_forward_message_success),
                                                            Toast.LENGTH_SHORT).show();
                                                    // Result code 86 is passed back to the calling
                                                    // screen.
                                                    setResult(86);
                                                    finish();

                                                }
                                            });
                                }

                                @Override
                                public void onNegativeButtonClicked() {

                                }
                            });
                            dialog.show();
                        }

                        @Override
                        public void onError() {
                            RceLog.e(TAG, "createPortrait error");
                        }
                    }, userInfos);
        } else {
            ForwardMessageDialog dialog = new ForwardMessageDialog(this);
            dialog.setLayoutRes(R.layout.rce_dialog_forward_message_selected_contact);
            dialog.setTitle(getString(R.string.rce_multi_selected_contact_title));
            final List<String> selectedIds = new ArrayList<>();
            selectedIds.add(IMTask.IMLibApi.getCurrentUserId());
            for (SelectedContactInfo info : selectedInfos) {
                selectedIds.add(info.getId());
            }
            final List<SelectedContactInfo> selectedContactList = new ArrayList<>();
            selectedContactList.addAll(selectedInfos);

            dialog.setSelectedContactInfoList(selectedContactList);
            dialog.setButtonClickedListener(new ForwardMessageDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    int pos = 0;
                    // pos is the slot index of each target and drives how far its sends are
                    // delayed.
                    for (final SelectedContactInfo selectedContactInfo : selectedContactList) {

                        String id;
                        Conversation.ConversationType conversationType;
                        // Both branches read the same conversation type and id from the target.
                        if (selectedContactInfo instanceof ForwardContactInfo) {
                            ForwardContactInfo contactInfo = (ForwardContactInfo) selectedContactInfo;
                            conversationType = contactInfo.getConversationType();
                            id = contactInfo.getId();
                        } else {
                            conversationType = selectedContactInfo.getConversationType();
                            id = selectedContactInfo.getId();
                        }
                        // With one message, target k is sent at k * TIME_DELAY ms, e.g. the third
                        // target at 600 ms.
                        if (isSingleForward) {
                            final String targetId = id;
                            final Conversation.ConversationType finalConversationType = conversationType;
                            TaskManager.getInstance().getBackgroundHandler()
                                    .postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            startForwardMessage(targetId, finalConversationType, forwardMessage);
                                        }
                                    }, pos * TIME_DELAY);
                            pos++;
                        } else {
                            final String targetId = id;
                            final Conversation.ConversationType finalConversationType = conversationType;
                            TaskManager.getInstance().getBackgroundHandler()
                                    .postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The inner loop spaces this target's messages by
                                            // TIME_DELAY from the moment the outer runnable runs.
                                            for (int i = 0; i < forwardMessages.size(); i++) {
                                                final int finalI = i;
                                                TaskManager.getInstance().getBackgroundHandler()
                                                        .postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                startForwardMessage(targetId, finalConversationType, forwardMessages.get(finalI));
                                                            }
                                                        }, i * TIME_DELAY);
                                            }
                                        }
                                    }, forwardMessages.size() * TIME_DELAY * pos);
                            pos++;
                        }
                    }
                    // The activity finishes at once; the queued sends still run later from the
                    // background handler.
                    Toast.makeText(ForwardSelectContactH5Activity.this,
                            getString(R.string.rce_select_forward_message_success),
                            Toast.LENGTH_LONG).show();
                    setResult(86);
                    finish();

                }

                @Override
                public void onNegativeButtonClicked() {

                }
            });
            dialog.show();
        }
    }

    /**
     * Joins nicknames with "、", skipping empty ones and any longer than 16 characters, and stops
     * before a name that would push the length past 16 or once the text reaches 16. The trailing
     * separator is removed, so the result is at most 16 characters. For Alice, Bob and
     * Christopher: "Alice、" (6), then "Alice、Bob、" (10), then 10 + 11 > 16 stops the loop, giving
     * "Alice、Bob". An empty or null list shows a waiting toast and returns "".
     */
    private String generateDefaultGroupName(List<SelectedContactInfo> staffInfoList) {
        if (staffInfoList == null || staffInfoList.size() == 0) {
            Toast.makeText(getApplicationContext(), R.string.rce_waiting, Toast.LENGTH_SHORT).show();
            return "";
        } else {
            String ret = "";
            for (SelectedContactInfo staffInfo : staffInfoList) {
                String nickname = staffInfo.getName();
                if (TextUtils.isEmpty(nickname)) {
                    continue;
                }

                // 如果一个昵称超过16个字符，跳过
                if (nickname.length() > GROUP_NAME_MAX_CHARACTER_COUNT) {
                    continue;
                }
                // 如果超出最大长度
                if (ret.length() + nickname.length() > GROUP_NAME_MAX_CHARACTER_COUNT) {
                    break;
                }

                ret += (nickname + "、");
                if (ret.length() >= GROUP_NAME_MAX_CHARACTER_COUNT) {
                    break;
                }
            }
            if (ret.endsWith("、")) {
                ret = ret.substring(0, ret.length() - 1);
            }
            return ret;
        }
    }

    /**
     * Shows the one target's name, portrait and default icon; confirming sends to that target's
     * own conversation type.
     */
    private void showSingleForwardDialog(final SelectedContactInfo info) {
        ForwardMessageDialog dialog = new ForwardMessageDialog(this);
        dialog.setTitle(getString(R.string.rce_selected_contact_title));
        dialog.setName(info.getName());
        dialog.setPortraitUri(info.getPortraitUrl());
        dialog.setLayoutRes(R.layout.rce_dialog_forward_message_selected_contact);
        dialog.setDefaultPortraitIcon(info.getDefaultIcon());
        dialog.setButtonClickedListener(new ForwardMessageDialog.OnPromptButtonClickedListener() {
            @Override
            public void onPositiveButtonClicked() {
                if (isSingleForward) {
                    // A single message is sent immediately on the calling thread rather than
                    // posted to the background handler.
                    startForwardMessage(info.getId(), info.getConversationType(), forwardMessage);
                } else {
                    // Message i is posted at i * TIME_DELAY ms to the same target.
                    for (int i = 0; i < forwardMessages.size(); i++) {
                        final int finalI = i;
                        TaskManager.getInstance().getBackgroundHandler()
                                .postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        startForwardMessage(info.getId(), info.getConversationType(), forwardMessages.get(finalI));
                                    }
                                }, i * TIME_DELAY);
                    }
                }
                Toast.makeText(ForwardSelectContactH5Activity.this,
                        getString(R.string.rce_select_forward_message_success),
                        Toast.LENGTH_SHORT).show();
                setResult(86);
                finish();
            }

            @Override
            public void onNegativeButtonClicked() {

            }
        });
        dialog.show();
    }

    /**
     * Copies the original content into a new message addressed to the target and picks the send
     * call from the content type. Every callback argument is null, so the outcome of the send is
     * not observed here.
     */
    private void startForwardMessage(String targetId,
                                     Conversation.ConversationType conversationType,
                                     Message message) {

        MessageContent content = message.getContent();
        // Location content is sent through the dedicated location call.
        if (content instanceof LocationMessage) {
            Message m = Message.obtain(targetId, conversationType, content);
            IMTask.IMKitApi.sendLocationMessage(m, null, null, null);
        } else {
            Message m = Message.obtain(targetId, conversationType, content);
            // Image content without a remote URI takes the image-sending call; image content with
            // a remote URI and all other content use the general sendMessage.
            if (content instanceof ImageMessage && ((ImageMessage) content).getRemoteUri() == null) {
                // The null is cast so the compiler picks the overload that takes this callback
                // type.
                IMTask.IMKitApi.sendImageMessage(m, null, null, (RongIMClient.SendImageMessageCallback) null);
            } else {
                IMTask.IMKitApi.sendMessage(m, null, null, (IRongCallback.ISendMediaMessageCallback) null);
            }
        }
    }

    /**
     * Receives the page's confirmed selection. A null or empty staff id list does nothing, so a
     * confirm that picked no staff does not reach onClickConfirm.
     */
    @Override
    public void onEventMainThread(InitPickModule initPickModule) throws JSONException {
        List<String> resultIdList = new ArrayList<>();
        if (initPickModule.getStaffIds() != null) {
            resultIdList.addAll(initPickModule.getStaffIds());
        }
        if (resultIdList.size() > 0) {
            onClickConfirm(resultIdList);
        }
    }

    /**
     * The toast text always shows DEFAULT_MAX_FORWARD_COUNT as the limit.
     */
    public void onPickStaffOverLimit(int max) {
        Toast.makeText(this,
                getString(R.string.rce_forward_message_exceed_max_limit,
                        DEFAULT_MAX_FORWARD_COUNT), Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the same over-limit toast when the picker posts an over-limit event.
     */
    public void onEventMainThread(PickStaffOverLimitModel overLimitModel) {
        Toast.makeText(this,
                getString(R.string.rce_forward_message_exceed_max_limit,
                        DEFAULT_MAX_FORWARD_COUNT), Toast.LENGTH_SHORT).show();
    }

    /**
     * Reacts only to recalls that ForwardActivity.isForwardMessage matches against the message or
     * messages being forwarded. In single mode the screen just closes; otherwise it first sets
     * result code 83 for the caller.
     */
    public void onEventMainThread(Event.RemoteMessageRecallEvent event) {
        if (!ForwardActivity.isForwardMessage(event.getMessageId(), forwardMessage, forwardMessages)) {
            return;
        }
        if (isSingleForward) {
            finish();
        } else {
            setResult(83);
            finish();
        }
    }
}
