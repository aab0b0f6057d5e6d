/*
 * IM message content registered as "RC:MomentsMention" that carries a feed id and a sender string.
 * encode writes them as a UTF-8 JSON object under the keys "feed_id" and "from", and the byte[]
 * constructor reads the same keys back. Parcel transport uses writeToParcel and the Parcel
 * constructor, which must keep the same order: the long first, then the string. The no-argument
 * constructor lets a sender build an instance and fill it through the setters.
 */
package io.rongcloud.moment.lib.message;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @name MomentsMentionMessage
 */

@MessageTag(value = "RC:MomentsMention", flag = 3)//消息类型注解
public class MomentsMentionMessage extends MessageContent {

    private long feedId;

    private String from;

    public long getFeedId() {

        return feedId;
    }

    public void setFeedId(long feedId) {

        this.feedId = feedId;
    }

    public String getFrom() {

        return from;
    }

    public void setFrom(String from) {

        this.from = from;
    }

    public static final Parcelable.Creator<MomentsMentionMessage> CREATOR = new Parcelable.Creator<MomentsMentionMessage>() {

        @Override
        public MomentsMentionMessage createFromParcel(Parcel source) {

            return new MomentsMentionMessage(source);
        }

        @Override
        public MomentsMentionMessage[] newArray(int size) {

            return new MomentsMentionMessage[size];
        }
    };


    @Override
    public byte[] encode() {

        JSONObject mentionObj = new JSONObject();

        try {

            mentionObj.put("feed_id", feedId);
            // org.json drops the key when the value is null, so a message with no sender encodes
            // without "from" and decodes with from still null.
            mentionObj.put("from", from);
        } catch (final JSONException e) {

            e.printStackTrace();
        }

        // StandardCharsets exists only from KITKAT on, so on older API levels encode returns null
        // instead of bytes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            return mentionObj.toString().getBytes(StandardCharsets.UTF_8);
        else
            return null;
    }

    /**
     * Keys that are absent leave their fields at 0 and null; malformed JSON is logged, and the
     * fields keep whatever was set before the error. For example, {"feed_id":42} yields feedId 42
     * and from null.
     */
    public MomentsMentionMessage(byte[] data) {

        try {

            String jsonStr = new String(data, StandardCharsets.UTF_8);
            JSONObject jsonObject = new JSONObject(jsonStr);

            if (jsonObject.has("feed_id"))
                feedId = jsonObject.getLong("feed_id");

            if (jsonObject.has("from"))
                from = jsonObject.getString("from");


        } catch (JSONException e) {

            e.printStackTrace();
        }
    }


    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeLong(feedId);
        dest.writeString(from);
    }

    public MomentsMentionMessage() {

    }

    /**
     * Reads in exactly the order writeToParcel writes: feedId, then from.
     */
    protected MomentsMentionMessage(Parcel in) {

        feedId = in.readLong();
        from = in.readString();
    }
}
