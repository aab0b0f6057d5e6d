/*
 * Shows encrypted conversations as private rows for the other user. It overrides peerId to drop
 * everything up to and including ";;;", adds a lock icon after the title, and replaces the last
 * message text with a fixed summary.
 */
package cn.rongcloud.rce.kit.ui.chat.provider;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cn.rongcloud.rce.kit.R;

import io.rong.imkit.model.ConversationProviderTag;
import io.rong.imkit.model.UIConversation;

/**
 * 密聊会话行：targetId 形如“本端加密 id;;;对方用户 id”，名称和头像按对方用户显示，
 * 名称后加锁形图标；最新消息内容不显示，只提示“[密聊消息]”。
 */
@ConversationProviderTag(conversationType = "encrypted", portraitPosition = 1)
public class RceEncryptedChatItemProvider extends PrivateChatItemProvider {
    private static final String ID_SPLIT = ";;;";

    @Override
    public View newView(Context context, ViewGroup group) {
        View view = super.newView(context, group);
        ViewHolder holder = (ViewHolder) view.getTag();
        // The icon is set when the view is created, not when it is bound, so a reused view keeps
        // it. The holder is the one the parent class stored in the view's tag.
        holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.rce_ic_secret_chat_lock, 0);
        return view;
    }

    @Override
    public void bindView(View view, int position, UIConversation data) {
        super.bindView(view, position, data);
        ViewHolder holder = (ViewHolder) view.getTag();
        // A row with no message content shows an empty line; otherwise it shows only the fixed
        // summary and never the real message text.
        holder.content.setText(data.getMessageContent() == null ? ""
                : view.getContext().getString(R.string.rce_secret_chat_message_summary));
    }

    @Override
    protected String peerId(String targetId) {
        if (targetId != null && targetId.contains(ID_SPLIT)) {
            // Only the first ";;;" counts, so "abc;;;u1" gives "u1"; an id with no separator is
            // returned unchanged.
            return targetId.substring(targetId.indexOf(ID_SPLIT) + ID_SPLIT.length());
        }
        return targetId;
    }
}
