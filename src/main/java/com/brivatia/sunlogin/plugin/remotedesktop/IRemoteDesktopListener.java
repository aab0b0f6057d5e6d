/*
 * Callbacks for remote-desktop events: resolution list, new frames, display and screen changes,
 * user kicks, screen enumeration.
 */
package com.brivatia.sunlogin.plugin.remotedesktop;

public interface IRemoteDesktopListener  {
    void OnScreenResolutionListReceived();
    void onNewFrame(int shareIdx);
    int onDisplayChanged(int flags, int width, int height);
    int onSwitchScreenEvent(int newShareIdx);
    void onKickUser(int userType);
    void onEnumScreen(int displays);
}
