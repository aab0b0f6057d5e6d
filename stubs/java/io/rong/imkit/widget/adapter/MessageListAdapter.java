// Stand-in for the IM kit's message list adapter, written from this app's subclass
// (RceMessageListAdapter): one row per message, its content drawn by the provider registered for the
// content class, with portrait, name, time, send state and the multi-select check box around it.
package io.rong.imkit.widget.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.rong.imkit.R;
import io.rong.imkit.RongContext;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imkit.utils.RongDateUtils;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UnknownMessage;
import io.rong.imlib.model.UserInfo;

public class MessageListAdapter extends BaseAdapter {
    private final Context context;
    private final List<UIMessage> list = new ArrayList<>();
    private boolean showCheckbox;
    private OnItemHandlerListener itemHandlerListener;
    private OnMessageCheckedChanged messageCheckedChanged;
    /** Set to leave the time headers as they are. */
    protected boolean timeGone = false;

    public interface OnMessageCheckedChanged {
        void onCheckedEnable(boolean enable);
    }

    /** The conversation screen's handling of a row's warning (resend) and read-receipt views. */
    public interface OnItemHandlerListener {
        void onWarningViewClick(int position, Message data, View v);

        void onReadReceiptStateClick(Message message);
    }

    public static class ViewHolder {
        public View layoutItem;
        public TextView time;
        public View checkboxLayout;
        public CheckBox message_check;
        public ViewGroup layout;
        public AsyncImageView leftIconView;
        public AsyncImageView rightIconView;
        public TextView nameView;
        public ContentContainer contentView;
        public ProgressBar progressBar;
        public ImageView warning;
        public TextView readReceipt;
        public TextView readReceiptRequest;
        public TextView readReceiptStatus;
        public TextView sendTimeView;
        public TextView receiveTimeView;
    }

    /** Holds the content view of a row; keeps one view per provider so rows can be rebound cheaply. */
    public static class ContentContainer extends FrameLayout {
        private final Map<Class<?>, View> views = new HashMap<>();
        private View current;

        public ContentContainer(Context context) {
            super(context);
        }

        public ContentContainer(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public View inflate(IContainerItemProvider provider) {
            View view = views.get(provider.getClass());
            if (view == null) {
                view = provider.newView(getContext(), this);
                views.put(provider.getClass(), view);
            }
            if (view != current) {
                removeAllViews();
                addView(view);
                current = view;
            }
            return view;
        }

        public void containerViewLeft() {
            setChildGravity(Gravity.LEFT);
        }

        public void containerViewRight() {
            setChildGravity(Gravity.RIGHT);
        }

        public void containerViewCenter() {
            setChildGravity(Gravity.CENTER_HORIZONTAL);
        }

        private void setChildGravity(int gravity) {
            if (current != null) {
                LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity);
                current.setLayoutParams(params);
            }
        }
    }

    public MessageListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public UIMessage getItem(int position) {
        if (position < 0 || position >= list.size()) {
            return null;
        }
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        UIMessage item = getItem(position);
        return item == null ? -1 : item.getMessageId();
    }

    public void add(UIMessage message) {
        list.add(message);
    }

    public void add(UIMessage message, int position) {
        list.add(position, message);
    }

    public void addCollection(Collection<UIMessage> messages) {
        list.addAll(messages);
    }

    public void addCollection(Collection<UIMessage> messages, int position) {
        list.addAll(position, messages);
    }

    public void remove(int position) {
        list.remove(position);
    }

    public void removeAll() {
        list.clear();
    }

    /** The position of the message with this id, or -1. */
    public int findPosition(long messageId) {
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).getMessageId() == messageId) {
                return i;
            }
        }
        return -1;
    }

    public int findPosition(String uid) {
        if (uid == null) {
            return -1;
        }
        for (int i = list.size() - 1; i >= 0; i--) {
            if (uid.equals(list.get(i).getUId())) {
                return i;
            }
        }
        return -1;
    }

    public void setShowCheckbox(boolean show) {
        showCheckbox = show;
        if (!show) {
            for (UIMessage message : list) {
                message.setChecked(false);
            }
        }
    }

    public boolean isShowCheckbox() {
        return showCheckbox;
    }

    public List<Message> getCheckedMessage() {
        List<Message> checked = new ArrayList<>();
        for (UIMessage message : list) {
            if (message.isChecked()) {
                checked.add(message.getMessage());
            }
        }
        return checked;
    }

    public void setMessageCheckedChanged(OnMessageCheckedChanged listener) {
        messageCheckedChanged = listener;
    }

    public void setOnItemHandlerListener(OnItemHandlerListener listener) {
        itemHandlerListener = listener;
    }

    public OnItemHandlerListener getItemHandlerListener() {
        return itemHandlerListener;
    }

    /** Customer-service evaluation rows; this stand-in has none. */
    public boolean getNeedEvaluate(UIMessage data) {
        return false;
    }

    public boolean allowReadReceiptRequest(Message message) {
        return false;
    }

    protected boolean allowShowCheckButton(Message message) {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null || !(view.getTag() instanceof ViewHolder)) {
            view = newView(context, position, parent);
        }
        bindView(view, position, getItem(position));
        return view;
    }

    protected View newView(Context context, int position, ViewGroup group) {
        View view = LayoutInflater.from(context).inflate(R.layout.rc_item_message, null);
        ViewHolder holder = new ViewHolder();
        holder.layoutItem = view.findViewById(R.id.rc_layout_item_message);
        holder.time = (TextView) view.findViewById(R.id.rc_time);
        holder.checkboxLayout = view.findViewById(R.id.rc_layout_checkbox);
        holder.message_check = (CheckBox) view.findViewById(R.id.rc_checkbox);
        holder.layout = (ViewGroup) view.findViewById(R.id.rc_layout);
        holder.leftIconView = (AsyncImageView) view.findViewById(R.id.rc_left);
        holder.rightIconView = (AsyncImageView) view.findViewById(R.id.rc_right);
        holder.nameView = (TextView) view.findViewById(R.id.rc_title);
        holder.contentView = (ContentContainer) view.findViewById(R.id.rc_content);
        holder.progressBar = (ProgressBar) view.findViewById(R.id.rc_progress);
        holder.warning = (ImageView) view.findViewById(R.id.rc_warning);
        holder.readReceipt = (TextView) view.findViewById(R.id.rc_read_receipt);
        holder.readReceiptRequest = (TextView) view.findViewById(R.id.rc_read_receipt_request);
        holder.readReceiptStatus = (TextView) view.findViewById(R.id.rc_read_receipt_status);
        holder.sendTimeView = (TextView) view.findViewById(R.id.rc_destruct_send_time);
        holder.receiveTimeView = (TextView) view.findViewById(R.id.rc_destruct_receive_time);
        view.setTag(holder);
        return view;
    }

    /** Draws one row: the provider's content, the sender's portrait and name, the time and state. */
    @SuppressWarnings("unchecked")
    protected void bindView(View v, final int position, final UIMessage data) {
        final ViewHolder holder = (ViewHolder) v.getTag();
        if (holder == null || data == null || data.getContent() == null) {
            return;
        }
        final RongContext rc = RongContext.getInstance();
        IContainerItemProvider.MessageProvider provider = rc.getMessageTemplate(data.getContent().getClass());
        ProviderTag tag = rc.getMessageProviderTag(data.getContent().getClass());
        if (provider == null) {
            provider = rc.getMessageTemplate(UnknownMessage.class);
            tag = rc.getMessageProviderTag(UnknownMessage.class);
        }
        if (provider == null || tag == null) {
            return;
        }
        final IContainerItemProvider.MessageProvider rowProvider = provider;
        final View content = holder.contentView.inflate(provider);
        provider.bindView(content, position, data);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rc.getConversationClickListener() != null
                        && rc.getConversationClickListener().onMessageClick(view.getContext(), view, data.getMessage())) {
                    return;
                }
                rowProvider.onItemClick(view, position, data.getContent(), data);
            }
        });
        content.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (rc.getConversationClickListener() != null
                        && rc.getConversationClickListener().onMessageLongClick(view.getContext(), view, data.getMessage())) {
                    return true;
                }
                rowProvider.onItemLongClick(view, position, data.getContent(), data);
                return true;
            }
        });
        holder.warning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemHandlerListener != null) {
                    itemHandlerListener.onWarningViewClick(position, data.getMessage(), view);
                }
            }
        });

        boolean send = data.getMessageDirection() == Message.MessageDirection.SEND;
        holder.layoutItem.setVisibility(tag.hide() ? View.GONE : View.VISIBLE);
        holder.leftIconView.setVisibility(tag.showPortrait() && !send ? View.VISIBLE : View.GONE);
        holder.rightIconView.setVisibility(tag.showPortrait() && send ? View.VISIBLE : View.GONE);
        if (tag.centerInHorizontal()) {
            setGravity(holder.layout, Gravity.CENTER);
            holder.contentView.containerViewCenter();
        } else if (send) {
            setGravity(holder.layout, Gravity.RIGHT);
            holder.contentView.containerViewRight();
        } else {
            setGravity(holder.layout, Gravity.LEFT);
            holder.contentView.containerViewLeft();
        }
        holder.progressBar.setVisibility(send && tag.showProgress() && data.getSentStatus() == Message.SentStatus.SENDING
                ? View.VISIBLE : View.GONE);
        holder.warning.setVisibility(send && tag.showWarning() && data.getSentStatus() == Message.SentStatus.FAILED
                ? View.VISIBLE : View.GONE);
        // This stub always hides the read-receipt views, unlike the kit's own adapter, which shows
        // read-receipt state on sent messages when read receipts are enabled.
        holder.readReceipt.setVisibility(View.GONE);
        holder.readReceiptRequest.setVisibility(View.GONE);
        holder.readReceiptStatus.setVisibility(View.GONE);
        holder.sendTimeView.setVisibility(View.GONE);
        holder.receiveTimeView.setVisibility(View.GONE);

        UserInfo user = RongUserInfoManager.getInstance().getUserInfo(data.getSenderUserId());
        String portrait = user == null || user.getPortraitUri() == null ? null : user.getPortraitUri().toString();
        holder.leftIconView.setAvatar(portrait, 0);
        holder.rightIconView.setAvatar(portrait, 0);
        holder.nameView.setText(user == null || user.getName() == null ? data.getSenderUserId() : user.getName());
        holder.nameView.setVisibility(!send && tag.showSummaryWithName()
                && data.getConversationType() != Conversation.ConversationType.PRIVATE
                && data.getConversationType() != Conversation.ConversationType.ENCRYPTED ? View.VISIBLE : View.GONE);

        if (!timeGone) {
            holder.time.setText(RongDateUtils.getConversationFormatDate(data.getSentTime(), v.getContext()));
            boolean showTime = position == 0
                    || RongDateUtils.isShowChatTime(data.getSentTime(), getItem(position - 1).getSentTime(), 180);
            holder.time.setVisibility(showTime && !tag.hide() ? View.VISIBLE : View.GONE);
        }
        if (showCheckbox && allowShowCheckButton(data.getMessage())) {
            holder.checkboxLayout.setVisibility(View.VISIBLE);
            holder.message_check.setChecked(data.isChecked());
            holder.checkboxLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    data.setChecked(!data.isChecked());
                    holder.message_check.setChecked(data.isChecked());
                    if (messageCheckedChanged != null) {
                        messageCheckedChanged.onCheckedEnable(!getCheckedMessage().isEmpty());
                    }
                }
            });
        } else {
            holder.checkboxLayout.setVisibility(View.GONE);
        }
    }

    protected void setGravity(View view, int gravity) {
        if (view instanceof LinearLayout) {
            ((LinearLayout) view).setGravity(gravity);
        } else if (view instanceof FrameLayout) {
            ((FrameLayout) view).setForegroundGravity(gravity);
        }
    }
}
