/*
 * Connects remote control to the IM kit's extension points. onInit registers the summary message
 * provider so these messages can be shown. getPluginModules offers RemoteControlPlugin only in
 * private conversations. The connection, attach, detach and received-message hooks are left empty,
 * and no emoticon tabs are provided.
 */
package io.rong.wrapper;

import android.content.Context;

import io.rong.imkit.IExtensionModule;
import io.rong.imkit.RongExtension;
import io.rong.imkit.RongIM;
import io.rong.imkit.emoticon.IEmoticonTab;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.plugin.RemoteControlPlugin;

import java.util.ArrayList;
import java.util.List;

public class RemoteControlExtensionModule implements IExtensionModule {

    private Context context;

    public RemoteControlExtensionModule(Context context) {
        // Keeps the application context instead of the passed one, so the module does not hold on
        // to a shorter-lived context such as an Activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public void onInit(String appKey) {
        RongIM.registerMessageTemplate(new RemoteControlEndMessageItemProvider());
    }

    @Override
    public void onDisconnect() {

    }

    @Override
    public void onConnect(String token) {

    }

    @Override
    public void onAttachedToExtension(RongExtension extension) {

    }

    @Override
    public void onDetachedFromExtension() {

    }

    @Override
    public void onReceivedMessage(Message message) {

    }

    @Override
    public List<IPluginModule> getPluginModules(Conversation.ConversationType conversationType) {
        // Builds a new list on each call. For any type other than PRIVATE the list comes back
        // empty.
        List<IPluginModule> pluginModules = new ArrayList<>();

        if (conversationType.equals(Conversation.ConversationType.PRIVATE)) {
            pluginModules.add(new RemoteControlPlugin());
        }

        return pluginModules;
    }

    @Override
    public List<IEmoticonTab> getEmoticonTabs() {
        // Returns null rather than an empty list to mean no emoticon tabs.
        return null;
    }
}
