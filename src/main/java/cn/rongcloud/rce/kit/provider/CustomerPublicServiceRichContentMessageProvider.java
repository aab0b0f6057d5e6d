/*
 * Shows a single-article public service message as one card with image, title and digest. newView
 * keeps the three views in a ViewHolder tag, and bindView fills them from content.getMessage() and
 * loads the image through ImageLoader. Click and long click pass that item and the message to
 * PublicServiceItemActionUtil.
 */
package cn.rongcloud.rce.kit.provider;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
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
import io.rong.message.PublicServiceRichContentMessage;
import io.rong.message.RichContentItem;

/**
 * 公众号单图文消息：大图、标题和摘要，点击在内置浏览器打开，长按可转发、删除、多选
 */
@ProviderTag(messageContent = PublicServiceRichContentMessage.class, showPortrait = false, centerInHorizontal = true, showReadState = false)
public class CustomerPublicServiceRichContentMessageProvider extends IContainerItemProvider.MessageProvider<PublicServiceRichContentMessage> {

    @Override
    public View newView(Context context, ViewGroup group) {
        View view = LayoutInflater.from(context).inflate(R.layout.rce_item_public_service_rich_content, null);
        ViewHolder holder = new ViewHolder();
        holder.title = (TextView) view.findViewById(R.id.rce_rich_title);
        holder.content = (TextView) view.findViewById(R.id.rce_rich_content);
        holder.image = (ImageView) view.findViewById(R.id.rce_rich_image);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View v, int position, PublicServiceRichContentMessage content, UIMessage message) {
        ViewHolder holder = (ViewHolder) v.getTag();
        RichContentItem item = content.getMessage();
        // A message with no item sets nothing.
        if (item == null) {
            return;
        }
        holder.title.setText(item.getTitle());
        holder.content.setText(item.getDigest());
        ImageLoader.getInstance().displayImage(item.getImageUrl(), holder.image);
    }

    @Override
    public Spannable getContentSummary(PublicServiceRichContentMessage data) {
        return null;
    }

    @Override
    public Spannable getContentSummary(Context context, PublicServiceRichContentMessage data) {
        RichContentItem item = data.getMessage();
        // The summary is the item's title, or empty when the item or its title is null.
        return new SpannableString(item == null || item.getTitle() == null ? "" : item.getTitle());
    }

    @Override
    public void onItemClick(View view, int position, PublicServiceRichContentMessage content, UIMessage message) {
        // A message with no item ignores the tap.
        if (content.getMessage() != null) {
            PublicServiceItemActionUtil.startPublicServiceMessageItemView(view, message.getMessage(), content.getMessage());
        }
    }

    @Override
    public void onItemLongClick(View view, int position, PublicServiceRichContentMessage content, UIMessage message) {
        if (content.getMessage() != null) {
            // Passes the whole UIMessage, while the click passes only the inner Message.
            PublicServiceItemActionUtil.onPublicServiceMessageItemLongClick(view, message, content.getMessage());
        }
    }

    /**
     * Filled once in newView and read back from the view's tag on each bind.
     */
    private static class ViewHolder {
        TextView title;
        TextView content;
        ImageView image;
    }
}
