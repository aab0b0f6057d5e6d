// Stand-in for the IM kit's conversation-list row of a one-to-one chat: portrait, name, time,
// the latest message (or the draft) and the unread count. Other row providers extend it.
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.rong.imkit.R;
import io.rong.imkit.model.ConversationProviderTag;
import io.rong.imkit.model.UIConversation;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imkit.utils.RongDateUtils;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imlib.model.UserInfo;

@ConversationProviderTag(conversationType = "private", portraitPosition = 1)
public class PrivateConversationProvider implements IContainerItemProvider.ConversationProvider<UIConversation> {

    protected static class ViewHolder {
        public AsyncImageView portrait;
        public TextView title;
        public TextView time;
        public TextView content;
        public TextView unread;
    }

    @Override
    public View newView(Context context, ViewGroup group) {
        View view = LayoutInflater.from(context).inflate(R.layout.rc_item_base_conversation, group, false);
        ViewHolder holder = new ViewHolder();
        holder.portrait = (AsyncImageView) view.findViewById(R.id.rc_left);
        holder.title = (TextView) view.findViewById(R.id.rc_conversation_title);
        holder.time = (TextView) view.findViewById(R.id.rc_conversation_time);
        holder.content = (TextView) view.findViewById(R.id.rc_conversation_content);
        holder.unread = (TextView) view.findViewById(R.id.rc_unread_message);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, int position, UIConversation data) {
        ViewHolder holder = (ViewHolder) view.getTag();
        String title = data.getUIConversationTitle();
        if (TextUtils.isEmpty(title)) {
            title = getTitle(data.getConversationTargetId());
        }
        holder.title.setText(title);
        Uri portrait = data.getIconUrl() != null ? data.getIconUrl() : getPortraitUri(data.getConversationTargetId());
        holder.portrait.setAvatar(portrait == null ? null : portrait.toString(), 0);
        holder.time.setText(data.getUIConversationTime() > 0
                ? RongDateUtils.getConversationListFormatDate(data.getUIConversationTime(), view.getContext()) : "");
        if (!TextUtils.isEmpty(data.getDraft())) {
            holder.content.setText(view.getContext().getString(R.string.rc_message_content_draft) + data.getDraft());
        } else {
            holder.content.setText(getSummary(data));
        }
        int unread = data.getUnReadMessageCount();
        holder.unread.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        holder.unread.setText(unread > 99 ? "99+" : String.valueOf(unread));
        view.setBackgroundResource(data.isTop() ? R.color.rc_conversation_top_bg : android.R.color.transparent);
    }

    @Override
    public Spannable getSummary(UIConversation data) {
        return data.getConversationContent() == null ? new SpannableString("") : data.getConversationContent();
    }

    @Override
    public String getTitle(String targetId) {
        UserInfo info = RongUserInfoManager.getInstance().getUserInfo(targetId);
        return info != null && info.getName() != null ? info.getName() : targetId;
    }

    @Override
    public Uri getPortraitUri(String targetId) {
        UserInfo info = RongUserInfoManager.getInstance().getUserInfo(targetId);
        return info == null ? null : info.getPortraitUri();
    }
}
