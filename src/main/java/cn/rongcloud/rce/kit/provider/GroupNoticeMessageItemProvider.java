/*
 * Shows a group notice as a chat bubble: "@all" followed by the notice text, with read state
 * shown. The holder made in newView is stored as the view tag and read back in bindView. The
 * conversation-list summary comes from the context-taking getContentSummary.
 */
package cn.rongcloud.rce.kit.provider;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.lib.message.GroupNoticeMessage;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Message;

/**
 * 群公告消息：气泡里显示“@所有人”加公告内容
 */
@ProviderTag(messageContent = GroupNoticeMessage.class, showReadState = true)
public class GroupNoticeMessageItemProvider extends IContainerItemProvider.MessageProvider<GroupNoticeMessage> {

    @Override
    public View newView(Context context, ViewGroup group) {
        // Inflating with a null parent means the root view's layout params from the XML are not
        // applied.
        View view = LayoutInflater.from(context).inflate(R.layout.rce_item_group_notice_message, null);
        ViewHolder holder = new ViewHolder();
        holder.content = (TextView) view.findViewById(R.id.rce_content);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View v, int position, GroupNoticeMessage content, UIMessage message) {
        ViewHolder holder = (ViewHolder) v.getTag();
        // The bubble side follows the message direction: sent messages get the right-hand bubble,
        // and all others get the left.
        holder.content.setBackgroundResource(message.getMessageDirection() == Message.MessageDirection.SEND
                ? R.drawable.rc_ic_bubble_no_right : R.drawable.rc_ic_bubble_no_left);
        // The "@all" prefix is prepended here, so the stored notice text does not carry it.
        holder.content.setText(v.getContext().getString(R.string.rce_group_notice_all) + content.getContent());
    }

    @Override
    public Spannable getContentSummary(GroupNoticeMessage data) {
        // Returns null; the summary with the "group notice:" label is produced by the
        // context-taking overload below.
        return null;
    }

    @Override
    public Spannable getContentSummary(Context context, GroupNoticeMessage data) {
        return new SpannableString(context.getString(R.string.rce_group_notice) + ": " + data.getContent());
    }

    /**
     * Tapping a notice bubble does nothing.
     */
    @Override
    public void onItemClick(View view, int position, GroupNoticeMessage content, UIMessage message) {
    }

    private static class ViewHolder {
        TextView content;
    }
}
