/*
 * Shared base for the conversation detail screens. onCreate reads the target id and conversation
 * type from the intent. Subclasses call initCommonView after setting their layout, and it wires
 * whichever common rows that layout has: chat files, pin to top, do-not-disturb and clear history.
 * Each switch first loads its current state from the IM SDK and only then gets its change
 * listener, so setting the initial state cannot send an update back. onClick handles the files row
 * and the clear-history row.
 */
package cn.rongcloud.rce.kit.ui.chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.file.FileListActivity;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.widget.ListItemSwitchButton;
import cn.rongcloud.rce.kit.ui.widget.PromptDialog;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.ConversationTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.RceErrorCode;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

/**
 * 会话详情页（单聊、群聊、公众号）的公共部分：读取会话类型和目标 id，
 * 以及三种详情页都有的“聊天文件”、“置顶聊天”、“消息免打扰”、“清空聊天记录”。
 */
public abstract class ChatDetailActivity extends BaseActivity implements View.OnClickListener {
    protected String targetId;
    protected Conversation.ConversationType conversationType;

    private ListItemSwitchButton topSwitch;
    private ListItemSwitchButton notificationSwitch;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        targetId = intent.getStringExtra(Const.TARGET_ID);
        // A missing type falls back to a private chat.
        conversationType = Conversation.ConversationType.setValue(intent.getIntExtra(Const.CONVERSATION_TYPE,
                Conversation.ConversationType.PRIVATE.getValue()));
    }

    /**
     * 在子类 setContentView 之后调用，绑定三个详情页共有的设置项
     */
    protected void initCommonView() {
        topSwitch = (ListItemSwitchButton) findViewById(R.id.lisBtn_conversation_top);
        notificationSwitch = (ListItemSwitchButton) findViewById(R.id.lisBtn_conversation_notification);
        View clearView = findViewById(R.id.clearChatMessage);
        // Each row is null-checked, so a layout may leave any of the common rows out.
        if (clearView != null) {
            clearView.setOnClickListener(this);
        }
        View filesView = findViewById(R.id.liv_chat_files);
        if (filesView != null) {
            filesView.setOnClickListener(this);
        }
        if (topSwitch != null) {
            IMTask.IMLibApi.getConversation(conversationType, targetId, new RongIMClient.ResultCallback<Conversation>() {
                @Override
                public void onSuccess(Conversation conversation) {
                    // A null conversation shows as not pinned.
                    topSwitch.setCheckedImmediately(conversation != null && conversation.isTop());
                    topSwitch.setSwitchButtonChangedListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                            // 先在服务器置顶/取消置顶，成功后再改本地；失败时开关复原
                            ConversationTask.getInstance().setConversationTop(conversationType, targetId, isChecked, new BooleanResultCallback() {
                                @Override
                                public void onTrueOnUiThread() {
                                    IMTask.IMKitApi.setConversationToTop(conversationType, targetId, isChecked, null);
                                }

                                @Override
                                public void onFalseOnUiThread(RceErrorCode errorCode) {
                                    // A failed server call puts the switch back to its previous
                                    // state. The local pin is touched only after the server
                                    // agrees.
                                    topSwitch.setCheckedImmediately(!isChecked);
                                }
                            });
                        }
                    });
                }

                // On error the switch gets no listener, so toggling it changes nothing, on the
                // server or locally.
                @Override
                public void onError(RongIMClient.ErrorCode e) {
                }
            });
        }
        if (notificationSwitch != null) {
            IMTask.IMKitApi.getConversationNotificationStatus(conversationType, targetId,
                    new RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus>() {
                        @Override
                        public void onSuccess(Conversation.ConversationNotificationStatus status) {
                            // Only DO_NOT_DISTURB shows as checked. Any other status shows as
                            // unchecked.
                            notificationSwitch.setCheckedImmediately(status == Conversation.ConversationNotificationStatus.DO_NOT_DISTURB);
                            notificationSwitch.setSwitchButtonChangedListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    // Unlike the pin switch, this goes straight to IMKit with no
                                    // server step and no callback, so the switch is never put
                                    // back.
                                    IMTask.IMKitApi.setConversationNotificationStatus(conversationType, targetId,
                                            isChecked ? Conversation.ConversationNotificationStatus.DO_NOT_DISTURB
                                                    : Conversation.ConversationNotificationStatus.NOTIFY, null);
                                }
                            });
                        }

                        @Override
                        public void onError(RongIMClient.ErrorCode e) {
                        }
                    });
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.liv_chat_files) {
            Intent intent = new Intent(this, FileListActivity.class);
            intent.putExtra(Const.TARGET_ID, targetId);
            // Sent as the int value, the same form onCreate reads back.
            intent.putExtra(Const.CONVERSATION_TYPE, conversationType.getValue());
            startActivity(intent);
        } else if (v.getId() == R.id.clearChatMessage) {
            // Nothing is cleared until the user confirms. The toast then reports the IMKit result,
            // and cancelling does nothing.
            PromptDialog.newInstance(this, getString(R.string.rce_clear_chat_message_prompt))
                    .setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                        @Override
                        public void onPositiveButtonClicked() {
                            IMTask.IMKitApi.clearMessages(conversationType, targetId, new RongIMClient.ResultCallback<Boolean>() {
                                @Override
                                public void onSuccess(Boolean result) {
                                    Toast.makeText(ChatDetailActivity.this, R.string.rce_clear_chat_message_success, Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onError(RongIMClient.ErrorCode e) {
                                    Toast.makeText(ChatDetailActivity.this, R.string.rce_clear_chat_message_fail, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onNegativeButtonClicked() {
                        }
                    }).show();
        }
    }
}
