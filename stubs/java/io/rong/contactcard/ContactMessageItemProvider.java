// Stand-in for the contact-card message provider: the person's portrait and name on a card; a tap
// goes to the app's IContactCardClickListener.
package io.rong.contactcard;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.rong.contactcard.message.ContactMessage;
import io.rong.imkit.R;
import io.rong.imkit.RongContext;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Message;

@ProviderTag(messageContent = ContactMessage.class, showProgress = false, showReadState = true)
public class ContactMessageItemProvider extends IContainerItemProvider.MessageProvider<ContactMessage> {
    private final IContactCardClickListener clickListener;

    public ContactMessageItemProvider(IContactCardClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public View newView(Context context, ViewGroup group) {
        return LayoutInflater.from(context).inflate(R.layout.rc_item_contact_card, null);
    }

    @Override
    public void bindView(View v, int position, ContactMessage content, UIMessage message) {
        ((AsyncImageView) v.findViewById(R.id.rc_img)).setAvatar(content.getImgUrl(), 0);
        ((TextView) v.findViewById(R.id.rc_title)).setText(content.getName());
        v.setBackgroundResource(message.getMessageDirection() == Message.MessageDirection.SEND
                ? R.drawable.rc_ic_bubble_right : R.drawable.rc_ic_bubble_left);
    }

    @Override
    public Spannable getContentSummary(ContactMessage data) {
        return new SpannableString(RongContext.getInstance().getString(R.string.rc_message_content_contact)
                + (data == null || data.getName() == null ? "" : data.getName()));
    }

    @Override
    public void onItemClick(View view, int position, ContactMessage content, UIMessage message) {
        if (clickListener != null) {
            clickListener.onContactCardClick(view, content);
        }
    }
}
