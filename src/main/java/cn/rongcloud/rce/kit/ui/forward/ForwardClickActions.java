/*
 * Acts as the forward button for messages checked in a conversation: it supplies its icon from a
 * drawable resource and, on click, collects the checked messages from the current
 * ConversationFragment, copies each one, clears the mentions on the copies and starts
 * ForwardActivity with them for a result. Nothing happens when the fragment is of another kind,
 * and a toast is shown when no message is checked.
 */
package cn.rongcloud.rce.kit.ui.forward;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;

import io.rong.imkit.actions.IClickActions;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * 多选消息后底部的“逐条转发”按钮：把选中的消息交给 ForwardActivity。
 * ForwardActivity 转发成功后返回 82，ChatActivity 收到后退出多选状态。
 */
public class ForwardClickActions implements IClickActions {
    private static final int REQUEST_FORWARD = 83;

    @Override
    public Drawable obtainDrawable(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.rce_ic_forward_selector);
    }

    @Override
    public void onClick(Fragment curFragment) {
        if (!(curFragment instanceof ConversationFragment)) {
            return;
        }
        ConversationFragment fragment = (ConversationFragment) curFragment;
        List<Message> checkedMessages = fragment.getCheckedMessages();
        if (checkedMessages == null || checkedMessages.isEmpty()) {
            Toast.makeText(fragment.getActivity(), R.string.rce_forward_no_message_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<Message> messages = new ArrayList<>();
        for (Message checked : checkedMessages) {
            // Working on a copy keeps the cleared mention off the message objects the conversation
            // still holds.
            Message message = copyMessage(checked);
            // 转发的副本不再 @ 任何人
            if (message.getContent() != null) {
                message.getContent().setMentionedInfo(null);
            }
            messages.add(message);
        }
        Intent intent = new Intent(fragment.getActivity(), ForwardActivity.class);
        // false marks this as a forward of a message list rather than of a single message.
        intent.putExtra(ForwardConst.SINGLE_FORWARD, false);
        intent.putParcelableArrayListExtra(ForwardConst.FORWARD_MESSAGE_LIST, messages);
        fragment.getActivity().startActivityForResult(intent, REQUEST_FORWARD);
    }

    public static Message copyMessage(Message source) {
        // Writing the message into a parcel and reading it back yields a new Message object with
        // its own content; the finally block returns the parcel to the pool even if reading fails.
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeParcelable(source, 0);
            parcel.setDataPosition(0);
            return parcel.readParcelable(Message.class.getClassLoader());
        } finally {
            parcel.recycle();
        }
    }
}
