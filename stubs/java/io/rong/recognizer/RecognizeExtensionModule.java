// Stand-in for the voice-input (speech to text) extension module of the IM kit: it adds the
// RecognizePlugin to the input bars of chats.
package io.rong.recognizer;

import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.BaseExtensionModule;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imlib.model.Conversation;

public class RecognizeExtensionModule extends BaseExtensionModule {

    public RecognizeExtensionModule() {
    }

    @Override
    public List<IPluginModule> getPluginModules(Conversation.ConversationType conversationType) {
        List<IPluginModule> plugins = new ArrayList<>();
        plugins.add(new RecognizePlugin());
        return plugins;
    }
}
