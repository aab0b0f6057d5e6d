/*
 * Draws a rich-content card with a title, text and an image, and on a tap opens the card's URL in
 * RceWebViewActivity. A holder stored in the view's tag carries the views from newView to
 * bindView.
 */
package cn.rongcloud.rce.kit.ui.chat.provider;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.oa.RceWebViewActivity;
import cn.rongcloud.rce.kit.ui.utils.Const;

import io.rong.imageloader.core.ImageLoader;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Message;
import io.rong.message.RichContentMessage;

/**
 * 图文消息卡片：标题、摘要和配图。接龙消息的点击由 ProviderConfig 处理，其余在内置浏览器打开链接。
 */
@ProviderTag(messageContent = RichContentMessage.class, showReadState = true)
public class RceRichContentMessageItemProvider extends IContainerItemProvider.MessageProvider<RichContentMessage> {

    @Override
    public View newView(Context context, ViewGroup group) {
        View view = LayoutInflater.from(context).inflate(R.layout.rce_item_rich_content_message, null);
        ViewHolder holder = new ViewHolder();
        holder.layout = view.findViewById(R.id.rce_rich_layout);
        holder.title = (TextView) view.findViewById(R.id.rce_rich_title);
        holder.content = (TextView) view.findViewById(R.id.rce_rich_content);
        holder.image = (ImageView) view.findViewById(R.id.rce_rich_image);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View v, int position, RichContentMessage content, UIMessage message) {
        ViewHolder holder = (ViewHolder) v.getTag();
        // The bubble faces right for sent messages and left for received ones.
        holder.layout.setBackgroundResource(message.getMessageDirection() == Message.MessageDirection.SEND
                ? R.drawable.rc_ic_bubble_no_right : R.drawable.rc_ic_bubble_no_left);
        holder.title.setText(content.getTitle());
        holder.content.setText(content.getContent());
        // The default image is set explicitly when there is no URL, so a reused view never keeps
        // the previous card's picture.
        if (TextUtils.isEmpty(content.getImgUrl())) {
            holder.image.setImageResource(R.drawable.rce_ic_rich_content_default);
        } else {
            // ImageLoader fetches and shows the image on its own schedule, so the view may be
            // empty briefly.
            ImageLoader.getInstance().displayImage(content.getImgUrl(), holder.image);
        }
    }

    @Override
    public Spannable getContentSummary(RichContentMessage data) {
        // The context-free summary returns null; the overload below builds the text.
        return null;
    }

    @Override
    public Spannable getContentSummary(Context context, RichContentMessage data) {
        // The summary is a fixed label followed by the title; a null title leaves only the label.
        return new SpannableString(context.getString(R.string.rce_rich_content_summary) + (data.getTitle() == null ? "" : data.getTitle()));
    }

    @Override
    public void onItemClick(View view, int position, RichContentMessage content, UIMessage message) {
        // A card without a URL does nothing when tapped.
        if (TextUtils.isEmpty(content.getUrl())) {
            return;
        }
        // The URL is passed under Const.URL, and the view's own context starts the activity.
        Intent intent = new Intent(view.getContext(), RceWebViewActivity.class);
        intent.putExtra(Const.URL, content.getUrl());
        view.getContext().startActivity(intent);
    }

    /**
     * Holds the views found in newView so bindView can reuse them.
     */
    private static class ViewHolder {
        View layout;
        TextView title;
        TextView content;
        ImageView image;
    }
}
