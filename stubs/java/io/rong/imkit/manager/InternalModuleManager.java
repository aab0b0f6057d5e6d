// Stand-in for the IM kit's loader of optional built-in modules (the audio/video call plug-ins).
// This stand-in has no call module, so there are no internal plug-ins.
package io.rong.imkit.manager;

import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.plugin.IPluginModule;
import io.rong.imlib.model.Conversation;

public class InternalModuleManager {
    private static final InternalModuleManager sInstance = new InternalModuleManager();

    public static InternalModuleManager getInstance() {
        return sInstance;
    }

    public List<IPluginModule> getInternalPlugins(Conversation.ConversationType conversationType) {
        return new ArrayList<>();
    }
}
