// Stand-in for the contact-card plug-in of the input bar: the app's picker returns a person (a
// UserInfo in the "contact" extra), the app's info provider completes it, and the card is sent.
package io.rong.contactcard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;

import java.util.List;

import io.rong.contactcard.message.ContactMessage;
import io.rong.imkit.R;
import io.rong.imkit.RongExtension;
import io.rong.imkit.RongIM;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

public class ContactCardPlugin implements IPluginModule {
    private static final int REQUEST_CONTACT = 55;
    private static final String EXTRA_CONTACT = "contact";
    private final ContactCardExtensionModule module;
    private Conversation.ConversationType conversationType;
    private String targetId;

    ContactCardPlugin(ContactCardExtensionModule module) {
        this.module = module;
    }

    @Override
    public Drawable obtainDrawable(Context context) {
        return context.getResources().getDrawable(R.drawable.rc_ext_plugin_contact);
    }

    @Override
    public String obtainTitle(Context context) {
        return context.getString(R.string.rc_plugins_contact);
    }

    @Override
    public void onClick(Fragment currentFragment, RongExtension extension) {
        conversationType = extension.getConversationType();
        targetId = extension.getTargetId();
        if (module.getSelectListProvider() != null) {
            module.getSelectListProvider().onContactPluginClick(REQUEST_CONTACT, currentFragment, extension, this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CONTACT || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        final UserInfo picked = data.getParcelableExtra(EXTRA_CONTACT);
        if (picked == null) {
            return;
        }
        final String portrait = picked.getPortraitUri() == null ? null : picked.getPortraitUri().toString();
        if (module.getInfoProvider() == null) {
            send(picked);
            return;
        }
        module.getInfoProvider().getContactAppointedInfoProvider(picked.getUserId(), picked.getName(), portrait,
                new IContactCardInfoProvider.IContactCardInfoCallback() {
                    @Override
                    public void getContactCardInfoCallback(List<? extends UserInfo> list) {
                        send(list == null || list.isEmpty() ? picked : list.get(0));
                    }
                });
    }

    private void send(UserInfo person) {
        String me = RongIM.getInstance().getCurrentUserId();
        UserInfo self = RongUserInfoManager.getInstance().getUserInfo(me);
        ContactMessage card = ContactMessage.obtain(person.getUserId(), person.getName(),
                person.getPortraitUri() == null ? null : person.getPortraitUri().toString(),
                me, self == null ? null : self.getName(), null);
        RongIM.getInstance().sendMessage(Message.obtain(targetId, conversationType, card), null, null,
                (IRongCallback.ISendMessageCallback) null);
    }
}
