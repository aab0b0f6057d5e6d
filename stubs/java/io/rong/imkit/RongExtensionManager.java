// Stand-in for the IM kit's registry of input-bar extension modules, written from this app's calls.
package io.rong.imkit;

import java.util.ArrayList;
import java.util.List;

import io.rong.imlib.model.Message;

public class RongExtensionManager {
    private static final RongExtensionManager sInstance = new RongExtensionManager();
    private static IExtensionProxy extensionProxy;
    private final List<IExtensionModule> modules = new ArrayList<>();
    private String appKey;

    private RongExtensionManager() {
        modules.add(new DefaultExtensionModule());
    }

    public static RongExtensionManager getInstance() {
        return sInstance;
    }

    public static void setExtensionProxy(IExtensionProxy proxy) {
        extensionProxy = proxy;
    }

    public static IExtensionProxy getExtensionProxy() {
        return extensionProxy;
    }

    /** Registers a module once; after RongIM.init it is initialised at once. */
    public void registerExtensionModule(IExtensionModule module) {
        if (module == null || modules.contains(module)) {
            return;
        }
        modules.add(module);
        if (appKey != null) {
            module.onInit(appKey);
        }
    }

    public void unregisterExtensionModule(IExtensionModule module) {
        modules.remove(module);
    }

    public List<IExtensionModule> getExtensionModules() {
        return modules;
    }

    void onInit(String appKey) {
        this.appKey = appKey;
        for (IExtensionModule module : new ArrayList<>(modules)) {
            module.onInit(appKey);
        }
    }

    void onConnect(String token) {
        for (IExtensionModule module : new ArrayList<>(modules)) {
            module.onConnect(token);
        }
    }

    void onDisconnect() {
        for (IExtensionModule module : new ArrayList<>(modules)) {
            module.onDisconnect();
        }
    }

    void onReceivedMessage(Message message) {
        for (IExtensionModule module : new ArrayList<>(modules)) {
            module.onReceivedMessage(message);
        }
    }
}
