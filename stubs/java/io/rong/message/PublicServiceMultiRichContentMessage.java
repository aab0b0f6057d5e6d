// Stand-in for the IM SDK's multi-article public-service message, written from this app's calls.
package io.rong.message;

import android.os.Parcel;

import io.rong.common.ParcelUtils;
import io.rong.common.RLog;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "RC:PSMultiRichMsg", flag = MessageTag.ISPERSISTED | MessageTag.ISCOUNTED)
public class PublicServiceMultiRichContentMessage extends MessageContent {
    private static final String TAG = "PublicServiceMultiRichContentMessage";
    private final ArrayList<RichContentItem> items = new ArrayList<>();

    public PublicServiceMultiRichContentMessage(byte[] data) {
        try {
            JSONArray articles = new JSONObject(new String(data, StandardCharsets.UTF_8)).optJSONArray("articles");
            for (int i = 0; articles != null && i < articles.length(); i++) {
                RichContentItem item = RichContentItem.fromJson(articles.optJSONObject(i));
                if (item != null) {
                    items.add(item);
                }
            }
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException " + e.getMessage());
        }
    }

    protected PublicServiceMultiRichContentMessage(Parcel in) {
        this(ParcelUtils.readFromParcel(in).getBytes(StandardCharsets.UTF_8));
    }

    public ArrayList<RichContentItem> getMessages() {
        return items;
    }

    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            JSONArray articles = new JSONArray();
            for (RichContentItem item : items) {
                articles.put(item.toJson());
            }
            json.put("articles", articles);
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException " + e.getMessage());
        }
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, new String(encode(), StandardCharsets.UTF_8));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PublicServiceMultiRichContentMessage> CREATOR = new Creator<PublicServiceMultiRichContentMessage>() {
        @Override
        public PublicServiceMultiRichContentMessage createFromParcel(Parcel source) {
            return new PublicServiceMultiRichContentMessage(source);
        }

        @Override
        public PublicServiceMultiRichContentMessage[] newArray(int size) {
            return new PublicServiceMultiRichContentMessage[size];
        }
    };
}
