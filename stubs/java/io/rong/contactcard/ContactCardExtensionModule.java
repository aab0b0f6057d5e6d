// Stand-in for the contact-card extension module of the IM kit: registers the card message and its
// provider, and adds the ContactCardPlugin to the input bars.
package io.rong.contactcard;

import java.util.ArrayList;
import java.util.List;

import io.rong.contactcard.message.ContactMessage;
import io.rong.imkit.BaseExtensionModule;
import io.rong.imkit.RongIM;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imlib.model.Conversation;

public class ContactCardExtensionModule extends BaseExtensionModule {
    private final IContactCardSelectListProvider selectListProvider;
    private final IContactCardInfoProvider infoProvider;
    private final IContactCardClickListener clickListener;

    public ContactCardExtensionModule(IContactCardSelectListProvider selectListProvider,
                                      IContactCardInfoProvider infoProvider, IContactCardClickListener clickListener) {
        this.selectListProvider = selectListProvider;
        this.infoProvider = infoProvider;
        this.clickListener = clickListener;
    }

    IContactCardSelectListProvider getSelectListProvider() {
        return selectListProvider;
    }

    IContactCardInfoProvider getInfoProvider() {
        return infoProvider;
    }

    @Override
    public void onInit(String appKey) {
        RongIM.registerMessageType(ContactMessage.class);
        RongIM.registerMessageTemplate(new ContactMessageItemProvider(clickListener));
    }

    @Override
    public List<IPluginModule> getPluginModules(Conversation.ConversationType conversationType) {
        List<IPluginModule> plugins = new ArrayList<>();
        plugins.add(new ContactCardPlugin(this));
        return plugins;
    }
}
