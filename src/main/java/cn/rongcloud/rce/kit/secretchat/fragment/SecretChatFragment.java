package cn.rongcloud.rce.kit.secretchat.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.rongcloud.rce.kit.ui.chat.provider.RceMessageListAdapter;

import io.rong.imkit.R;
import io.rong.imkit.RongExtension;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imkit.widget.adapter.MessageListAdapter;

/**
 * 密聊会话界面：an encrypted conversation, shown by SecretChatActivity, which sets its URI and
 * folds the input bar away when the session ends.
 */
public class SecretChatFragment extends ConversationFragment {
    private RongExtension extension;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        extension = (RongExtension) view.findViewById(R.id.rc_extension);
        return view;
    }

    /** The app's message list, which shows a self-destructing message's countdown. */
    @Override
    public MessageListAdapter onResolveAdapter(Context context) {
        return new RceMessageListAdapter(context);
    }

    public void collapseExtension() {
        if (extension != null) {
            extension.collapseExtension();
        }
    }

    public EditText getInputEditText() {
        return extension.getInputEditText();
    }
}
