// Stand-in for the IM SDK's public-service profile, written from this app's calls.
package io.rong.imlib.model;

import android.net.Uri;

public class PublicServiceProfile {
    private String targetId;
    private String name;
    private Uri portraitUri;

    public PublicServiceProfile(String targetId, String name, Uri portraitUri) {
        this.targetId = targetId;
        this.name = name;
        this.portraitUri = portraitUri;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getName() {
        return name;
    }

    public Uri getPortraitUri() {
        return portraitUri;
    }
}
