/*
 * Builds the list of input-panel plugins for a conversation type, in a fixed order. Pin comes
 * first, then chain-reply for groups only, then report, then the SDK's built-in plugins for chat
 * types, and the Sight plugin always comes last.
 */
package cn.rongcloud.rce.kit.provider;

import cn.rongcloud.rce.kit.jielong.JieLongPlugin;
import cn.rongcloud.rce.kit.ui.pin.PinPlugin;
import cn.rongcloud.rce.kit.ui.pin.ReportPlugin;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;

import io.rong.imkit.DefaultExtensionModule;
import io.rong.imkit.manager.InternalModuleManager;
import io.rong.imkit.plugin.DefaultLocationPlugin;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imlib.model.Conversation;
import io.rong.sight.SightPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class RceExtensionModule extends DefaultExtensionModule {

    @Override
    public List<IPluginModule> getPluginModules(Conversation.ConversationType conversationType) {
        // A new list per call, so each conversation gets its own plugin instances.
        List<IPluginModule> pluginModules = new ArrayList<>();
        pluginModules.add(new PinPlugin());
        if (conversationType.equals(Conversation.ConversationType.GROUP)) {
            pluginModules.add(new JieLongPlugin());
        }
        pluginModules.add(new ReportPlugin());
        // Group, discussion, private and encrypted chats take the SDK's built-in plugins, minus
        // audio and video.
        if (conversationType.equals(Conversation.ConversationType.GROUP) || conversationType.equals(Conversation.ConversationType.DISCUSSION) ||
                conversationType.equals(Conversation.ConversationType.PRIVATE) || conversationType.equals(Conversation.ConversationType.ENCRYPTED)) {
            // 去掉音视频插件
            List<IPluginModule> iPluginModules = InternalModuleManager.getInstance().getInternalPlugins(conversationType);
            // iterator.remove removes entries during the loop without a
            // ConcurrentModificationException.
            ListIterator<IPluginModule> iterator = iPluginModules.listIterator();
            while (iterator.hasNext()) {
                IPluginModule module = iterator.next();
                // Plugins are matched by simple class name, so only classes named exactly
                // AudioPlugin or VideoPlugin are dropped.
                String name = module.getClass().getSimpleName();
                if (name.equals("AudioPlugin")) {
                    iterator.remove();
                } else if (name.equals("VideoPlugin")) {
                    iterator.remove();
                }
            }
            pluginModules.addAll(iPluginModules);
        } else if (conversationType.equals(Conversation.ConversationType.PUBLIC_SERVICE) ||
                conversationType.equals(Conversation.ConversationType.APP_PUBLIC_SERVICE)) {
            if (FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_LOCATION)) {
                if (!conversationType.equals(Conversation.ConversationType.ENCRYPTED))
                    pluginModules.add(new DefaultLocationPlugin());
            }
        }
        // Added for every conversation type, after everything else.
        pluginModules.add(new SightPlugin());
        return pluginModules;
    }
}
