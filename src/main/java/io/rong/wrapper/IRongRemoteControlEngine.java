/*
 * Engine contract: connect using RemoteDesktopInfo's media details, then destroy.
 */
package io.rong.wrapper;

public interface IRongRemoteControlEngine {

    void connect(RemoteDesktopInfo remoteDesktopInfo);
    void destroy();
}
