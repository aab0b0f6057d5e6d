// Stand-in for the IM SDK's base of file-carrying message contents, written from this app's
// calls: localPath is the file on this device, mediaUrl where the uploaded copy is served.
package io.rong.message;

import android.net.Uri;

import io.rong.imlib.model.MessageContent;

public abstract class MediaMessageContent extends MessageContent {
    private Uri localPath;
    private Uri mediaUrl;
    private String name;
    private String extra;

    public Uri getLocalPath() {
        return localPath;
    }

    public void setLocalPath(Uri localPath) {
        this.localPath = localPath;
    }

    public Uri getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(Uri mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    static Uri parseUri(String value) {
        return value == null || value.isEmpty() ? null : Uri.parse(value);
    }

    static String uriString(Uri uri) {
        return uri == null ? null : uri.toString();
    }

    /** Whether the uri is served (http or https), not a file on this device. */
    public static boolean isRemote(Uri uri) {
        return uri != null && uri.getScheme() != null && uri.getScheme().startsWith("http");
    }
}
