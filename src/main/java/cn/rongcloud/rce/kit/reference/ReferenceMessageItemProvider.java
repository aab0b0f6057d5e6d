/*
 * Renders a ReferenceMessage in the chat list. newView inflates the bubble once and caches its
 * four child views in a ViewHolder tag, and bindView fills them for each message. The quote line
 * reuses ReferenceView's static helpers for the author name and summary, so a sent quote reads
 * like the input-bar quote. An image reference with a non-empty URL also loads a thumbnail, and
 * the reply text comes from getEditSendText.
 */
package cn.rongcloud.rce.kit.reference;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;

import io.rong.imageloader.core.ImageLoader;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Message;

/**
 * 引用回复消息：气泡上部是灰底的被引用内容（作者和文字，图片则显示缩略图），下部是回复的文字
 */
@ProviderTag(messageContent = ReferenceMessage.class, showReadState = true)
public class ReferenceMessageItemProvider extends IContainerItemProvider.MessageProvider<ReferenceMessage> {

    @Override
    public View newView(Context context, ViewGroup group) {
        // Inflated with a null parent, so the root's XML layout params are not applied here and
        // the list container decides its size.
        View view = LayoutInflater.from(context).inflate(R.layout.rce_item_reference_message, null);
        ViewHolder holder = new ViewHolder();
        holder.layout = view.findViewById(R.id.rce_reference_layout);
        holder.quote = (TextView) view.findViewById(R.id.rce_reference_quote);
        holder.image = (ImageView) view.findViewById(R.id.rce_reference_image);
        holder.content = (TextView) view.findViewById(R.id.rce_content);
        // bindView reads the holder back from this tag, so any view passed to bindView must have
        // come from newView.
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View v, int position, ReferenceMessage content, UIMessage message) {
        ViewHolder holder = (ViewHolder) v.getTag();
        // The bubble opens toward the sender's side: SEND gets the right-hand drawable and every
        // other direction gets the left-hand one.
        holder.layout.setBackgroundResource(message.getMessageDirection() == Message.MessageDirection.SEND
                ? R.drawable.rc_ic_bubble_no_right : R.drawable.rc_ic_bubble_no_left);
        // The author lookup uses the displayed message's conversation, so in a group chat the
        // quoted author's group nickname is preferred.
        String name = ReferenceView.getDisplayName(message.getConversationType(), message.getTargetId(), content.getUserId());
        holder.quote.setText(name + ": " + ReferenceView.getReferSummary(v.getContext(), content));
        // Both checks are needed, because an image reference built with no URI carries a null URL.
        // In that case the thumbnail is hidden rather than left showing a recycled row's picture.
        if (ReferenceMessage.TYPE_IMAGE.equals(content.getReferType()) && !TextUtils.isEmpty(content.getReferUrl())) {
            holder.image.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(content.getReferUrl(), holder.image);
        } else {
            holder.image.setVisibility(View.GONE);
        }
        holder.content.setText(content.getEditSendText());
    }

    @Override
    public Spannable getContentSummary(ReferenceMessage data) {
        return null;
    }

    @Override
    public Spannable getContentSummary(Context context, ReferenceMessage data) {
        // The summary holds only the reply text, or empty when it is null, and never the quoted
        // part.
        return new SpannableString(data.getEditSendText() == null ? "" : data.getEditSendText());
    }

    @Override
    public void onItemClick(View view, int position, ReferenceMessage content, UIMessage message) {
    }

    /**
     * Filled once in newView so that bindView skips repeated findViewById calls on recycled rows.
     */
    private static class ViewHolder {
        View layout;
        TextView quote;
        ImageView image;
        TextView content;
    }
}
