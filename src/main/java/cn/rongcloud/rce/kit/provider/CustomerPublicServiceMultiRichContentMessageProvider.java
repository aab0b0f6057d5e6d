/*
 * Shows a multi-article public service message as a vertical list that is rebuilt on every bind.
 * bindView inflates one row per RichContentItem into the container, uses a larger layout for the
 * first row, and loads each image through ImageLoader. Each row has its own click and long-click
 * listeners holding its item and the message, so the provider-level onItemClick stays empty.
 */
package cn.rongcloud.rce.kit.provider;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.rong.imageloader.core.ImageLoader;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.message.PublicServiceMultiRichContentMessage;
import io.rong.message.RichContentItem;

import cn.rongcloud.rce.kit.R;

import java.util.List;

/**
 * 公众号多图文消息：第一条大图带标题，其余每条一行（标题加小图）。每一条都可单独点击和长按。
 */
@ProviderTag(messageContent = PublicServiceMultiRichContentMessage.class, showPortrait = false, centerInHorizontal = true, showReadState = false)
public class CustomerPublicServiceMultiRichContentMessageProvider extends IContainerItemProvider.MessageProvider<PublicServiceMultiRichContentMessage> {

    @Override
    public View newView(Context context, ViewGroup group) {
        return LayoutInflater.from(context).inflate(R.layout.rce_item_public_service_multi_rich_content, null);
    }

    @Override
    public void bindView(View v, int position, PublicServiceMultiRichContentMessage content, final UIMessage message) {
        LinearLayout container = (LinearLayout) v.findViewById(R.id.rce_rich_container);
        // Rows from an earlier message are removed first, because the item view may be reused.
        container.removeAllViews();
        List<RichContentItem> items = content.getMessages();
        if (items == null) {
            // With no item list the container stays empty.
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(v.getContext());
        for (int i = 0; i < items.size(); i++) {
            final RichContentItem item = items.get(i);
            // Index 0 uses the first-item layout and every later index uses the row layout.
            View row = inflater.inflate(i == 0 ? R.layout.rce_item_public_service_rich_first
                    : R.layout.rce_item_public_service_rich_row, container, false);
            ((TextView) row.findViewById(R.id.rce_rich_title)).setText(item.getTitle());
            ImageLoader.getInstance().displayImage(item.getImageUrl(), (ImageView) row.findViewById(R.id.rce_rich_image));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // message.getMessage() passes the inner Message along with the item captured
                    // for this row.
                    PublicServiceItemActionUtil.startPublicServiceMessageItemView(view, message.getMessage(), item);
                }
            });
            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    PublicServiceItemActionUtil.onPublicServiceMessageItemLongClick(view, message, item);
                    // Returning true consumes the long click, so nothing else handles it.
                    return true;
                }
            });
            container.addView(row);
        }
    }

    @Override
    public Spannable getContentSummary(PublicServiceMultiRichContentMessage data) {
        return null;
    }

    @Override
    public Spannable getContentSummary(Context context, PublicServiceMultiRichContentMessage data) {
        List<RichContentItem> items = data.getMessages();
        // The summary is the first item's title, or empty when there are no items or that title is
        // null.
        String title = items == null || items.isEmpty() || items.get(0).getTitle() == null ? "" : items.get(0).getTitle();
        return new SpannableString(title);
    }

    @Override
    public void onItemClick(View view, int position, PublicServiceMultiRichContentMessage content, UIMessage message) {
    }
}
