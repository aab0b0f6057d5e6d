/*
 * Holds a pinned message's text along with its creator uid, pin uid and timestamp. Received
 * content is decoded from JSON by the byte constructor, and a local instance can be built from
 * text alone. The four fields travel through parcels in a fixed order. The text is also offered to
 * the SDK's message search.
 */
package cn.rongcloud.rce.lib.message;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.RLog;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "RCE:Pin", flag = MessageTag.NONE)
public class PinMessage extends MessageContent{

    private static final String TAG = "PinMessage";

    //Pin 消息内容
    private String content;

    //创建人 uid
    private String creatorUid;

    //pinUid
    private String pinUid;

    private long timestamp;

    /**
     * Each key is copied only if present. {"content":"hi","pinUid":"p1"} gives content "hi" and
     * pinUid "p1", with creatorUid null and timestamp 0. A parse failure is logged and leaves
     * every field at its default.
     */
    public PinMessage(byte[] bytes) {
        String jsonStr = new String(bytes, StandardCharsets.UTF_8);
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            if (jsonObject.has("creatorUid")) {
                setCreatorUid(jsonObject.optString("creatorUid"));
            }
            if (jsonObject.has("pinUid")) {
                setPinUid(jsonObject.optString("pinUid"));
            }
            if (jsonObject.has("content")) {
                setContent(jsonObject.optString("content"));
            }
            if (jsonObject.has("timestamp")) {
                setTimestamp(jsonObject.optLong("timestamp"));
            }
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException " + e.getMessage());
        }
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public byte[] encode() {
        return null;
    }

    /**
     * Writes creatorUid, pinUid, content, then timestamp, and the Parcel constructor reads in this
     * same order. Since the first three are all strings, a mismatch would silently shuffle them
     * rather than fail.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getCreatorUid());
        dest.writeString(getPinUid());
        dest.writeString(getContent());
        dest.writeLong(getTimestamp());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public PinMessage(Parcel in){
        setCreatorUid(in.readString());
        setPinUid(in.readString());
        setContent(in.readString());
        setTimestamp(in.readLong());
    }

    /**
     * Android rebuilds instances through this field, found by its exact name, using the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<PinMessage> CREATOR = new Parcelable.Creator<PinMessage>() {
        @Override
        public PinMessage createFromParcel(Parcel in) {
            return new PinMessage(in);
        }

        @Override
        public PinMessage[] newArray(int size) {
            return new PinMessage[size];
        }
    };

    /**
     * Sets only the text. creatorUid and pinUid stay null and timestamp stays 0 until their
     * setters are called.
     */
    public PinMessage(String content) {
        setContent(content);
    }

    public String getContent() {
        return content;
    }

    public String getCreatorUid() {
        return creatorUid;
    }

    public void setCreatorUid(String creatorUid) {
        this.creatorUid = creatorUid;
    }

    public String getPinUid() {
        return pinUid;
    }

    public void setPinUid(String pinUid) {
        this.pinUid = pinUid;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Returns a one-element list holding the whole text, so search matches against the full
     * content string. If content was never set, that single element is null.
     */
    @Override
    public List<String> getSearchableWord() {
        List<String> words = new ArrayList<>();
        words.add(content);
        return words;
    }

    // Replaces "[/uXXXX]" tokens with the corresponding Unicode characters
    private String getEmotion(String content) {
        StringBuffer pBuffer = new StringBuffer();
        Pattern pattern = Pattern.compile("\\[/u([0-9A-Fa-f]+)\\]");
        Matcher matcher = pattern.matcher(content);
        while (matcher.find()) {
            matcher.appendReplacement(pBuffer, String.valueOf(Character.toChars(Integer.parseInt(matcher.group(1), 16))));
        }
        matcher.appendTail(pBuffer);
        RLog.d(TAG, "getEmotion--" + pBuffer.toString());
        return pBuffer.toString();
    }
}
