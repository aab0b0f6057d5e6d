/*
 * Callbacks for a port-forward plugin connecting, with a message and its length, or disconnecting.
 */
package com.brivatia.sunlogin.plugin.portforward;

public interface IPortForwardListener {
    void onPluginConnected(String message, int length);
    void onPluginDisconnected();
}
