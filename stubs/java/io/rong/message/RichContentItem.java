// Stand-in for the IM SDK's article entry of a public-service message, written from this app's
// calls.
package io.rong.message;

import org.json.JSONException;
import org.json.JSONObject;

public class RichContentItem {
    private String title;
    private String digest;
    private String imageUrl;
    private String url;

    public RichContentItem(String title, String digest, String imageUrl, String url) {
        this.title = title;
        this.digest = digest;
        this.imageUrl = imageUrl;
        this.url = url;
    }

    static RichContentItem fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        return new RichContentItem(json.optString("title", null), json.optString("digest", null),
                json.optString("imageUrl", null), json.optString("url", null));
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.putOpt("title", title);
        json.putOpt("digest", digest);
        json.putOpt("imageUrl", imageUrl);
        json.putOpt("url", url);
        return json;
    }

    public String getTitle() {
        return title;
    }

    public String getDigest() {
        return digest;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUrl() {
        return url;
    }
}
