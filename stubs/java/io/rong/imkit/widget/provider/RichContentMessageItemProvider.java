// Stand-in for the IM kit's rich content (link card) provider: title, digest and picture; a click
// opens the link in the kit's web page.
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.rong.imkit.R;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.tools.RongWebviewActivity;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.message.RichContentMessage;

@ProviderTag(messageContent = RichContentMessage.class, showReadState = true)
public class RichContentMessageItemProvider extends IContainerItemProvider.MessageProvider<RichContentMessage> {

    @Override
    public View newView(Context context, ViewGroup group) {
        return LayoutInflater.from(context).inflate(R.layout.rc_item_rich_content_message, null);
    }

    @Override
    public void bindView(View v, int position, RichContentMessage content, UIMessage message) {
        ((TextView) v.findViewById(R.id.rc_title)).setText(content.getTitle());
        ((TextView) v.findViewById(R.id.rc_content)).setText(content.getContent());
        ((AsyncImageView) v.findViewById(R.id.rc_img)).setAvatar(content.getImgUrl(), R.drawable.rc_image_placeholder);
    }

    @Override
    public Spannable getContentSummary(RichContentMessage data) {
        return new SpannableString(data == null || data.getTitle() == null ? "" : data.getTitle());
    }

    @Override
    public void onItemClick(View view, int position, RichContentMessage content, UIMessage message) {
        if (TextUtils.isEmpty(content.getUrl())) {
            return;
        }
        Intent intent = new Intent(view.getContext(), RongWebviewActivity.class);
        intent.putExtra("url", content.getUrl());
        view.getContext().startActivity(intent);
    }
}
