// Stand-in for the IM kit's voice message provider: the length in a bubble; a click plays it.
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
import io.rong.imkit.manager.AudioPlayManager;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imlib.model.Message;
import io.rong.message.VoiceMessage;

@ProviderTag(messageContent = VoiceMessage.class, showReadState = true)
public class VoiceMessageItemProvider extends IContainerItemProvider.MessageProvider<VoiceMessage> {

    @Override
    public View newView(Context context, ViewGroup group) {
        return LayoutInflater.from(context).inflate(R.layout.rc_item_text_message, null);
    }

    @Override
    public void bindView(View v, int position, VoiceMessage content, UIMessage message) {
        TextView text = (TextView) v.findViewById(android.R.id.text1);
        text.setText(content.getDuration() + "\"");
        text.setBackgroundResource(message.getMessageDirection() == Message.MessageDirection.SEND
                ? R.drawable.rc_ic_bubble_right : R.drawable.rc_ic_bubble_left);
    }

    @Override
    public Spannable getContentSummary(VoiceMessage data) {
        return new SpannableString(RongContext.getInstance().getString(R.string.rc_message_content_voice));
    }

    @Override
    public void onItemClick(View view, int position, VoiceMessage content, UIMessage message) {
        // Only starts playback; the IM kit's voice provider also marks a received voice message as
        // listened and animates it while it plays.
        AudioPlayManager.getInstance().startPlay(view.getContext(), content.getUri());
    }
}
