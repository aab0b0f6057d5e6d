/*
 * Binds each chat row in the IM kit's message list. For each row it picks a message provider and
 * ProviderTag for the content, inflates and binds the content view, then sets visibility, click
 * handling, read-receipt labels, burn-after-read countdowns, sender name and avatar, time header
 * and the selection checkbox. bindView calls the other helpers in that order, while newView only
 * adjusts receipt paddings once for each created row. memberCount, set from outside through
 * setMemberCount, feeds the group unread counts. Read-receipt status views carry the message UId
 * as a tag, so asynchronous count results only write to rows that still show that message.
 */
package cn.rongcloud.rce.kit.ui.chat.provider;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.rongcloud.rce.kit.config.RedpacketModule;
import cn.rongcloud.rce.kit.config.StickerModule;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.message.GroupMemberChangedNotifyMessage;
import cn.rongcloud.rce.lib.message.GroupNoticeMessage;
import cn.rongcloud.rce.lib.message.GroupNotifyMessage;

import io.rong.common.RLog;
import io.rong.imkit.R;
import io.rong.imkit.RongContext;
import io.rong.imkit.mention.RongMentionManager;
import io.rong.imkit.model.ConversationKey;
import io.rong.imkit.model.GroupUserInfo;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imkit.utilities.RongUtils;
import io.rong.imkit.utils.RongDateUtils;
import io.rong.imkit.widget.DebouncedOnClickListener;
import io.rong.imkit.widget.adapter.MessageListAdapter;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.MessageTag;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.location.message.RealTimeLocationJoinMessage;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.PublicServiceProfile;
import io.rong.imlib.model.ReadReceiptInfo;
import io.rong.imlib.model.UnknownMessage;
import io.rong.imlib.model.UserInfo;
import io.rong.message.InformationNotificationMessage;
import io.rong.message.LocationMessage;
import io.rong.message.MediaMessageContent;
import io.rong.message.RecallNotificationMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Rows reuse the superclass ViewHolder, so each bind overwrites listeners, visibility and text
 * that an earlier message may have set on the same row.
 */
public class RceMessageListAdapter extends MessageListAdapter {
    private static final String TAG = "RceMessageListAdapter";
    /**
     * Holds the value given to setMemberCount minus one, and group receipt labels subtract
     * responders from it. Until setMemberCount is called it stays 0, which makes the request
     * callback show the all-read text.
     */
    private int memberCount;
    /**
     * Optional. After every checkbox toggle and at the end of each full bind it is told whether at
     * least one message is checked. When null, no notifications are sent.
     */
    private OnMessageCheckedChanged messageCheckedChanged;
    /**
     * Context given at construction, passed to conversation listeners and used for countdown and
     * read-receipt resources.
     */
    private Context mContext;

    @Override
    public void setMessageCheckedChanged(OnMessageCheckedChanged listener) {
        messageCheckedChanged = listener;
    }

    public void setMemberCount(int count) {
        // Example: setMemberCount(10) stores 9, and setMemberCount(0) stores -1.
        memberCount = count - 1;
    }


    public RceMessageListAdapter(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Installs the listeners for one row. In checkbox mode, taps on selectable rows toggle
     * selection. Otherwise taps go to the conversation listeners and then to the row's message
     * provider. The handlers capture position and data from this bind, so every bind must
     * reinstall them on recycled views.
     */
    private void bindViewClickEvent(View view, View content, final int position, final UIMessage data) {
        final ViewHolder holder = (ViewHolder) view.getTag();

        //checkbox 时 点击处理
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShowCheckbox()) {
                    if (!data.isChecked()) {
                        data.setChecked(true);
                    } else {
                        data.setChecked(false);
                    }
                    holder.message_check.setChecked(data.isChecked());

                    if (messageCheckedChanged != null)
                        messageCheckedChanged.onCheckedEnable(getCheckedMessage().size() > 0);
                }
            }
        };
        //checkbox 时 点击处理
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isShowCheckbox() && event.getAction() == MotionEvent.ACTION_UP) {
                    if (!data.isChecked()) {
                        data.setChecked(true);
                    } else {
                        data.setChecked(false);
                    }
                    holder.message_check.setChecked(data.isChecked());

                    if (messageCheckedChanged != null)
                        messageCheckedChanged.onCheckedEnable(getCheckedMessage().size() > 0);
                    return true;
                }
                return false;
            }
        };

        View.OnClickListener contentClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The behavior listener takes precedence. When it is set, the click listener is
                // never consulted, even if the behavior listener returns false.
                if (RongContext.getInstance().getConversationBehaviorListener() != null) {
                    boolean result = RongContext.getInstance().getConversationBehaviorListener()
                            .onMessageClick(mContext, v, data.getMessage());
                    if (result) {
                        return;
                    }
                } else if (RongContext.getInstance().getConversationClickListener() != null) {
                    if (RongContext.getInstance().getConversationClickListener().onMessageClick(mContext, v, data.getMessage())) {
                        return;
                    }
                }
                IContainerItemProvider.MessageProvider provider;
                // Rows that need evaluation use the shared evaluate provider, and the rest use the
                // provider registered for their content class. With no provider the click is
                // dropped.
                if (getNeedEvaluate(data)) {
                    provider = RongContext.getInstance().getEvaluateProvider();
                } else {
                    provider = RongContext.getInstance().getMessageTemplate(data.getContent().getClass());
                }
                if (provider != null) {
                    provider.onItemClick(v, position, data.getContent(), data);
                }
            }
        };

        View.OnLongClickListener contentLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // In checkbox mode long clicks are consumed with no further action.
                if (isShowCheckbox())
                    return true;
                IContainerItemProvider.MessageProvider provider;
                if (RongContext.getInstance().getConversationBehaviorListener() != null) {
                    boolean result = RongContext.getInstance().getConversationBehaviorListener()
                            .onMessageLongClick(mContext, v, data.getMessage());
                    if (result) {
                        return true;
                    }
                } else if (RongContext.getInstance().getConversationClickListener() != null) {
                    if (RongContext.getInstance().getConversationClickListener().onMessageLongClick(mContext, v, data.getMessage())) {
                        return true;
                    }
                }

                if (getNeedEvaluate(data)) {
                    provider = RongContext.getInstance().getEvaluateProvider();
                } else {
                    provider = RongContext.getInstance().getMessageTemplate(data.getContent().getClass());
                }

                if (provider != null) {
                    provider.onItemLongClick(v, position, data.getContent(), data);
                }
                // Returns true even when no provider was found, so this long click is always
                // consumed.
                return true;
            }
        };

        View.OnClickListener portraitClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Builds the sender's UserInfo from the cache, falling back to one holding only
                // the id. It stays null when the sender id is empty. Only one listener is called,
                // the behavior listener first.
                if (RongContext.getInstance().getConversationBehaviorListener() != null) {
                    UserInfo userInfo = null;
                    if (!TextUtils.isEmpty(data.getSenderUserId())) {
                        userInfo = RongUserInfoManager.getInstance().getUserInfo(data.getSenderUserId());
                        if (userInfo == null) {
                            userInfo = new UserInfo(data.getSenderUserId(), null, null);
                        }
                    }
                    RongContext.getInstance().getConversationBehaviorListener()
                            .onUserPortraitClick(mContext, data.getConversationType(), userInfo);
                } else if (RongContext.getInstance().getConversationClickListener() != null) {
                    UserInfo userInfo = null;
                    if (!TextUtils.isEmpty(data.getSenderUserId())) {
                        userInfo = RongUserInfoManager.getInstance().getUserInfo(data.getSenderUserId());
                        if (userInfo == null) {
                            userInfo = new UserInfo(data.getSenderUserId(), null, null);
                        }
                    }
                    RongContext.getInstance().getConversationClickListener()
                            .onUserPortraitClick(mContext, data.getConversationType(), userInfo, data.getTargetId());
                }
            }
        };

        View.OnLongClickListener portraitLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // The sender is resolved the same way as for a portrait click before any listener
                // is asked.
                UserInfo userInfo = null;
                if (!TextUtils.isEmpty(data.getSenderUserId())) {
                    userInfo = RongUserInfoManager.getInstance().getUserInfo(data.getSenderUserId());
                    if (userInfo == null) {
                        userInfo = new UserInfo(data.getSenderUserId(), null, null);
                    }
                }

                // For sent messages the listener's answer is returned as is, and with no listener
                // the event is consumed. No mention is offered.
                if (data.getMessageDirection().equals(Message.MessageDirection.SEND)) {
                    if (RongContext.getInstance().getConversationBehaviorListener() != null) {
                        return RongContext.getInstance().getConversationBehaviorListener()
                                .onUserPortraitLongClick(mContext, data.getConversationType(), userInfo);
                    } else if (RongContext.getInstance().getConversationClickListener() != null) {
                        return RongContext.getInstance().getConversationClickListener()
                                .onUserPortraitLongClick(mContext, data.getConversationType(), userInfo, data.getTargetId());
                    }
                    return true;
                }

                // For received messages the behavior listener is tried first. The click listener
                // is also tried when the first is absent or returns false. Either returning true
                // ends handling.
                if ((RongContext.getInstance().getConversationBehaviorListener() != null
                        && RongContext.getInstance()
                        .getConversationBehaviorListener()
                        .onUserPortraitLongClick(mContext, data.getConversationType(), userInfo))
                        || (RongContext.getInstance().getConversationClickListener() != null
                        && RongContext.getInstance()
                        .getConversationClickListener()
                        .onUserPortraitLongClick(mContext, data.getConversationType(), userInfo, data.getTargetId()))) {
                    // A listener that handles the long click consumes the event here.
                    return true;
                }

                // Long-pressing another sender's avatar in a group or discussion mentions that
                // sender when the rc_enable_mentioned_message resource is true. In any other case
                // the long click is not consumed.
                boolean enableMentioned = RongContext.getInstance().getResources().getBoolean(R.bool.rc_enable_mentioned_message);
                if (enableMentioned
                        && (data.getConversationType().equals(Conversation.ConversationType.GROUP) || data
                        .getConversationType().equals(Conversation.ConversationType.DISCUSSION))) {
                    RongMentionManager.getInstance().mentionMember(data.getConversationType(), data.getTargetId(),
                            data.getSenderUserId());
                    return true;
                }

                return false;
            }
        };

        // A debounced click on the failed-send warning icon passes the position and message to the
        // item handler listener, if one is set.
        DebouncedOnClickListener warningBtnOnClick = new DebouncedOnClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                if (getItemHandlerListener() != null) {
                    getItemHandlerListener().onWarningViewClick(position, data.getMessage(), v);
                }
            }
        };

        // For a selectable message in checkbox mode, the row, content and both avatars toggle
        // selection. Otherwise the row click and content touch listeners are cleared, so a row
        // recycled from checkbox mode stops toggling, and the normal content and avatar handlers
        // are installed.
        if (isShowCheckbox() && allowShowCheckButton(data.getMessage())) {
            view.setOnClickListener(clickListener);
            content.setOnTouchListener(touchListener);

            holder.rightIconView.setOnClickListener(clickListener);
            holder.leftIconView.setOnClickListener(clickListener);
        } else {
            view.setOnClickListener(null);
            content.setOnTouchListener(null);
            content.setOnClickListener(contentClickListener);
            content.setOnLongClickListener(contentLongClickListener);
            holder.rightIconView.setOnClickListener(portraitClickListener);
            holder.leftIconView.setOnClickListener(portraitClickListener);
            holder.rightIconView.setOnLongClickListener(portraitLongClickListener);
            holder.leftIconView.setOnLongClickListener(portraitLongClickListener);
        }
        // The warning handler is attached in both modes.
        holder.warning.setOnClickListener(warningBtnOnClick);
    }

    @Override
    protected void bindView(View v, final int position, final UIMessage data) {
        IContainerItemProvider.MessageProvider provider = null;
        final ViewHolder holder = (ViewHolder) v.getTag();
        if (data == null) {
            return;
        }

        if (holder == null) {
            RLog.e("MessageListAdapter", "view holder is null !");
            return;
        }

        ProviderTag tag;

        if (getNeedEvaluate(data)) {
            provider = RongContext.getInstance().getEvaluateProvider();
            // Evaluation rows render with the shared evaluate provider but keep the ProviderTag of
            // their content class.
            tag = RongContext.getInstance().getMessageProviderTag(data.getContent().getClass());
        } else {
            if (RongContext.getInstance() != null
                    && data != null
                    && data.getContent() != null) {
                provider = RongContext.getInstance().getMessageTemplate(data.getContent().getClass());
                // Content classes with no registered provider fall back to the UnknownMessage
                // provider and tag, so they still render instead of being skipped.
                if (provider == null) {
                    provider = RongContext.getInstance().getMessageTemplate(UnknownMessage.class);
                    tag = RongContext.getInstance().getMessageProviderTag(UnknownMessage.class);
                } else {
                    tag = RongContext.getInstance().getMessageProviderTag(data.getContent().getClass());
                }
            } else {
                RLog.e("MessageListAdapter", "Message is null !");
                return;
            }

            // Reached only if even the UnknownMessage provider is missing.
            if (provider == null) {
                RLog.e("MessageListAdapter", data.getObjectName() + " message provider not found !");
                return;
            }
        }

        if (tag == null) {
            RLog.e("MessageListAdapter", "Can not find ProviderTag for " + data.getObjectName());
            return;
        }

        // The content view must exist before the click listeners are bound, since the content
        // listeners attach to it and the receipt labels read resources through it.
        View messageContentView = holder.contentView.inflate(provider);

        provider.bindView(messageContentView, position, data);

        bindViewClickEvent(v, messageContentView, position, data);
        // The UId tag lets the asynchronous group read count in updateReadReceiptView confirm that
        // this row still shows the same message before writing to it.
        holder.readReceiptStatus.setTag(data.getUId());

        setViewVisibility(holder, data, tag);

        //发出且未失败的消息更新已读回执
        if (data.getMessageDirection() == Message.MessageDirection.SEND && data.getMessage().getSentStatus() != Message.SentStatus.FAILED) {
            // setViewVisibility has already hidden every receipt view, so received rows and failed
            // sends keep them hidden.
            updateReadReceiptView(messageContentView, holder, data, position, tag);
        }
        //阅后即焚消息处理倒计时
        if (data.getContent().isDestruct()) {
            // Within this class the remaining time is recomputed only when the row is bound again.
            updateCountDownView(holder, v, position, data);
        }
        displayUserInfo(holder, data);

        // Hidden tags return here, before the checkbox block and the checked-state notification,
        // so hidden rows keep whatever checked flag they had.
        if (tag.hide()) {
            holder.time.setVisibility(View.GONE);
            return;
        } else {
            // timeGone is inherited. When it is true the time view is not updated here.
            if (!timeGone) {
                String timeString =
                        RongDateUtils.getConversationFormatDate(data.getSentTime(), messageContentView.getContext());
                holder.time.setText(timeString);

                // The first row always shows its time. Later rows show it only when
                // RongDateUtils.isShowChatTime returns true for this row's and the previous row's
                // sent times with a threshold of 180 (3 * 60).
                if (position == 0) {
                    holder.time.setVisibility(View.VISIBLE);
                } else {
                    UIMessage previousMessage = getItem(position - 1);
                    boolean isShowTime = RongDateUtils.isShowChatTime(data.getSentTime(),
                            previousMessage.getSentTime(),
                            3 * 60);
                    if (isShowTime) {
                        holder.time.setVisibility(View.VISIBLE);
                    } else {
                        holder.time.setVisibility(View.GONE);
                    }
                }
            }
        }

        // Rows that cannot show a checkbox are forced unchecked, so they never appear in
        // getCheckedMessage. The checkbox is neither focusable nor clickable, and toggling goes
        // through the row listeners from bindViewClickEvent.
        if (isShowCheckbox() && allowShowCheckButton(data.getMessage())) {
            holder.checkboxLayout.setVisibility(View.VISIBLE);
            holder.message_check.setChecked(data.isChecked());
            holder.message_check.setFocusable(false);
            holder.message_check.setClickable(false);
        } else {
            holder.checkboxLayout.setVisibility(View.GONE);
            data.setChecked(false);
        }
        // Fires on every fully bound row, with true while any message is checked.
        if (messageCheckedChanged != null)
            messageCheckedChanged.onCheckedEnable(getCheckedMessage().size() > 0);
    }

    /**
     * Does nothing until the message has a read time. Remaining seconds are the destruct time
     * minus the whole seconds since reading, with "now" taken as local time minus RongIMClient's
     * delta time. Example: destruct time 10 and read 4500 ms ago gives 4500 / 1000 = 4, so 6
     * remain. Read 12000 ms ago gives 10 - 12 = -2, and the message is removed.
     */
    private void updateCountDownView(final ViewHolder holder, View v, final int pos, final UIMessage data) {
        MessageContent messageContent = data.getContent();
        if (data.getMessage().getReadTime() > 0) {
            long readTime = data.getMessage().getReadTime();
            long currentTime = System.currentTimeMillis() - RongIMClient.getInstance().getDeltaTime();
            long duration = currentTime - readTime;
            long time = messageContent.getDestructTime() - duration / 1000;

            if (time <= 0) {
                // Removal is posted to the view's queue instead of running inside the bind. It
                // looks the position up again by message id rather than using pos, and does
                // nothing if the message is already gone.
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        int pos = findPosition(data.getMessageId());

                        if (pos >= 0) {
                            remove(pos);
                            notifyDataSetChanged();
                        }
                    }
                });
            } else {
                if (data.getMessageDirection() == Message.MessageDirection.RECEIVE) {
                    // At 30 seconds or less the number is shown as text with no icon. Longer times
                    // show only the bubble drawable and no text.
                    if (time <= 30) {
                        String timeStr = mContext.getResources().getString(cn.rongcloud.rce.kit.R.string.rc_time_count_down, time);
                        holder.receiveTimeView.setText(timeStr);
                        holder.receiveTimeView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    } else {
                        Drawable burnDrawable = mContext.getResources().getDrawable(cn.rongcloud.rce.kit.R.drawable.rc_count_down_message_bubble);
                        holder.receiveTimeView.setCompoundDrawablesWithIntrinsicBounds(burnDrawable, null, null, null);
                        holder.receiveTimeView.setText(null);
                    }
                } else {
                    if (time <= 30) {
                        String timeStr = mContext.getResources().getString(cn.rongcloud.rce.kit.R.string.rc_time_count_down, time);
                        holder.sendTimeView.setText(timeStr);
                        holder.sendTimeView.setCompoundDrawables(null, null, null, null);
                    } else {
                        Drawable burnDrawable = mContext.getResources().getDrawable(cn.rongcloud.rce.kit.R.drawable.rc_count_down_message_bubble);
                        holder.sendTimeView.setCompoundDrawablesWithIntrinsicBounds(burnDrawable, null, null, null);
                        holder.sendTimeView.setText(null);
                    }
                }
                holder.time.setTag(data.getMessage().getMessageId());
            }
        }
    }

    /**
     * 设置头像/用户信息
     *
     * @param holder view holder
     * @param item   消息对象
     */
    private void displayUserInfo(ViewHolder holder, UIMessage item) {

        // The UIMessage's own user info is used first. The cache is queried only when that is null
        // and the row is not a public-service message sent by the service itself, that is, one
        // whose target id equals its sender id.
        UserInfo userInfo = item.getUserInfo();
        String showName = null;
        String portraitUri = null;
        if (userInfo == null &&
                (!item.getConversationType().equals(Conversation.ConversationType.PUBLIC_SERVICE)
                        && !item.getConversationType().equals(Conversation.ConversationType.APP_PUBLIC_SERVICE)
                        || !item.getTargetId().equals(item.getSenderUserId()))) {
            userInfo = RongUserInfoManager.getInstance().getUserInfo(item.getSenderUserId());
        }

        if (userInfo != null) {
            showName = userInfo.getName();
            if (userInfo.getPortraitUri() != null) {
                portraitUri = userInfo.getPortraitUri().toString();
            }

            // In groups, a cached group user record replaces the name with its nickname.
            if (item.getConversationType().equals(Conversation.ConversationType.GROUP)) {
                GroupUserInfo groupUserInfo = RongUserInfoManager.getInstance().getGroupUserInfo(item.getTargetId(), item.getSenderUserId());
                if (groupUserInfo != null) {
                    showName = groupUserInfo.getNickname();
                }
            }
        } else {
            // 开发者可填充默认头像和默认名称
            showName = item.getSenderUserId();

            // With no user info, the sender id is shown as the name. A public-service account
            // sending in its own conversation takes its portrait from the cached service profile,
            // and any other sender gets a null portrait.
            if (item.getConversationType().equals(Conversation.ConversationType.APP_PUBLIC_SERVICE) || item.getConversationType().equals(Conversation.ConversationType.PUBLIC_SERVICE)) {
                if (item.getTargetId().equals(item.getSenderUserId())) {
                    ConversationKey key = ConversationKey.obtain(item.getTargetId(), item.getConversationType());

                    PublicServiceProfile info = RongContext.getInstance().getPublicServiceInfoFromCache(key.getKey());

                    if (info != null && info.getPortraitUri() != null) {
                        portraitUri = info.getPortraitUri().toString();
                    }
                }
            }
        }

        holder.nameView.setText(showName);
        // Both avatar views get the same portrait. setViewVisibility decides which one is visible.
        holder.rightIconView.setAvatar(portraitUri, 0);
        holder.leftIconView.setAvatar(portraitUri, 0);
    }

    private void setViewVisibility(ViewHolder holder, UIMessage data, ProviderTag tag) {
        //如果 hide() 返回 true,ProviderTag 不会做任何处理, 在 Adapter 和 Provider 处理，提高扩展性。
        if (tag.hide()) {
            holder.contentView.setVisibility(View.GONE);
            holder.time.setVisibility(View.GONE);
            holder.nameView.setVisibility(View.GONE);
            holder.leftIconView.setVisibility(View.GONE);
            holder.rightIconView.setVisibility(View.GONE);
            holder.layoutItem.setVisibility(View.GONE);
            // Padding is cleared together with GONE so the hidden row takes no space. The visible
            // branch restores 8 dp horizontally and 6 dp vertically.
            holder.layoutItem.setPadding(0, 0, 0, 0);
        } else {
            holder.contentView.setVisibility(View.VISIBLE);
            holder.layoutItem.setVisibility(View.VISIBLE);
            // 显示 Item 的 Padding
            holder.layoutItem.setPadding(RongUtils.dip2px(8),
                    RongUtils.dip2px(6),
                    RongUtils.dip2px(8),
                    RongUtils.dip2px(6));
        }
        // When showPortrait is false, both avatars are hidden. The direction branches below only
        // switch avatars when it is true.
        if (!tag.showPortrait()) {
            holder.leftIconView.setVisibility(View.GONE);
            holder.rightIconView.setVisibility(View.GONE);
        }
        holder.progressBar.setVisibility(View.GONE);
        holder.warning.setVisibility(View.GONE);
        holder.readReceipt.setVisibility(View.GONE);
        holder.readReceiptRequest.setVisibility(View.GONE);
        holder.readReceiptStatus.setVisibility(View.GONE);

        if (data.getMessageDirection() == Message.MessageDirection.SEND) {
            // A sending message shows the progress bar, and a failed one the warning, only if the
            // tag allows it. A sent message leaves both hidden.
            if (data.getSentStatus() == Message.SentStatus.SENDING && tag.showProgress()) {
                holder.progressBar.setVisibility(View.VISIBLE);
            } else if (data.getSentStatus() == Message.SentStatus.FAILED && tag.showWarning()) {
                holder.warning.setVisibility(View.VISIBLE);
            } else if (data.getSentStatus() == Message.SentStatus.SENT) {
                holder.progressBar.setVisibility(View.GONE);
                holder.warning.setVisibility(View.GONE);
            }
            if (tag.showPortrait()) {
                holder.rightIconView.setVisibility(View.VISIBLE);
                holder.leftIconView.setVisibility(View.GONE);
            }

            // Centered tags place content in the middle with a transparent background. Otherwise
            // own messages align right.
            if (!tag.centerInHorizontal()) {
                setGravity(holder.layout, Gravity.RIGHT);
                holder.contentView.containerViewRight();
                holder.nameView.setGravity(Gravity.RIGHT);
            } else {
                setGravity(holder.layout, Gravity.CENTER);
                holder.contentView.containerViewCenter();
                holder.nameView.setGravity(Gravity.CENTER_HORIZONTAL);
                //上面两行欺骗，是否有更好方法?
                holder.contentView.setBackgroundColor(Color.TRANSPARENT);
            }
            // Own messages never show a sender name.
            holder.nameView.setVisibility(View.GONE);

            //收到的阅后即焚消息
            holder.receiveTimeView.setVisibility(View.GONE);
            //发出的阅后即焚消息
            if (data.getContent().isDestruct()) {
                // A sent destruct message shows its countdown only if the final check of this
                // method does not hide it again.
                holder.sendTimeView.setVisibility(View.VISIBLE);
            }
        } else {

            if (tag.showPortrait()) {
                holder.rightIconView.setVisibility(View.GONE);
                holder.leftIconView.setVisibility(View.VISIBLE);
            }

            if (!tag.centerInHorizontal()) {
                setGravity(holder.layout, Gravity.LEFT);
                holder.contentView.containerViewLeft();
                holder.nameView.setGravity(Gravity.LEFT);
            } else {
                setGravity(holder.layout, Gravity.CENTER);
                holder.contentView.containerViewCenter();
                holder.nameView.setGravity(Gravity.CENTER_HORIZONTAL);
                //上面两行欺骗，是否有更好方法?
                holder.contentView.setBackgroundColor(Color.TRANSPARENT);
            }

            // The sender name appears only for received messages outside private, encrypted and
            // the two public-service types, and only when the tag's showSummaryWithName is true.
            if ((data.getConversationType() == Conversation.ConversationType.PRIVATE
                    || data.getConversationType() == Conversation.ConversationType.ENCRYPTED) || (!tag.showSummaryWithName())
                    || (data.getConversationType() == Conversation.ConversationType.PUBLIC_SERVICE)
                    || (data.getConversationType() == Conversation.ConversationType.APP_PUBLIC_SERVICE)) {
                holder.nameView.setVisibility(View.GONE);
            } else {
                holder.nameView.setVisibility(View.VISIBLE);
            }

            //发出的阅后即焚消息
            holder.sendTimeView.setVisibility(View.GONE);
            //收到的阅后即焚消息
            if (data.getContent().isDestruct()) {
                holder.receiveTimeView.setVisibility(View.VISIBLE);
            }
        }

        //未开始计时
        if (!(data.getContent().isDestruct() && data.getMessage().getReadTime() > 0)) {
            // Reached for non-destruct messages and for destruct messages with no read time yet.
            // It overrides whatever the direction branches set.
            holder.sendTimeView.setVisibility(View.GONE);
            holder.receiveTimeView.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the feature switch and the request window from resources. If either lookup throws, the
     * window falls back to 120. When the switch lookup itself failed, receipts stay off because
     * readReceiptRequest keeps its false default.
     */
    private void updateReadReceiptView(View messageContentView, ViewHolder holder, UIMessage data, int pos, ProviderTag tag) {
        int readReceiptRequestDuration = 0;
        boolean readReceiptRequest = false;

        try {
            readReceiptRequest = mContext.getResources().getBoolean(R.bool.rc_read_receipt);
            readReceiptRequestDuration = RongContext.getInstance().getResources().getInteger(R.integer.rc_read_receipt_request_interval);
        } catch (Resources.NotFoundException e) {
            RceLog.e(TAG, "rc_read_receipt not configure in rc_config.xml");
            e.printStackTrace();
            readReceiptRequestDuration = 120;
        }

        // Nothing is shown unless receipts are enabled and the conversation type supports them.
        // The two click listeners at the end are attached in every case.
        if (readReceiptRequest && RongContext.getInstance().isReadReceiptConversationType(data.getConversationType())) {
            if (data.getMessageDirection().equals(Message.MessageDirection.SEND)) {

                if (data.getConversationType().equals(Conversation.ConversationType.PRIVATE)
                        || data.getConversationType() == Conversation.ConversationType.ENCRYPTED) {
                    if (data.getContent() != null) {
                        // Whenever content exists, the tag passed in is replaced with the one for
                        // its content class.
                        tag = RongContext.getInstance().getMessageProviderTag(data.getContent().getClass());
                    }

                    // The file transfer robot's conversation never shows a read label.
                    if (tag != null && tag.showReadState()
                            && !data.getTargetId().equals(FeatureConfigManager.getInstance().getFileTransferRobotId())) {

                        // Hidden first. Only READ and SENT statuses make it visible again, and
                        // messages whose target is the current user's own id stay hidden.
                        holder.readReceipt.setVisibility(View.GONE);

                        if (data.getSentStatus().equals(Message.SentStatus.READ)) {
                            if (data.mMessage.getTargetId().equals(IMTask.IMKitApi.getCurrentUserId())) {
                                holder.readReceipt.setVisibility(View.GONE);
                            } else {
                                holder.readReceipt.setVisibility(View.VISIBLE);
                                holder.readReceipt.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                holder.readReceipt.setText(messageContentView.getResources().getString(cn.rongcloud.rce.kit.R.string.rce_read_receipt_private_read));
                                holder.readReceipt.setTextColor(messageContentView.getContext().getResources().getColor(cn.rongcloud.rce.kit.R.color.color_gray_text));
                            }
                        } else if (data.getSentStatus().equals(Message.SentStatus.SENT)) {
                            if (data.mMessage.getTargetId().equals(IMTask.IMKitApi.getCurrentUserId())) {
                                holder.readReceipt.setVisibility(View.GONE);
                            } else {
                                holder.readReceipt.setVisibility(View.VISIBLE);
                                holder.readReceipt.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                holder.readReceipt.setText(messageContentView.getResources().getString(cn.rongcloud.rce.kit.R.string.rce_read_receipt_private_unread));
                                holder.readReceipt.setTextColor(messageContentView.getContext().getResources().getColor(cn.rongcloud.rce.kit.R.color.rc_read_receipt_status));
                            }
                        }
                    }

                } else if (data.getConversationType().equals(Conversation.ConversationType.GROUP)
                        || data.getConversationType().equals(Conversation.ConversationType.DISCUSSION)) {

                    // Group and discussion receipts need a content type accepted by
                    // allowReadReceiptRequest and a server UId.
                    if (allowReadReceiptRequest(data.getMessage()) && !TextUtils.isEmpty(data.getUId())) {

                        // hasSendAfter stays true only when no later row in the list is a sent
                        // message. It becomes false at the first one found after pos.
                        boolean hasSendAfter = true;

                        for (int i = pos + 1; i < getCount(); i++) {
                            if (getItem(i).getMessageDirection() == Message.MessageDirection.SEND) {
                                hasSendAfter = false;
                                break;
                            }
                        }

                        // The request label shows while the message is younger than the window
                        // (scaled by 1000 to compare with milliseconds), no later sent row exists,
                        // and no request has been sent yet. Example: with window 120, a message
                        // sent 90000 ms ago passes because 90000 < 120000. At 130000 ms it does
                        // not.
                        long serverTime = System.currentTimeMillis() - RongIMClient.getInstance().getDeltaTime();
                        //发送回执时需要判断超时和判断后续有没有自己发出的消息
                        if ((serverTime - data.getSentTime()) < (readReceiptRequestDuration * 1000) && hasSendAfter
                                && (data.getReadReceiptInfo() == null || !data.getReadReceiptInfo().isReadReceiptMessage())) {

                            // The request label drops any drawable and takes the request text.
                            holder.readReceiptRequest.setVisibility(View.VISIBLE);

                            holder.readReceiptRequest.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                            holder.readReceiptRequest.setText(messageContentView.getResources().getString(cn.rongcloud.rce.kit.R.string.rce_read_receipt_request_unread_number));

                            holder.readReceiptStatus.setTextColor(messageContentView.getContext().getResources().getColor(cn.rongcloud.rce.kit.R.color.rc_read_receipt_status));
                        } else if (data.getReadReceiptInfo() != null && data.getReadReceiptInfo().isReadReceiptMessage()) {

                            // A request was already sent, so the status label shows. With
                            // responders, the unread figure is memberCount minus the count
                            // returned for their ids. With none, it is memberCount.
                            HashMap<String, Long> mapList = data.getReadReceiptInfo().getRespondUserIdList();

                            holder.readReceiptStatus.setVisibility(View.VISIBLE);
                            if (mapList != null && mapList.size() != 0) {
                                Set<String> respondUserIdSet = mapList.keySet();
                                ArrayList<String> respondUserIdList = new ArrayList<>(respondUserIdSet);

                                // The callback is asynchronous and writes into the holder captured
                                // now, only while the row still shows this message.
                                GroupTask.getInstance().membersCountInGroup(data.getTargetId(),
                                        respondUserIdList,
                                        new SimpleResultCallback<Integer>() {
                                            @Override
                                            public void onSuccessOnUiThread(Integer count) {
                                                // While the query ran, the holder may have been
                                                // rebound to another message. The UId tag set in
                                                // bindView filters out such stale results.
                                                if (!data.getUId().equals(holder.readReceiptStatus.getTag())) {
                                                    return;
                                                }
                                                // Example: memberCount 9 and a count of 3 shows 6
                                                // unread. A count of 9 gives 0, which shows the
                                                // all-read text and makes the label not clickable.
                                                int num = memberCount - count;
                                                if (num == 0) {
                                                    holder.readReceiptStatus.setText(messageContentView.getResources().getString(cn.rongcloud.rce.kit.R.string.rce_read_receipt_all_read));
                                                    holder.readReceiptStatus
                                                            .setTextColor(messageContentView.getContext().getResources().getColor(cn.rongcloud.rce.kit.R.color.color_gray_text));
                                                    holder.readReceiptStatus.setClickable(false);
                                                } else {
                                                    holder.readReceiptStatus.setText(String.format(
                                                            messageContentView.getResources().getString(cn.rongcloud.rce.kit.R.string.rce_read_receipt_unread_number), num));
                                                    holder.readReceiptStatus
                                                            .setTextColor(messageContentView.getContext().getResources().getColor(cn.rongcloud.rce.kit.R.color.rc_read_receipt_status));
                                                }
                                            }
                                        });

                            } else {
                                // No responder list yet, so the whole memberCount is shown as
                                // unread.
                                holder.readReceiptStatus.setText(String.format(
                                        messageContentView.getResources().getString(cn.rongcloud.rce.kit.R.string.rce_read_receipt_unread_number), memberCount));
                                holder.readReceiptStatus.setTextColor(messageContentView.getContext().getResources().getColor(cn.rongcloud.rce.kit.R.color.rc_read_receipt_status));
                            }
                        }
                    }
                }
            }
        }

        // A tap sends a read receipt request. On success the message is marked as a receipt
        // message, so later binds take the status branch. The status then starts at memberCount
        // unread, or all read when memberCount is 0, and replaces the request label.
        holder.readReceiptRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RongIMClient.getInstance().sendReadReceiptRequest(data.getMessage(), new RongIMClient.OperationCallback() {
                    @Override
                    public void onSuccess() {

                        ReadReceiptInfo receiptInfo = data.getReadReceiptInfo();

                        if (receiptInfo == null) {
                            receiptInfo = new ReadReceiptInfo();
                            data.setReadReceiptInfo(receiptInfo);
                        }

                        receiptInfo.setIsReadReceiptMessage(true);

                        if (memberCount == 0) {
                            holder.readReceiptStatus.setText(v.getResources().getString(cn.rongcloud.rce.kit.R.string.rce_read_receipt_all_read));
                            holder.readReceiptStatus.setTextColor(v.getContext().getResources().getColor(cn.rongcloud.rce.kit.R.color.color_gray_text));
                            holder.readReceiptStatus.setClickable(false);
                        } else {
                            holder.readReceiptStatus.setText(String.format(v.getResources().getString(cn.rongcloud.rce.kit.R.string.rce_read_receipt_unread_number), memberCount));
                            holder.readReceiptStatus.setTextColor(v.getContext().getResources().getColor(cn.rongcloud.rce.kit.R.color.rc_read_receipt_status));
                        }

                        holder.readReceiptRequest.setVisibility(View.GONE);
                        holder.readReceiptStatus.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {
                        // Failure is only logged, and the request label stays visible for another
                        // tap.
                        RLog.e(TAG, "sendReadReceiptRequest failed, errorCode = " + errorCode);
                    }
                });
            }
        });

        // Status taps are passed to the item handler listener, if one is set.
        holder.readReceiptStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getItemHandlerListener() != null) {
                    getItemHandlerListener().onReadReceiptStateClick(data.getMessage());
                }
            }
        });
    }

    @Override
    protected View newView(Context context, int position, ViewGroup group) {
        View result = super.newView(context, position, group);
        ViewHolder holder = (ViewHolder) result.getTag();

        holder.readReceiptRequest
                .setPadding(0, (int) result.getResources().getDimension(cn.rongcloud.rce.kit.R.dimen.rce_dimen_size_20), (int) result.getResources()
                        .getDimension(cn.rongcloud.rce.kit.R.dimen.rce_dimen_size_4), (int) result.getResources().getDimension(cn.rongcloud.rce.kit.R.dimen.rce_dimen_size_4));
        holder.readReceiptStatus
                .setPadding(0, (int) result.getResources().getDimension(cn.rongcloud.rce.kit.R.dimen.rce_dimen_size_20), (int) result.getResources()
                        .getDimension(cn.rongcloud.rce.kit.R.dimen.rce_dimen_size_4), (int) result.getResources().getDimension(cn.rongcloud.rce.kit.R.dimen.rce_dimen_size_4));
        holder.readReceipt.setPadding(0, (int) result.getResources().getDimension(cn.rongcloud.rce.kit.R.dimen.rce_dimen_size_20), (int) result.getResources()
                .getDimension(cn.rongcloud.rce.kit.R.dimen.rce_dimen_size_4), (int) result.getResources().getDimension(cn.rongcloud.rce.kit.R.dimen.rce_dimen_size_4));
        return result;
    }

    @Override
    public boolean allowReadReceiptRequest(Message msg) {
        if (msg == null) {
            return false;
        }

        if (msg.getContent() == null) {
            return false;
        }

        Class<?> objClass = msg.getContent().getClass();

        MessageTag tag = objClass.getAnnotation(MessageTag.class);
        String objectName = null;

        if (tag != null) {
            objectName = tag.value();
        }

        if (msg.getContent() instanceof TextMessage ||
                msg.getContent() instanceof VoiceMessage ||
                msg.getContent() instanceof MediaMessageContent ||
                msg.getContent() instanceof LocationMessage ||
                ("RC:CardMsg").equals(objectName) ||
                msg.getObjectName().equals(StickerModule.stickerEmojiMessage) ||
                msg.getObjectName().equals(StickerModule.stickerMessage) ||
                msg.getContent() instanceof GroupNoticeMessage) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean allowShowCheckButton(Message msg) {

        try {
            if (msg == null)
                return true;
            MessageContent content = msg.getContent();
            if (content == null)
                return true;
            if (content instanceof InformationNotificationMessage)
                return false;
            if (content instanceof GroupMemberChangedNotifyMessage)
                return false;
            if (content instanceof GroupNotifyMessage)
                return false;
            if (msg.getObjectName().equals(RedpacketModule.jrmfOpenMessage))
                return false;
            if (content instanceof RecallNotificationMessage)
                return false;
            if (content instanceof RealTimeLocationJoinMessage)
                return false;
        } catch (Exception e) {
            return true;
        }
        return true;
    }
}
