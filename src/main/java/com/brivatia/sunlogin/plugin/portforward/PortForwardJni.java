/*
 * A process-wide singleton that loads the portforward native library and exposes channel creation
 * and deletion as thin wrappers over native calls. It answers onCreateCxxObject with the value
 * from nativeCreateCxxObject and keeps a static listener list that is created on first add.
 */
package com.brivatia.sunlogin.plugin.portforward;

import com.brivatia.sunlogin.plugin.JavaPlugin;

import java.util.ArrayList;

public class PortForwardJni extends JavaPlugin{
    private final String TAG = "AndroidSunlogin";
    private static PortForwardJni instance;
    private static ArrayList<IPortForwardListener> mPluginListeners;

    static {
        // The superclass is initialized first, so plugin_interface is loaded before portforward.
        System.loadLibrary("portforward");
    }

    @Override
    protected long onCreateCxxObject(){
        // The native int is widened to long.
        return nativeCreateCxxObject();
    }
    private PortForwardJni(){
    }

    /**
     * Synchronized, so concurrent first calls create only one instance; construction also runs the
     * JavaPlugin constructor.
     */
    public synchronized static PortForwardJni getInstance()
    {
        if (instance == null)
        {
            instance = new PortForwardJni();
        }
        return instance;
    }
    public boolean addPluginListener(IPortForwardListener l)
    {
        if (l == null)
        {
            return false;
        }
        if (mPluginListeners == null)
        {
            mPluginListeners = new ArrayList<IPortForwardListener>();
        }
        // Duplicates are not rejected here, so the same listener added twice is stored twice.
        return mPluginListeners.add(l);
    }

    public boolean removePluginListener(IPortForwardListener l)
    {
        if (l == null)
        {
            return false;
        }
        if ((l == null) || mPluginListeners == null || !(mPluginListeners.contains(l)))
        {
            return false;
        }
        // Removes only the first occurrence of a listener that was added more than once.
        return mPluginListeners.remove(l);
    }
    public String newChannel(String cmd){
        return nativeNewChannel(cmd);
    }
    public boolean deleteChannel(String cmd){
        return nativeDeleteChannel(cmd);
    }
    public boolean deleteAllChannel(){
        return nativeDeleteAllChannel();
    }
    private native String nativeNewChannel(String cmd);
    private native boolean nativeDeleteChannel(String cmd);
    private native boolean nativeDeleteAllChannel();
    private native int nativeCreateCxxObject();
}
