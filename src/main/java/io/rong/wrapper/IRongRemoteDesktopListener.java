/*
 * Callbacks reporting remote desktop connection progress, new frames and numeric errors.
 */
package io.rong.wrapper;

public interface IRongRemoteDesktopListener {

    void onRemoteDesktopConnecting();
    void onRemoteDesktopConnected();
    void onRemoteDesktopDisconnected();
    void onNewFrame();
    void onError(int errCode);
}
