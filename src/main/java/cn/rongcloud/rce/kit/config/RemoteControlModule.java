package cn.rongcloud.rce.kit.config;

import android.content.Context;

import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.log.RceLog;

import io.rong.imkit.IExtensionModule;

/**
 * Reaches the optional remote control module (io.rong.wrapper) through reflection, like the other
 * optional modules: its input-panel plugin is offered only when the module is present and the
 * server's configuration enables remote control. Its message types come with the module's IMLib
 * plug-in (RongRemoteControlExtensionModule), which the IM client loads on init.
 */
public class RemoteControlModule {
    private static final String TAG = "RemoteControlModule";

    private static final String RemoteControlExtensionModule = "io.rong.wrapper.RemoteControlExtensionModule";

    private static boolean isMounted() {
        try {
            Class<?> cl = Class.forName(RemoteControlExtensionModule);
            return cl != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Both the feature flag and the presence of the module class are required.
     */
    public static boolean isEnabled() {
        return FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_REMOTE_CONTROL)
                && isMounted();
    }

    /**
     * Returns null if the module cannot be loaded or created; the failure is only logged.
     */
    public static IExtensionModule getInstance(Context context) {
        try {
            Class<?> cl = Class.forName(RemoteControlExtensionModule);
            return (IExtensionModule) cl.getConstructor(Context.class).newInstance(context);
        } catch (Exception e) {
            RceLog.e(TAG, "No module.");
            return null;
        }
    }
}
