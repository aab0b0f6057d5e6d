/*
 * Adapts a native remote-desktop singleton to the wrapper's IRongRemoteControlEngine interface.
 * The constructor registers two inner listeners on the singleton and publishes it in
 * RongRemoteControlClient.objectMap. connect then starts a session, and destroy cancels it,
 * unregisters both listeners and clears the map. ConnectorListener turns native connection status
 * codes into connecting, connected or disconnected calls on the IRongRemoteDesktopListener given
 * to the constructor. RemoteDesktopListener forwards only frame events and logs the rest.
 */
package io.rong.engine.oray;

import com.brivatia.sunlogin.bean.PluginParam;
import com.brivatia.sunlogin.plugin.JavaPlugin;
import com.brivatia.sunlogin.plugin.remotedesktop.IRemoteDesktopListener;
import com.brivatia.sunlogin.plugin.remotedesktop.RemoteDesktopJni;

import io.rong.common.RLog;
import io.rong.engine.oray.remotedesktop.CNTS;
import io.rong.wrapper.IRongRemoteControlEngine;
import io.rong.wrapper.IRongRemoteDesktopListener;
import io.rong.wrapper.RemoteDesktopInfo;
import io.rong.wrapper.RongRemoteControlClient;

public class OrayEngine implements IRongRemoteControlEngine {

    private static final String TAG = OrayEngine.class.getSimpleName();

    /**
     * Obtained from getInstance and set to null by destroy; connect dereferences it without a
     * check, so connect must be called before destroy.
     */
    private RemoteDesktopJni remoteDesktopJni;
    private JavaPlugin.IConnectorListener connectorListener;
    private IRemoteDesktopListener remoteDesktopListener;
    /**
     * Receives the translated events; when null, every callback only logs.
     */
    private IRongRemoteDesktopListener listener;

    public OrayEngine(IRongRemoteDesktopListener listener) {
        this.listener = listener;
        connectorListener = new ConnectorListener();
        remoteDesktopListener = new RemoteDesktopListener();
        remoteDesktopJni = RemoteDesktopJni.getInstance();
        remoteDesktopJni.addConnectorListener(connectorListener);
        remoteDesktopJni.addRemoteDesktopListener(remoteDesktopListener);
        // Publishes the shared native object under a fixed key so other code can look it up
        // through the static map; destroy clears the whole map, not only this key.
        RongRemoteControlClient.objectMap.put("remote_desktop_jni", remoteDesktopJni);
    }

    @Override
    public void connect(RemoteDesktopInfo remoteDesktopInfo) {
        RLog.i(TAG, "connect");

        // Only the media address and media session id are read from the info and passed on.
        PluginParam pluginParam = new PluginParam();
        pluginParam.setAddress(remoteDesktopInfo.getMediaAddress());
        pluginParam.setSession(remoteDesktopInfo.getMediaSessionId());
        remoteDesktopJni.ConnectPlugin(pluginParam);
    }

    @Override
    public void destroy() {
        RLog.i(TAG, "destroy");

        // The null check makes a second destroy skip the native teardown.
        if(remoteDesktopJni != null) {
            remoteDesktopJni.CancelPlugin();
            remoteDesktopJni.removeConnectorListener(connectorListener);
            remoteDesktopJni.removeRemoteDesktopListener(remoteDesktopListener);
            remoteDesktopJni = null;

        }

        // Runs even when the native object was already released, so each destroy empties the map.
        if(RongRemoteControlClient.objectMap != null) {
            RongRemoteControlClient.objectMap.clear();
        }
    }

    /**
     * Each of LOGIN (2), CONNECTED (3) and DISCONNECTED (4) from CNTS yields one callback on the
     * outer listener; for example, status 3 calls onRemoteDesktopConnected whatever the error
     * value.
     */
    class ConnectorListener implements JavaPlugin.IConnectorListener {

        @Override
        public void onStatusChanged(int status, int error) {
            RLog.i(TAG, "onStatusChanged: " + status);

            // Only the first argument is switched on; the second is ignored. Codes other than LOGIN,
            // CONNECTED and DISCONNECTED are dropped.
            switch (status) {
                // media channel connecting
                case CNTS.LOGIN: {
                    if(listener != null) {
                        listener.onRemoteDesktopConnecting();
                    }
                }
                break;

                case CNTS.CONNECTED: {
                    if(listener != null) {
                        listener.onRemoteDesktopConnected();
                    }
                }
                break;

                case CNTS.DISCONNECTED: {
                    if(listener != null) {
                        listener.onRemoteDesktopDisconnected();
                    }
                }
                break;

                default: {
                }
            }
        }
    }

    /**
     * Only onNewFrame reaches the outer listener, and it drops its int argument; the other
     * callbacks just log, and the two int-returning ones always return 0.
     */
    class RemoteDesktopListener implements IRemoteDesktopListener {

        @Override
        public void onNewFrame(int i) {
            RLog.i(TAG, "onNewFrame: " + i);

            if(listener != null) {
                listener.onNewFrame();
            }
        }

        @Override
        public void onEnumScreen(int i) {
            RLog.i(TAG, "onEnumScreen: " + i);
        }

        @Override
        public void onKickUser(int i) {
            RLog.i(TAG, "onKickUser: " + i);
        }

        @Override
        public int onDisplayChanged(int i, int i1, int i2) {
            RLog.i(TAG, "onDisplayChanged: i: " + i + " i1: " + i1 + " i2: " + i2);
            return 0;
        }

        @Override
        public int onSwitchScreenEvent(int i) {
            RLog.i(TAG, "onSwitchScreenEvent: " + i);
            return 0;
        }

        @Override
        public void OnScreenResolutionListReceived() {
            RLog.i(TAG, "OnScreenResolutionListReceived");
        }
    }
}
