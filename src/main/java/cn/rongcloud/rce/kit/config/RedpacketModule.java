package cn.rongcloud.rce.kit.config;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.log.RceLog;

import io.rong.imkit.IExtensionModule;
import io.rong.imkit.RongExtensionManager;

import java.util.List;

/**
 * The optional red-packet (wallet) plugin. It is mounted when its extension module is registered
 * with the extension manager; its wallet screen is reached through the plugin's own URI, as the
 * moment screens are.
 */
public class RedpacketModule {
    private static final String TAG = "RedpacketModule";

    private static final String EXTENSION_MODULE = "JrmfExtensionModule";

    /**
     * Object name of the "red packet opened" notification the plugin sends into a conversation.
     */
    public static final String jrmfOpenMessage = "JRMF:OpenedRedPacketMsg";

    private static IExtensionModule getExtensionModule() {
        List<IExtensionModule> modules = RongExtensionManager.getInstance().getExtensionModules();
        if (modules != null) {
            for (IExtensionModule module : modules) {
                if (module.getClass().getSimpleName().equals(EXTENSION_MODULE)) {
                    return module;
                }
            }
        }
        return null;
    }

    public static boolean isMounted() {
        return getExtensionModule() != null;
    }

    /**
     * Removes the plugin's extension module when the red-packet feature is off.
     */
    public static void unregisterAccordingToConfig() {
        if (FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_REDPACKET)) {
            return;
        }
        IExtensionModule module = getExtensionModule();
        if (module != null) {
            RongExtensionManager.getInstance().unregisterExtensionModule(module);
        }
    }

    /**
     * 跳转钱包
     */
    public static void startWalletActivity(Activity activity) {
        Uri uri = new Uri.Builder().scheme("rong")
                .authority(activity.getPackageName() + ".redpacket")
                .appendPath("wallet")
                .build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage(activity.getPackageName());
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        } else {
            RceLog.d(TAG, "Intent Url, " + uri + ", cannot be resolved.");
        }
    }
}
