// Stand-in for the IM kit's conversation screen, written from this app's subclass (ChatFragment):
// the message list of one conversation, drawn through the registered message providers, with the
// input bar (RongExtension) below it. The conversation comes from its URI
// rong://<package>/conversation/<type>?targetId=<id>, set with setUri or taken from the activity.
package io.rong.imkit.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import io.rong.imkit.IExtensionClickListener;
import io.rong.imkit.R;
import io.rong.imkit.RongContext;
import io.rong.imkit.RongExtension;
import io.rong.imkit.RongIM;
import io.rong.imkit.RongMessageItemLongClickActionManager;
import io.rong.imkit.actions.IClickActions;
import io.rong.imkit.actions.OnMoreActionStateListener;
import io.rong.imkit.mention.RongMentionManager;
import io.rong.imkit.model.ConversationKey;
import io.rong.imkit.model.Event;
import io.rong.imkit.model.GroupUserInfo;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imkit.utilities.OptionsPopupDialog;
import io.rong.imkit.widget.AutoRefreshListView;
import io.rong.imkit.widget.adapter.MessageListAdapter;
import io.rong.imkit.widget.provider.MessageItemLongClickAction;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.destruct.DestructionTaskManager;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MentionedInfo;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.PublicServiceProfile;
import io.rong.imlib.model.UserInfo;
import io.rong.message.MediaMessageContent;
import io.rong.message.RecallNotificationMessage;
import io.rong.message.TextMessage;

public class ConversationFragment extends Fragment implements IExtensionClickListener {
    private static final int PAGE_SIZE = 20;

    private Uri mUri;
    private Conversation.ConversationType mConversationType;
    private String mTargetId;
    private RongExtension mExtension;
    private AutoRefreshListView mListView;
    private MessageListAdapter mAdapter;
    private OnMoreActionStateListener moreActionStateListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!RongContext.getInstance().getEventBus().isRegistered(this)) {
            RongContext.getInstance().getEventBus().register(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rc_fr_conversation, container, false);
        mExtension = (RongExtension) view.findViewById(R.id.rc_extension);
        mExtension.setFragment(this);
        mExtension.setExtensionClickListener(this);
        mListView = (AutoRefreshListView) view.findViewById(R.id.rc_list);
        mListView.setOnRefreshListener(new AutoRefreshListView.OnRefreshListener() {
            @Override
            public void onRefreshFromStart() {
                loadOlderMessages(null);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAdapter = onResolveAdapter(getActivity());
        mAdapter.setOnItemHandlerListener(new MessageListAdapter.OnItemHandlerListener() {
            @Override
            public void onWarningViewClick(int position, Message data, View v) {
                onResendItemClick(data);
            }

            @Override
            public void onReadReceiptStateClick(Message message) {
                ConversationFragment.this.onReadReceiptStateClick(message);
            }
        });
        mListView.setAdapter(mAdapter);
        // a self-destructing message's row is drawn again each second of its countdown
        DestructionTaskManager.getInstance().addListener(destructTag(), new DestructionTaskManager.DestructListener() {
            @Override
            public void onTick(Message message, long secondsLeft) {
                if (mAdapter.findPosition(message.getMessageId()) >= 0) {
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onStop(Message message) {
            }
        });
        Uri uri = getUri();
        if (uri != null) {
            initFragment(uri);
        }
    }

    /** The adapter of the message list; subclasses return their own. */
    public MessageListAdapter onResolveAdapter(Context context) {
        return new MessageListAdapter(context);
    }

    public void setUri(Uri uri) {
        mUri = uri;
        if (getView() != null && mAdapter != null) {
            initFragment(uri);
        }
    }

    public Uri getUri() {
        if (mUri == null && getActivity() != null && getActivity().getIntent() != null) {
            mUri = getActivity().getIntent().getData();
        }
        return mUri;
    }

    /** Reads the conversation from the URI, fills the input bar and shows the latest messages. */
    protected void initFragment(Uri uri) {
        mUri = uri;
        mConversationType = Conversation.ConversationType.valueOf(uri.getLastPathSegment().toUpperCase(Locale.US));
        mTargetId = uri.getQueryParameter("targetId");
        mExtension.setConversation(mConversationType, mTargetId);
        if (mConversationType == Conversation.ConversationType.PUBLIC_SERVICE) {
            getPublicServiceProfile(Conversation.PublicServiceType.PUBLIC_SERVICE, mTargetId);
        } else if (mConversationType == Conversation.ConversationType.APP_PUBLIC_SERVICE) {
            getPublicServiceProfile(Conversation.PublicServiceType.APP_PUBLIC_SERVICE, mTargetId);
        }
        mAdapter.removeAll();
        mAdapter.notifyDataSetChanged();
        mListView.reset();
        loadOlderMessages(new Runnable() {
            @Override
            public void run() {
                if (mAdapter.getCount() > 0) {
                    mListView.setSelection(mAdapter.getCount() - 1);
                    // once more after the list's first layout, which else starts it at the top
                    mListView.post(new Runnable() {
                        @Override
                        public void run() {
                            mListView.setSelection(mAdapter.getCount() - 1);
                        }
                    });
                }
                markRead();
            }
        });
    }

    /**
     * One more page above the first message: local history first; once that is used up, the rest
     * from the server's, older than the oldest message shown. Then runs then (may be null).
     */
    private void loadOlderMessages(final Runnable then) {
        if (mConversationType == null) {
            mListView.onRefreshComplete(0, PAGE_SIZE, false);
            return;
        }
        final UIMessage first = mAdapter.getCount() > 0 ? mAdapter.getItem(0) : null;
        int oldestId = first == null ? -1 : first.getMessageId();
        RongIMClient.getInstance().getHistoryMessages(mConversationType, mTargetId, oldestId, PAGE_SIZE,
                new RongIMClient.ResultCallback<List<Message>>() {
                    @Override
                    public void onSuccess(List<Message> messages) {
                        int local = messages == null ? 0 : messages.size();
                        addOlder(messages);
                        if (local >= PAGE_SIZE) {
                            pageLoaded(local, then);
                            return;
                        }
                        long before = mAdapter.getCount() > 0 ? mAdapter.getItem(0).getSentTime() : 0;
                        getRemoteHistoryMessages(mConversationType, mTargetId, before, PAGE_SIZE,
                                new IHistoryDataResultCallback<List<Message>>() {
                                    @Override
                                    public void onResult(List<Message> data) {
                                        addOlder(data);
                                        pageLoaded(data == null ? 0 : data.size(), then);
                                    }
                                });
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode e) {
                        pageLoaded(0, then);
                    }
                });
    }

    /** A page of count messages came in; a short one means there is nothing older. */
    private void pageLoaded(int count, Runnable then) {
        mListView.onRefreshComplete(count, PAGE_SIZE, false);
        if (then != null) {
            then.run();
        }
    }

    /** Asks the server for messages sent before dateTime; subclasses may filter them. */
    public void getRemoteHistoryMessages(Conversation.ConversationType conversationType, String targetId, long dateTime,
                                         int count, final IHistoryDataResultCallback<List<Message>> callback) {
        RongIMClient.getInstance().getRemoteHistoryMessages(conversationType, targetId, dateTime, count,
                new RongIMClient.ResultCallback<List<Message>>() {
                    @Override
                    public void onSuccess(List<Message> messages) {
                        if (callback != null) {
                            callback.onResult(messages);
                        }
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode e) {
                        if (callback != null) {
                            callback.onResult(null);
                        }
                    }
                });
    }

    /** Puts a page (newest first) above the messages shown, skipping ones already there. */
    private void addOlder(List<Message> messages) {
        if (messages == null || messages.isEmpty()) {
            return;
        }
        List<UIMessage> page = new ArrayList<>();
        for (Message message : messages) {
            if (mAdapter.findPosition(message.getMessageId()) < 0) {
                page.add(UIMessage.obtain(message));
            }
        }
        Collections.sort(page, (a, b) -> Long.compare(a.getSentTime(), b.getSentTime()));
        mAdapter.addCollection(page, 0);
        mAdapter.notifyDataSetChanged();
        mListView.setSelection(page.size());
    }

    private boolean isThisConversation(Message message) {
        return message != null && message.getConversationType() == mConversationType
                && message.getTargetId() != null && message.getTargetId().equals(mTargetId);
    }

    private void addOrReplace(Message message) {
        int position = mAdapter.findPosition(message.getMessageId());
        if (position >= 0) {
            mAdapter.getItem(position).setMessage(message);
        } else {
            boolean atBottom = mListView.getLastVisiblePosition() >= mAdapter.getCount() - 1;
            mAdapter.add(UIMessage.obtain(message));
            if (atBottom || message.getMessageDirection() == Message.MessageDirection.SEND) {
                mListView.setSelection(mAdapter.getCount() - 1);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    private String destructTag() {
        return "conversation@" + System.identityHashCode(this);
    }

    /**
     * The messages shown are read: the unread count clears, the other side of a one-to-one chat
     * gets a read receipt, and each self-destructing message shown counts down from the time it
     * was read (a received one from now).
     */
    private void markRead() {
        if (mConversationType == null) {
            return;
        }
        for (int i = 0; i < mAdapter.getCount(); i++) {
            Message message = mAdapter.getItem(i).getMessage();
            if (message.getContent().isDestruct() && message.getReadTime() == 0
                    && message.getMessageDirection() == Message.MessageDirection.RECEIVE) {
                long now = System.currentTimeMillis() - RongIMClient.getInstance().getDeltaTime();
                RongIMClient.getInstance().setMessageReadTime(message.getMessageId(), now, null);
                message.setReadTime(now);
            }
            DestructionTaskManager.getInstance().start(message);
        }
        RongIM.getInstance().clearMessagesUnreadStatus(mConversationType, mTargetId, null);
        if (RongContext.getInstance().isReadReceiptConversationType(mConversationType)
                && (mConversationType == Conversation.ConversationType.PRIVATE
                || mConversationType == Conversation.ConversationType.ENCRYPTED)) {
            for (int i = mAdapter.getCount() - 1; i >= 0; i--) {
                UIMessage item = mAdapter.getItem(i);
                if (item.getMessageDirection() == Message.MessageDirection.RECEIVE) {
                    RongIMClient.getInstance().sendReadReceiptMessage(mConversationType, mTargetId, item.getSentTime());
                    break;
                }
            }
        }
    }

    /** A message received for this conversation. */
    public void onEventMainThread(Message message) {
        if (!isThisConversation(message) || mAdapter == null) {
            return;
        }
        addOrReplace(message);
        if (isResumed()) {
            markRead();
        }
    }

    public void onEventMainThread(Event.MessageSentStatusUpdateEvent event) {
        if (mAdapter != null && isThisConversation(event.getMessage())) {
            addOrReplace(event.getMessage());
        }
    }

    public void onEventMainThread(Event.MessageInsertEvent event) {
        if (mAdapter != null && isThisConversation(event.getMessage())) {
            addOrReplace(event.getMessage());
        }
    }

    /** A self-destructing message reached its end: its row goes. */
    public void onEventMainThread(Event.ReceiveDestructionMessageEvent event) {
        int position = mAdapter == null ? -1 : mAdapter.findPosition(event.message.getMessageId());
        if (position >= 0) {
            mAdapter.remove(position);
            mAdapter.notifyDataSetChanged();
        }
    }

    public void onEventMainThread(Event.MessageDeleteEvent event) {
        if (mAdapter == null) {
            return;
        }
        for (int id : event.getMessageIds()) {
            int position = mAdapter.findPosition(id);
            if (position >= 0) {
                mAdapter.remove(position);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    public void onEventMainThread(Event.MessagesClearEvent event) {
        if (mAdapter != null && event.getType() == mConversationType && event.getTargetId().equals(mTargetId)) {
            mAdapter.removeAll();
            mAdapter.notifyDataSetChanged();
        }
    }

    /** The current user's recall went through: the row turns into the recall note. */
    public void onEventMainThread(Event.MessageRecallEvent event) {
        if (event.isRecallSuccess()) {
            showRecallNote(event.getMessageId(), event.getRecallNotificationMessage());
        }
    }

    /** Someone else recalled a message: the row turns into the recall note. */
    public void onEventMainThread(Event.RemoteMessageRecallEvent event) {
        showRecallNote(event.getMessageId(), event.getRecallNotificationMessage());
    }

    private void showRecallNote(int messageId, RecallNotificationMessage recall) {
        int position = mAdapter == null ? -1 : mAdapter.findPosition(messageId);
        if (position >= 0) {
            mAdapter.getItem(position).setContent(recall);
            mAdapter.notifyDataSetChanged();
        }
    }

    public void onEventMainThread(Event.ReadReceiptEvent event) {
        if (mAdapter != null && event.getType() == mConversationType && event.getTargetId().equals(mTargetId)) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void onEventMainThread(UserInfo userInfo) {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void onEventMainThread(GroupUserInfo groupUserInfo) {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSendToggleClick(View v, String text) {
        if (text == null || text.trim().isEmpty()) {
            return;
        }
        TextMessage content = TextMessage.obtain(text);
        MentionedInfo mentionedInfo = RongMentionManager.getInstance().onSendButtonClick();
        if (mentionedInfo != null) {
            content.setMentionedInfo(mentionedInfo);
        }
        RongIM.getInstance().sendMessage(Message.obtain(mTargetId, mConversationType, content), null, null,
                (IRongCallback.ISendMessageCallback) null);
    }

    @Override
    public void onSwitchToggleClick(View v, ViewGroup inputLayout) {
    }

    @Override
    public void onPluginClicked(IPluginModule pluginModule, int position) {
    }

    /** Sends a failed message again, in place of the failed copy. */
    public void onResendItemClick(Message message) {
        RongIM.getInstance().deleteMessages(new int[]{message.getMessageId()}, null);
        Message again = Message.obtain(message.getTargetId(), message.getConversationType(), message.getContent());
        if (message.getContent() instanceof MediaMessageContent) {
            RongIM.getInstance().sendMediaMessage(again, null, null, null);
        } else {
            RongIM.getInstance().sendMessage(again, null, null, (IRongCallback.ISendMessageCallback) null);
        }
    }

    public void onReadReceiptStateClick(Message message) {
    }

    /** Asks for a public service's profile; the app's subclass does it and calls updatePublicServiceMenu. */
    public void getPublicServiceProfile(Conversation.PublicServiceType publicServiceType, String publicServiceId) {
    }

    /** Keeps the public service's profile (its portrait shows on its messages); this stand-in draws no menu. */
    public void updatePublicServiceMenu(PublicServiceProfile publicServiceProfile) {
        ConversationKey key = ConversationKey.obtain(mTargetId, mConversationType);
        if (key != null && publicServiceProfile != null) {
            RongContext.getInstance().setPublicServiceInfo(key.getKey(), publicServiceProfile);
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    public void onMenuClick(int menuIndex, int itemIndex) {
    }

    /** Whether the long-click menu offers "more" (multi-select). */
    public boolean showMoreClickItem() {
        return false;
    }

    /** The actions of the multi-select bar. */
    public List<IClickActions> getMoreClickActions() {
        List<IClickActions> actions = new ArrayList<>();
        actions.add(new IClickActions() {
            @Override
            public Drawable obtainDrawable(Context context) {
                return context.getResources().getDrawable(R.drawable.rc_ic_checked_delete);
            }

            @Override
            public void onClick(Fragment curFragment) {
                List<Message> checked = getCheckedMessages();
                int[] ids = new int[checked.size()];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = checked.get(i).getMessageId();
                }
                if (ids.length > 0) {
                    RongIM.getInstance().deleteMessages(ids, null);
                }
                resetMoreActionState();
            }
        });
        return actions;
    }

    public List<Message> getCheckedMessages() {
        return mAdapter == null ? new ArrayList<Message>() : mAdapter.getCheckedMessage();
    }

    /** Starts multi-select with uiMessage picked. */
    public void setMoreActionState(UIMessage uiMessage) {
        mAdapter.setShowCheckbox(true);
        if (uiMessage != null) {
            uiMessage.setChecked(true);
        }
        mAdapter.notifyDataSetChanged();
        mExtension.showMoreActionLayout(getMoreClickActions());
        if (moreActionStateListener != null) {
            moreActionStateListener.onShownMoreActionLayout();
        }
    }

    public void resetMoreActionState() {
        mAdapter.setShowCheckbox(false);
        mAdapter.notifyDataSetChanged();
        mExtension.hideMoreActionLayout();
        if (moreActionStateListener != null) {
            moreActionStateListener.onHiddenMoreActionLayout();
        }
    }

    public void setMoreActionStateListener(OnMoreActionStateListener listener) {
        moreActionStateListener = listener;
    }

    /** Real-time location sharing needs the location device; it is never running here. */
    public boolean isLocationSharing() {
        return false;
    }

    public void showQuitLocationSharingDialog(Activity activity) {
    }

    /** True when the press was used: leaving multi-select or closing the input board. */
    public boolean onBackPressed() {
        if (mExtension != null && mExtension.isMoreActionShown()) {
            resetMoreActionState();
            return true;
        }
        if (mExtension != null && mExtension.isExtensionExpanded()) {
            mExtension.collapseExtension();
            return true;
        }
        return false;
    }

    /** Shows the long-click actions offered for the message, plus "more" when this screen allows it. */
    public void showLongClickMenu(final UIMessage message) {
        final List<MessageItemLongClickAction> actions =
                RongMessageItemLongClickActionManager.getInstance().getMessageItemLongClickActions(message);
        final Context context = getActivity();
        if (context == null) {
            return;
        }
        final boolean more = showMoreClickItem();
        if (actions.isEmpty() && !more) {
            return;
        }
        String[] titles = new String[actions.size() + (more ? 1 : 0)];
        for (int i = 0; i < actions.size(); i++) {
            titles[i] = actions.get(i).getTitle(context);
        }
        if (more) {
            titles[titles.length - 1] = context.getString(R.string.rc_dialog_item_message_more);
        }
        OptionsPopupDialog.newInstance(context, titles).setOptionsPopupDialogListener(
                new OptionsPopupDialog.OnOptionsItemClickedListener() {
                    @Override
                    public void onOptionsItemClicked(int which) {
                        if (which < actions.size()) {
                            MessageItemLongClickAction action = actions.get(which);
                            if (action.listener != null) {
                                action.listener.onMessageItemLongClick(context, message);
                            }
                        } else {
                            setMoreActionState(message);
                        }
                    }
                }).show();
    }

    /** The long-click menu of a message row, shown by the conversation screen that holds the row. */
    public static void showLongClickActions(View view, UIMessage message) {
        if (view.getContext() instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) view.getContext()).getSupportFragmentManager().getFragments()) {
                if (fragment instanceof ConversationFragment
                        && ((ConversationFragment) fragment).isThisConversation(message.getMessage())) {
                    ((ConversationFragment) fragment).showLongClickMenu(message);
                    return;
                }
            }
        }
    }

    public String getTargetId() {
        return mTargetId;
    }

    public Conversation.ConversationType getConversationType() {
        return mConversationType;
    }

    public Handler getHandler() {
        return mHandler;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(View view, int id) {
        return (T) view.findViewById(id);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mConversationType != null) {
            RongMentionManager.getInstance().attach(mExtension.getInputEditText(), mConversationType, mTargetId);
            markRead();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mExtension == null || !mExtension.onActivityPluginResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (mExtension == null || !mExtension.onRequestPermissionResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onDestroy() {
        RongContext.getInstance().getEventBus().unregister(this);
        DestructionTaskManager.getInstance().removeListeners(destructTag());
        if (mExtension != null) {
            mExtension.onDestroy();
        }
        super.onDestroy();
    }
}
