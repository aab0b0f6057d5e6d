// Stand-in for the IM kit's short video provider, loaded by the app through reflection: the cover
// picture and length. Playing is left to the app's message click listener.
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.rong.imkit.R;
import io.rong.imkit.RongContext;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.message.SightMessage;

@ProviderTag(messageContent = SightMessage.class, showProgress = false, showReadState = true)
public class SightMessageItemProvider extends IContainerItemProvider.MessageProvider<SightMessage> {

    public SightMessageItemProvider() {
    }

    @Override
    public View newView(Context context, ViewGroup group) {
        return LayoutInflater.from(context).inflate(R.layout.rc_item_sight_message, null);
    }

    @Override
    public void bindView(View v, int position, SightMessage content, UIMessage message) {
        ((AsyncImageView) v.findViewById(R.id.rc_img)).setAvatar(
                content.getThumbUri() == null ? null : content.getThumbUri().toString(), R.drawable.rc_image_placeholder);
        int duration = content.getDuration();
        ((TextView) v.findViewById(R.id.rc_sight_duration)).setText(String.format("%d:%02d", duration / 60, duration % 60));
    }

    @Override
    public Spannable getContentSummary(SightMessage data) {
        return new SpannableString(RongContext.getInstance().getString(R.string.rc_message_content_sight));
    }

    /**
     * Does nothing; the IM kit's sight provider opens its video player on a click.
     */
    @Override
    public void onItemClick(View view, int position, SightMessage content, UIMessage message) {
    }
}
