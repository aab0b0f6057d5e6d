/*
 * A chat screen built on the IM kit's ConversationFragment that adds quoting (reference) of
 * messages, a watermark background, removal of group quit and kick notices from remote history,
 * saving of recalled text for re-editing, and handling of dismissed groups. onCreateView looks up
 * the extension widgets and inserts a hidden ReferenceView above the input bar. The reference
 * long-click action registered in onViewCreated stores referenceMessage, and onSendToggleClick
 * then sends a ReferenceMessage instead of a TextMessage. Cancel, back, send and a matching recall
 * all clear that pending quote. onCreateView must run first, because most methods use the views
 * and the adapter it and onResolveAdapter set; onDestroy undoes the observer and long-click
 * registration.
 */
package cn.rongcloud.rce.kit.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.rongcloud.rce.kit.reference.ReferenceMessage;
import cn.rongcloud.rce.kit.reference.ReferenceView;
import cn.rongcloud.rce.kit.ui.chat.provider.RceMessageListAdapter;
import cn.rongcloud.rce.kit.ui.forward.ForwardClickActions;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.widget.PromptDialog;
import cn.rongcloud.rce.kit.ui.widget.WaterMark;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.PinTask;
import cn.rongcloud.rce.lib.PublicServiceTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.message.GroupMemberChangedNotifyMessage;
import cn.rongcloud.rce.lib.message.GroupNotifyMessage;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.GroupInfo;

import io.rong.common.RLog;
import io.rong.eventbus.EventBus;
import io.rong.imkit.R;
import io.rong.imkit.RongExtension;
import io.rong.imkit.RongIM;
import io.rong.imkit.RongMessageItemLongClickActionManager;
import io.rong.imkit.actions.IClickActions;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imkit.fragment.IHistoryDataResultCallback;
import io.rong.imkit.mention.RongMentionManager;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.utilities.ExtensionHistoryUtil;
import io.rong.imkit.widget.AutoRefreshListView;
import io.rong.imkit.widget.adapter.MessageListAdapter;
import io.rong.imkit.widget.provider.MessageItemLongClickAction;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.common.DeviceUtils;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MentionedInfo;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.PublicServiceProfile;
import io.rong.message.FileMessage;
import io.rong.message.ImageMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Implements GroupActionObserver so GroupTask can report dismissed groups to onDismissed; it
 * registers in onCreateView and unregisters in onDestroy.
 */
public class ChatFragment extends ConversationFragment implements GroupTask.GroupActionObserver {
    private static final String TAG = "ChatFragment";

    /**
     * Bar above the input that shows the quoted message; it stays GONE until a reference
     * long-click fills it.
     */
    private ReferenceView referenceView;
    /**
     * The pending quote. While it is non-null, the next send wraps the typed text into a
     * ReferenceMessage.
     */
    private ReferenceMessage referenceMessage;
    /**
     * Kept so onDestroy can remove this exact action from the shared long-click manager.
     */
    private MessageItemLongClickAction clickActionReference;
    private RongExtension extension;
    private RceMessageListAdapter rceAdapter;
    /**
     * Paging cursor for group remote history: the sentTime of the last message of the previous
     * page, or -1 when no page has been loaded yet.
     */
    private long remoteHistoryMsgReqStartTime = -1;
    private AutoRefreshListView autoRefreshListView;
    private RelativeLayout containerView;
    private ViewGroup mPluginLayout;
    private ViewGroup mContainerLayout;
    private ImageView mPluginToggle;
    private ImageView mVoiceToggle;
    private View mVoiceInputToggle;
    private ImageView menuKeybord;//控制软键盘显示隐藏的imageive
    private EditText inputEditText;//控制软键盘显示隐藏的editview
    private Conversation.ConversationType conversationType;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the superclass's root view to be a RelativeLayout. The watermark and
        // setBackground later draw on this same view.
        containerView = (RelativeLayout) super.onCreateView(inflater, container, savedInstanceState);
        extension = (RongExtension) containerView.findViewById(R.id.rc_extension);
        mContainerLayout = (ViewGroup) extension.findViewById(R.id.rc_container_layout);
        mVoiceInputToggle = extension.findViewById(cn.rongcloud.rce.kit.R.id.rc_audio_input_toggle);
        mVoiceToggle = (ImageView) extension.findViewById(cn.rongcloud.rce.kit.R.id.rc_voice_toggle);
        mPluginToggle = (ImageView) extension.findViewById(cn.rongcloud.rce.kit.R.id.rc_plugin_toggle);
        menuKeybord=(ImageView) extension.findViewById(cn.rongcloud.rce.kit.R.id.rc_switch_to_menu);
        // Reads the edit text from extension, so it has to come after extension is found.
        inputEditText=getInputEditText();
        mPluginLayout = (ViewGroup) extension.findViewById(cn.rongcloud.rce.kit.R.id.rc_plugin_layout);
        View listview = findViewById(containerView, R.id.rc_layout_msg_list);
        RceLog.i(TAG, "findViewById-autoRefreshListView");
        autoRefreshListView = findViewById(listview, R.id.rc_list);

        // The reference bar is added at child index 1 of the extension's parent and ruled ABOVE
        // rc_extension, so it sits right on top of the input bar. The parent must be a
        // RelativeLayout for the ABOVE rule to apply.
        RelativeLayout parentView = (RelativeLayout) extension.getParent();
        referenceView = new ReferenceView(getActivity());
        parentView.addView(referenceView, 1);
        // Because addView got no params, the parent generates these params, which are
        // RelativeLayout.LayoutParams.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) referenceView.getLayoutParams();
        params.addRule(RelativeLayout.ABOVE, R.id.rc_extension);
        referenceView.setLayoutParams(params);
        referenceView.setVisibility(View.GONE);
        // Cancelling drops both the shown quote and referenceMessage, so the next send goes out as
        // plain text.
        referenceView.setCancelListener(new ReferenceView.CancelListener() {
            @Override
            public void cancelClick() {
                if (referenceView != null) {
                    referenceView.clearReference();
                }
                referenceMessage = null;
            }
        });

        // Paired with removeGroupActionObserver in onDestroy.
        GroupTask.getInstance().addGroupActionObserver(this);
        // Runs after super.onCreateView, because it needs containerView and the conversation URI.
        setMessageListWaterMark();
        extension.getInputEditText().setMinHeight(getResources().getDimensionPixelSize(cn.rongcloud.rce.kit.R.dimen.rce_dimen_size_36));
        return containerView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        RceLog.i(TAG, "onViewCreated（）-begin");
        super.onViewCreated(view, savedInstanceState);
        // The reference action works in two parts. Its listener arms the quote and opens the
        // keyboard. Its filter decides for which messages the action is offered.
        clickActionReference = new MessageItemLongClickAction.Builder()
                .titleResId(cn.rongcloud.rce.kit.R.string.rce_reference)
                .actionListener(new MessageItemLongClickAction.MessageItemLongClickListener() {
                    @Override
                    public boolean onMessageItemLongClick(final Context context, final UIMessage message) {
                        // setMessageContent returns the quote to send, or null. On null nothing
                        // else happens, but the click is still consumed.
                        referenceMessage = referenceView.setMessageContent(message);
                        if (referenceMessage != null) {
                            if (extension != null) {
                                extension.collapseExtension();
                            }
                            // When voice input is showing, clicking the voice toggle switches back
                            // to text input so the quote can be typed.
                            if (mVoiceInputToggle.getVisibility() == View.VISIBLE) {
                                mVoiceToggle.performClick();
                            }

                            // The 200 ms delay lets the collapse and toggle settle before the
                            // keyboard and the reference bar are shown.
                            referenceView.getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (extension != null) {
                                        extension.showSoftInput();
                                    }

                                    referenceView.setVisibility(View.VISIBLE);
                                }
                            }, 200);
                        }
                        return true;
                    }
                })
                .showFilter(new MessageItemLongClickAction.Filter() {
                    @Override
                    public boolean filter(UIMessage data) {
                        // The action is hidden for failed sends, public service and encrypted
                        // conversations, the file transfer robot, and unsupported content. Every
                        // check can only turn show off.
                        boolean show = true;
                        if (data.getMessage().getSentStatus() == Message.SentStatus.FAILED) {
                            show = false;
                        }
                        if (data.getConversationType().equals(Conversation.ConversationType.APP_PUBLIC_SERVICE) ||
                                data.getConversationType().equals(Conversation.ConversationType.PUBLIC_SERVICE)) {
                            show = false;
                        }

                        if (data.getConversationType().equals(Conversation.ConversationType.ENCRYPTED)) {
                            show = false;
                        }

                        if (data.getTargetId().equals(FeatureConfigManager.getInstance().getFileTransferRobotId())) {
                            show = false;
                        }
                        // Allowed content is text, image, file, reference, or rich content whose
                        // extra is null or lacks "jielongId". For example, a RichContentMessage
                        // with an extra containing "jielongId" is rejected.
                        if (!((data.getContent() instanceof TextMessage) || (data.getContent() instanceof ImageMessage)
                                || (data.getContent() instanceof FileMessage)
                                || ((data.getContent() instanceof RichContentMessage)
                                && (((RichContentMessage) data.getContent()).getExtra() == null
                                || (((RichContentMessage) data.getContent()).getExtra() != null
                                && !((RichContentMessage) data.getContent()).getExtra().contains("jielongId"))))
                                || (data.getContent() instanceof ReferenceMessage))) {
                            show = false;
                        }
                        return show;
                    }
                }).build();

        // The list belongs to a process-wide manager, so it is shared with other conversation
        // screens.
        List<MessageItemLongClickAction> messageItemLongClickActions = RongMessageItemLongClickActionManager.getInstance().getMessageItemLongClickActions();

        // Defaults to 1, which places the reference action at position 2. When an action titled
        // rce_forward_shenpi is found, the reference action goes right after it, and if several
        // match the last one wins.
        int index = 1;
        for (int i = 0; i < messageItemLongClickActions.size(); i++) {
            MessageItemLongClickAction action = messageItemLongClickActions.get(i);

            // Logs each action title at error level.
            Log.e("长按菜单项", action.getTitle(getContext()));

            if (action.getTitle(getContext()).equals(getString(cn.rongcloud.rce.kit.R.string.rce_forward_shenpi))) {
                index = i;
            }
        }
        RongMessageItemLongClickActionManager.getInstance().addMessageItemLongClickAction(clickActionReference, index + 1);

        // Uses the application context, and must run before saveMsgForReedit stores recalled text.
        ReeditRecallMsgPref.init(getContext().getApplicationContext());
        RceLog.i(TAG, "onViewCreated（）-end");
    }

    @Override
    protected void initFragment(Uri uri) {
        super.initFragment(uri);
        // After the superclass has set up the conversation, this loads the stored conversation for
        // its sentTime.
        RongIMClient.getInstance().getConversation(extension.getConversationType(), extension.getTargetId(), new RongIMClient.ResultCallback<Conversation>() {
            @Override
            public void onSuccess(Conversation item) {
                try {
                    // Read status is synced only when rc_enable_sync_read_status is true and the
                    // conversation is a public service one. The sync marks messages read up to the
                    // conversation's sentTime.
                    if (getResources().getBoolean(cn.rongcloud.rce.kit.R.bool.rc_enable_sync_read_status) && (extension.getConversationType() == Conversation.ConversationType.APP_PUBLIC_SERVICE || extension.getConversationType() == Conversation.ConversationType.PUBLIC_SERVICE)) {
                        RongIMClient.getInstance().syncConversationReadStatus(extension.getConversationType(), extension.getTargetId(), item.getSentTime(), null);
                    }
                } catch (Resources.NotFoundException e) {
                    RLog.e(TAG, "onCreate rc_read_receipt not found in rc_config.xml", e);
                } catch (NullPointerException e) {
                    RLog.e(TAG, "conversation is broken ", e);
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {

            }
        });
    }

    /**
     * Replaces the filter of the reference action, which is found by its title. When enabled is
     * false the action is never shown. Otherwise the usual rules apply, but unlike the filter
     * built in onViewCreated, encrypted conversations are not excluded here.
     */
    public void changeReferenceDisable(final boolean enabled) {
        // Stops when the fragment is not attached, because getResources and getActivity are needed
        // below.
        if (getActivity() == null || !isAdded()) {
            return;
        }
        List<MessageItemLongClickAction> messageItemLongClickActions = RongMessageItemLongClickActionManager.getInstance().getMessageItemLongClickActions();
        for (int i = 0; i < messageItemLongClickActions.size(); i++) {
            final MessageItemLongClickAction action = messageItemLongClickActions.get(i);
            // Actions are matched by their displayed title, and every action with the
            // rce_reference title gets the new filter.
            if (action.getTitle(getActivity()).equals(getResources().getString(cn.rongcloud.rce.kit.R.string.rce_reference))) {
                action.filter = new MessageItemLongClickAction.Filter() {
                    @Override
                    public boolean filter(UIMessage data) {
                        // When disabled, returns false, so the action is hidden for every message.
                        if (!enabled) {
                            return enabled;
                        }
                        boolean show = true;
                        if (data.getMessage().getSentStatus() == Message.SentStatus.FAILED) {
                            show = false;
                        }
                        if (data.getConversationType().equals(Conversation.ConversationType.APP_PUBLIC_SERVICE) ||
                                data.getConversationType().equals(Conversation.ConversationType.PUBLIC_SERVICE)) {
                            show = false;
                        }
                        if (data.getTargetId().equals(FeatureConfigManager.getInstance().getFileTransferRobotId())) {
                            show = false;
                        }
                        if (!((data.getContent() instanceof TextMessage) || (data.getContent() instanceof ImageMessage)
                                || (data.getContent() instanceof FileMessage)
                                || ((data.getContent() instanceof RichContentMessage)
                                && (((RichContentMessage) data.getContent()).getExtra() == null
                                || (((RichContentMessage) data.getContent()).getExtra() != null
                                && !((RichContentMessage) data.getContent()).getExtra().contains("jielongId"))))
                                || (data.getContent() instanceof ReferenceMessage))) {
                            show = false;
                        }
                        return show;
                    }
                };
            }
        }

    }

    /**
     * Sets a generated watermark bitmap as the screen background, only when the watermark feature
     * is on.
     */
    private void setMessageListWaterMark() {
        if (FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_WATER_MARK_ENABLE)) {
            // conversationType is assigned only when the watermark feature is on. It stays null
            // otherwise. The enum name comes
            // from the last segment of the conversation URI, uppercased.
            conversationType = Conversation.ConversationType.valueOf(getUri().getLastPathSegment().toUpperCase(Locale.US));
            // Only private, group and the two public service types get a watermark; other types
            // keep the default background.
            if (conversationType.equals(Conversation.ConversationType.PRIVATE) || conversationType.equals(Conversation.ConversationType.GROUP)
                    || conversationType.equals(Conversation.ConversationType.APP_PUBLIC_SERVICE)
                    || conversationType.equals(Conversation.ConversationType.PUBLIC_SERVICE)) {
                WaterMark mark = new WaterMark.Builder(getActivity())
                        .setContentColor(getActivity().getResources().getColor(cn.rongcloud.rce.kit.R.color.rce_conversation_water_mark_content))
                        .setBackgroundColor(getActivity().getResources().getColor(cn.rongcloud.rce.kit.R.color.rce_conversation_water_mark_bg))
                        .build();
                // A later setBackground call replaces this watermark.
                containerView.setBackground(mark.getBitmapDrawable());
            }
        }

    }

    /**
     * Hides the whole input bar. getPublicServiceProfile uses it for public services that disallow
     * the extension.
     */
    public void hideExtension() {
        extension.setVisibility(View.GONE);
    }

    @Override
    public MessageListAdapter onResolveAdapter(Context context) {
        // The adapter is kept so that setMemberCount, findPosition, getView and
        // notifyDataSetChanged can be called on it later. Those calls require this method to have
        // run.
        rceAdapter = new RceMessageListAdapter(context);
        return rceAdapter;
    }

    @Override
    public void getPublicServiceProfile(Conversation.PublicServiceType publicServiceType, final String publicServiceId) {
        // The result arrives on the UI thread. The menu is updated only for a non-null profile,
        // while the extension check runs in either case.
        PublicServiceTask.getInstance().getPublicServiceProfile(publicServiceType, publicServiceId, new SimpleResultCallback<PublicServiceProfile>() {
            @Override
            public void onSuccessOnUiThread(PublicServiceProfile result) {
                if (result != null) {
                    updatePublicServiceMenu(result);
                }

                if (!PublicServiceTask.getInstance().isExtensionEnable(publicServiceId)) {
                    hideExtension();
                }
            }
        });
    }

    public void setMemberCount(int count) {
        // Passes the count to the adapter. Calling it before onResolveAdapter has run hits a null
        // rceAdapter.
        rceAdapter.setMemberCount(count);
    }

    public void setBackground(Drawable bg) {
        // setBackground exists from API 16 (JELLY_BEAN); older devices use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            containerView.setBackground(bg);
        } else {
            containerView.setBackgroundDrawable(bg);
        }
    }

    @Override
    public List<IClickActions> getMoreClickActions() {
        List<IClickActions> extensionBoardClickActions = super.getMoreClickActions();
        // Puts the forward action first by inserting into the list returned by the superclass.
        extensionBoardClickActions.add(0,new ForwardClickActions());
        return extensionBoardClickActions;
    }

    @Override
    public void onReadReceiptStateClick(Message message) {
        // Only group messages open the read receipt detail screen. Taps in other conversation
        // types do nothing.
        if (message.getConversationType() == Conversation.ConversationType.GROUP) {
            Intent intent = new Intent(getActivity(), ReadReceiptDetailActivity.class);
            intent.putExtra(Const.MESSAGE, message);
            getActivity().startActivity(intent);
        }
    }

    @Override
    public void onSendToggleClick(View v, String text) {
        // Blank input is dropped. For example, "   " trims to "" and nothing is sent.
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(text.trim())) {
            RceLog.w(TAG, "text is null");
            return;
        }

        // Plain path. Pending @mentions are collected and typed ALL when the id list contains
        // "ALL", and PART otherwise.
        if (referenceMessage == null) {
            TextMessage textMessage = TextMessage.obtain(text);
            MentionedInfo info = RongMentionManager.getInstance().onSendButtonClick();
            if (info != null) {
                if (info.getMentionedUserIdList().contains("ALL")) {
                    info.setType(MentionedInfo.MentionedType.ALL);
                } else {
                    info.setType(MentionedInfo.MentionedType.PART);
                }
                textMessage.setMentionedInfo(info);
            }

            io.rong.imlib.model.Message message = io.rong.imlib.model.Message.obtain(getTargetId(), getConversationType(), textMessage);
            // Sent with no push content, no push data and no callback.
            RongIM.getInstance().sendMessage(message, null, null, (IRongCallback.ISendMessageCallback) null);
        } else {
            // Quote path. The text is wrapped into the quote, and afterwards the quote and bar are
            // cleared and the panel collapsed, so the next send is plain. Mentions are not
            // collected on this path.
            ReferenceMessage message = referenceMessage.buildSendText(text);
            io.rong.imlib.model.Message imMessage = io.rong.imlib.model.Message.obtain(getTargetId(), getConversationType(), message);
            RongIM.getInstance().sendMessage(imMessage, null, null, (IRongCallback.ISendMessageCallback) null);
            referenceMessage = null;
            referenceView.clearReference();
            extension.collapseExtension();
        }
    }

    @Override
    public void onSwitchToggleClick(View v, ViewGroup inputLayout) {

        // Delegates without changes.
        super.onSwitchToggleClick(v, inputLayout);
    }

    @Override
    public void onResendItemClick(final io.rong.imlib.model.Message message) {
        // Reference messages are resent through sendMessage directly; all other content uses the
        // superclass resend.
        if (message.getContent() instanceof ReferenceMessage) {
            RongIM.getInstance().sendMessage(message, null, null, (IRongCallback.ISendMessageCallback) null);
        } else {
            super.onResendItemClick(message);
        }
    }

    @Override
    public void getRemoteHistoryMessages(final Conversation.ConversationType conversationType, final String targetId,
                                         long dateTime, final int countPerTime, final IHistoryDataResultCallback<List<Message>> callback) {
        RceLog.i(TAG, "RemoteHistoryMessages（）");
        long refreshTime;
        // Groups page from the cursor left by the last filtered page, and other types use
        // dateTime. For example, on the first call the cursor is -1 and dateTime is used. If that
        // page ended with a message sent at T, the next call requests from T.
        if (conversationType.equals(Conversation.ConversationType.GROUP)) {
            refreshTime = remoteHistoryMsgReqStartTime == -1 ? dateTime : remoteHistoryMsgReqStartTime;
        } else {
            refreshTime = dateTime;
        }

        RceLog.i(TAG, "RemoteHistoryMessages（）-begin");
        RongIMClient.getInstance().getRemoteHistoryMessages(conversationType, targetId, refreshTime, countPerTime, new RongIMClient.ResultCallback<List<Message>>() {
            @Override
            public void onSuccess(List<Message> list) {
                RceLog.i(TAG, "RemoteHistoryMessages（）-success-begin");
                boolean needRequestMore = false;
                boolean needRefresh = false;
                // Filtering applies only to non-empty group pages. Other pages are passed through
                // unchanged.
                if (list != null && list.size() > 0 && conversationType.equals(Conversation.ConversationType.GROUP)) {
                    int count = list.size();
                    Iterator iterator = list.iterator();
                    List<Integer> messageIdsToDelete = new ArrayList<>();
                    // The cursor is taken from the page's last element before filtering, so
                    // removing notices does not move it.
                    remoteHistoryMsgReqStartTime = list.get(list.size() - 1).getSentTime();
                    while (iterator.hasNext()) {
                        Message message = (Message) iterator.next();
                        // Dropped notices are removed from the page and their ids collected for
                        // local deletion.
                        if (filterGroupMemberQuitMessage(message)) {
                            messageIdsToDelete.add(message.getMessageId());
                            iterator.remove();
                        }
                    }

                    if (messageIdsToDelete.size() > 0) {
                        int[] ids = new int[messageIdsToDelete.size()];
                        for (int i = 0; i < messageIdsToDelete.size(); i++) {
                            ids[i] = messageIdsToDelete.get(i);
                        }
                        // Deletes the dropped notices from local storage too, so they are not
                        // shown from there either.
                        IMTask.IMLibApi.deleteMessages(ids, null);
                        // With countPerTime 20: if 20 come back and all are dropped, the next page
                        // is fetched; if 20 come back and 3 are dropped, 17 are delivered and the
                        // list refresh is completed here; if fewer than 20 come back, the result
                        // is delivered as is.
                        if (count == countPerTime) {
                            if (list.size() == 0) {
                                // every message of a full page was filtered out, fetch the next page
                                needRequestMore = true;
                            } else {
                                needRefresh = true;
                                needRequestMore = false;
                            }
                        } else {
                            needRequestMore = false;
                        }
                    }
                }

                if (needRequestMore) {
                    // Recurses from the updated cursor. This repeats until a page keeps a message,
                    // is short, or contains no dropped notices.
                    getRemoteHistoryMessages(conversationType, targetId, remoteHistoryMsgReqStartTime, countPerTime, callback);
                } else {
                    if (callback != null) {
                        callback.onResult(list);
                    }
                    if (needRefresh) {
                        RceLog.i(TAG, " autoRefreshListView.onRefreshComplete");
                        // Completes the refresh with countPerTime as both counts, although the
                        // delivered page is shorter.
                        autoRefreshListView.onRefreshComplete(countPerTime, countPerTime, false);
                        RceLog.i(TAG, " autoRefreshListView.onRefreshComplete-end");
                    }
                }
                RceLog.i(TAG, "RemoteHistoryMessages（）-success-end");
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
                RLog.e(TAG, "getRemoteHistoryMessages " + e);
                if (callback != null) {
                    // On error the callback still gets a result, a null list.
                    callback.onResult(null);
                }
            }
        });
    }

    /**
     * Returns true when a group quit or kick notice should be hidden. Such a notice is kept only
     * when the group has a known manager and the current user is either that manager or among the
     * affected users. For example, if B leaves and the current user A is an ordinary member, the
     * notice is hidden. All other content is kept.
     */
    private boolean filterGroupMemberQuitMessage(Message message) {
        MessageContent content = message.getContent();
        if (content instanceof GroupMemberChangedNotifyMessage) {
            GroupMemberChangedNotifyMessage memberChangedNotifyMessage = (GroupMemberChangedNotifyMessage) content;
            GroupMemberChangedNotifyMessage.GroupActionType type = memberChangedNotifyMessage.getActionType();
            String managerId = GroupTask.getInstance().getGroupManagerId(memberChangedNotifyMessage.getGroupId());
            switch (type) {
                case ACTION_QUIT:
                case ACTION_KICK:
                    if (managerId != null && (IMTask.IMKitApi.getCurrentUserId().equals(managerId)
                            || memberChangedNotifyMessage.getTargetUserIds().contains(IMTask.IMKitApi.getCurrentUserId()))) {
                        return false;
                    }
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Safe to call before onCreateView, when extension is still null.
     */
    public void collapseExtension() {
        if (extension != null) {
            extension.collapseExtension();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Debug logging of toggle visibility at error level.
        RceLog.e("menuKeybord.getVisibility()",menuKeybord.getVisibility()+"");

        RceLog.e("click","");

        RceLog.e("mPluginToggle.getVisibility()",mPluginToggle.getVisibility()+"");

           // These clicks run on every resume: the voice toggle only when voice input is showing,
           // so the input comes back in text mode, and the extension is then collapsed.
           if (mVoiceInputToggle.getVisibility() == View.VISIBLE) {
               mVoiceToggle.performClick();
           }
           // The plugin toggle is clicked on every resume, regardless of its state, and the
           // extension is then collapsed.
           mPluginToggle.performClick();
           extension.collapseExtension();
           if(inputEditText.getText()!=null){
               if(inputEditText.getText().equals("")){
               }
           }

        RceLog.e("click4","");
        RceLog.e("ChatFragmentonResume","ChatFragmentonResume");

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logs creation at error level.
        RceLog.e("ChatFragmentonCreate","ChatFragmentonCreate");
    }

    @Override
    public void onDismissed(final GroupNotifyMessage message) {
        // The handling is posted through getHandler, and skipped when the fragment is detached.
        if (!isDetached()) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    String targetId = extension.getTargetId();
                    // Ignores notices for any group other than the one this screen shows.
                    if (targetId == null || !targetId.equals(message.getGroupId())) {
                        return;
                    }

                    // For non-custom groups, a dialog that cannot be cancelled tells the user, and
                    // its positive button closes the activity.
                    if (message.getGroupType() != GroupInfo.GroupType.CUSTOM) {
                        PromptDialog fragment = PromptDialog.newInstance(getActivity(), getString(cn.rongcloud.rce.kit.R.string.rce_group_dismissed_dialog));
                        fragment.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                            @Override
                            public void onPositiveButtonClicked() {
                                getActivity().finish();
                            }

                            @Override
                            public void onNegativeButtonClicked() {

                            }
                        });
                        fragment.disableCancel();
                        fragment.setCancelable(false);
                        fragment.show();
                        if (getActivity() instanceof ChatActivity) {
                            ((ChatActivity) getActivity()).clearEditText();
                        }
                    } else {
                        // For custom groups, the activity closes when the group info is missing or
                        // the current user is its manager. Otherwise a GroupInfoUpdateEvent is
                        // posted. This branch runs only inside ChatActivity.
                        if (getActivity() instanceof ChatActivity) {
                            ((ChatActivity) getActivity()).clearEditText();
                            GroupTask.getInstance().getGroupInfo(message.getGroupId(), new SimpleResultCallback<GroupInfo>() {

                                @Override
                                public void onSuccessOnUiThread(GroupInfo info) {
                                    String currentUserId = IMTask.IMKitApi.getCurrentUserId();
                                    if (info == null || info.getManagerId().equals(currentUserId)) {
                                        getActivity().finish();
                                    } else {
                                        EventBus.getDefault().post(new Event.GroupInfoUpdateEvent(info));
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Resets the group paging cursor.
        remoteHistoryMsgReqStartTime = -1;
        // Removes the reference action from the shared manager, so a later screen does not show
        // this fragment's action.
        RongMessageItemLongClickActionManager.getInstance().removeMessageItemLongClickAction(clickActionReference);
        super.onDestroy();
        GroupTask.getInstance().removeGroupActionObserver(this);
    }

    @Override
    public boolean onBackPressed() {
        // The superclass always handles back first. A pending quote then takes the press: it is
        // cleared and true is returned.
        boolean result = super.onBackPressed();
        if (referenceMessage != null) {
            referenceMessage = null;
            referenceView.clearReference();
            return true;
        }
        return result;
    }

    public EditText getInputEditText() {
        // Needs extension, so it only works after onCreateView.
        return extension.getInputEditText();
    }

    @Override
    public void onEventMainThread(final io.rong.imkit.model.Event.RemoteMessageRecallEvent event) {
        super.onEventMainThread(event);
        // Without a pending quote there is nothing to check.
        if (referenceMessage == null) {
            return;
        }

        // The pending quote is dropped when the recall's operator is the author of the quoted
        // message.
        if (event.getRecallNotificationMessage().getOperatorId().equals(referenceMessage.getUserId())
                && referenceView != null) {
            referenceMessage = null;
            referenceView.clearReference();
        }
    }

    public void onEventMainThread(Event.OnCustomLongClickEvent longClickEvent) {
        // Refreshes the more-action state for the message named by the custom long-click event.
        setMoreActionState(longClickEvent.getUiMessage());
    }

    public void hideRceVoiceInputToggle() {
        // Does nothing unless voice input is showing. It then restores the voice toggle icon,
        // hides voice input, and saves the bar state as NORMAL for this user and conversation.
        if (mVoiceInputToggle != null && mVoiceInputToggle.getVisibility() == View.VISIBLE) {
            if (getActivity() == null) {
                return;
            }
            mVoiceToggle.setImageResource(R.drawable.rc_voice_toggle_selector);
            mVoiceInputToggle.setVisibility(View.GONE);
            String userId = IMTask.IMKitApi.getCurrentUserId();
            // This key identifies the extension bar state saved for this user, target and
            // conversation type. It uses the fragment's conversation type.
            String shortMD5 = DeviceUtils.ShortMD5(userId, getTargetId(), getConversationType().getName());
            ExtensionHistoryUtil.setExtensionBarState(getActivity(), shortMD5, getConversationType(), ExtensionHistoryUtil.ExtensionBarState.NORMAL);
        }
    }

    public void onEventMainThread(Event.ReeditEvent event) {
        // Recalled text is not inserted while the more-action panel is open. Otherwise it is
        // appended to the input and the keyboard is shown.
        if (extension.isMoreActionShown()) {
            return;
        }
        getInputEditText().append(event.getMsgText());
        extension.showSoftInput();
    }

    public void onEventMainThread(Event.UpdateMsgItemEvent updateEvent) {
        if (autoRefreshListView == null || rceAdapter == null) {
            return;
        }
        // Rebinds just one visible row instead of the whole list.
        int firstVisible = autoRefreshListView.getFirstVisiblePosition();
        int headerCount = autoRefreshListView.getHeaderViewsCount();
        int position = rceAdapter.findPosition(updateEvent.getMsgId());
        if (position == -1) {
            return;
        }
        // Child index = headers + position - first visible; for example, with 1 header, position
        // 10 and first visible 8, this is child 3. getChildAt returns null for rows that are not
        // on screen.
        View view = autoRefreshListView.getChildAt(headerCount + position - firstVisible);
        int last = autoRefreshListView.getLastVisiblePosition();
        if (view != null && (headerCount + position - firstVisible) <= last) {
            // getView is called with the existing row view, so it is rebound in place.
            rceAdapter.getView(position, view, autoRefreshListView);
        }

    }

    public void updateCurrentMsgList() {
        // Rebinds every row, unlike the single-row update above.
        rceAdapter.notifyDataSetChanged();
    }

    @Override
    public void onEventMainThread(final io.rong.imkit.model.Event.MessageRecallEvent event) {
        // The text is saved before the superclass handles the recall, so the adapter lookup runs
        // first.
        saveMsgForReedit(event);
        super.onEventMainThread(event);
    }

    /**
     * 保存消息信息
     *
     * @param event 消息保存的事件
     */
    private void saveMsgForReedit(io.rong.imkit.model.Event.MessageRecallEvent event) {
        // Nothing is saved for a failed recall.
        if (!event.isRecallSuccess()) {
            return;
        }

        int messageId = event.getMessageId();
        int position = rceAdapter.findPosition(messageId);
        // -1 means the message is not in the loaded list.
        if (position == -1) {
            return;
        }

        UIMessage message = rceAdapter.getItem(position);
        MessageContent content = message.getContent();
        // Only text messages can be re-edited. Other content is skipped.
        if (!(content instanceof TextMessage)) {
            return;
        }
        String msg = ((TextMessage) content).getContent();
        RceLog.d(TAG, msg);
        String uid = message.getUId();
        RceLog.d(TAG, uid);
        // Stored under the message UId together with the text and the local message id.
        ReeditRecallMsgPref.saveMsg(uid, msg, messageId);
    }

    @Override
    public void onMenuClick(int menuIndex, int itemIndex) {
        super.onMenuClick(menuIndex, itemIndex);
        // For public service menus, a menu tap also updates the visit count. The callbacks do
        // nothing beyond their default handling.
        if (extension.getConversationType().equals(Conversation.ConversationType.PUBLIC_SERVICE)
                || extension.getConversationType().equals(Conversation.ConversationType.APP_PUBLIC_SERVICE)) {
            PinTask.getInstance().updateAppvisitCount(extension.getTargetId(), new BooleanResultCallback() {
                @Override
                public void onTrueOnUiThread() {
                }

                @Override
                public void onFalseOnUiThread(RceErrorCode error) {
                    super.onFalseOnUiThread(error);
                }
            });
        }
    }

    @Override
    public boolean showMoreClickItem() {
        // Always shows the more-click item.
        return true;
    }

}
