// Stand-in for the IM kit's hook that lets the app adjust the plug-ins and emoticons of one input bar.
package io.rong.imkit;

import java.util.List;

import io.rong.imkit.plugin.IPluginModule;
import io.rong.imlib.model.Conversation;

public interface IExtensionProxy {

    void onPreLoadPlugins(Conversation.ConversationType conversationType, String targetId, List<IPluginModule> pluginModules);

    /** The module whose emoticon tabs are shown, or null to show none of them. */
    IExtensionModule onPreLoadEmoticons(Conversation.ConversationType conversationType, String targetId, IExtensionModule module);
}
