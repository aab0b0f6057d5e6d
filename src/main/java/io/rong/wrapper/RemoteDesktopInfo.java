/*
 * Holds the media address and media session id passed to IRongRemoteControlEngine.connect. Both
 * start null and change only through the setters.
 */
package io.rong.wrapper;

public class RemoteDesktopInfo {

    private String mediaAddress;
    private String mediaSessionId;

    public String getMediaAddress() {
        return mediaAddress;
    }

    public String getMediaSessionId() {
        return mediaSessionId;
    }

    public void setMediaAddress(String mediaAddress) {
        this.mediaAddress = mediaAddress;
    }

    public void setMediaSessionId(String mediaSessionId) {
        this.mediaSessionId = mediaSessionId;
    }
}
