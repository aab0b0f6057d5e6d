/*
 * Message content holding comment text, a pin uid, a publisher uid and a timestamp, under the
 * MessageTag.NONE flag. An instance is built from JSON bytes, from a Parcel, or from text alone.
 * The JSON constructor sets a field only when its key is present. The Parcel constructor reads
 * through the setters in the same order writeToParcel uses: publisher uid, pin uid, content,
 * timestamp.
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

@MessageTag(value = "RCE:PinComment", flag = MessageTag.NONE)
public class PinCommentMessage extends MessageContent {
    private static final String TAG = "PinCommentMessage";

    private String content;
    private String pinUid;
    private String publisherUid;
    private long timestamp;

    // 将 [/uXXXX] 形式的表情编码替换为对应的字符
    private String getEmotion(String message) {
        // The hex digits in each match become one code point through Character.toChars; for
        // example, [/u41] becomes A. The converted text is logged at debug level before it is
        // returned.
        Pattern pattern = Pattern.compile("\\[/u([0-9A-Fa-f]+)\\]");
        Matcher matcher = pattern.matcher(message);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(sb,
                    String.valueOf(Character.toChars(Integer.parseInt(matcher.group(1),
                            16))));
        }
        matcher.appendTail(sb);
        RLog.d(TAG, "getEmotion--" + sb.toString());
        return sb.toString();
    }

    public PinCommentMessage(byte[] data) {
        // The bytes are decoded as UTF-8; absent keys leave their fields at null or 0, and
        // malformed JSON is logged and leaves every field unset.
        String jsonStr = new String(data, StandardCharsets.UTF_8);

        try {
            JSONObject jsonObject = new JSONObject(jsonStr);

            if (jsonObject.has("publisherUid")) {
                setPublisherUid(jsonObject.optString("publisherUid"));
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
    public void writeToParcel(Parcel dest, int flags) {
        // The order here (publisher uid, pin uid, content, timestamp) must match the Parcel
        // constructor below.
        dest.writeString(getPublisherUid());
        dest.writeString(getPinUid());
        dest.writeString(getContent());
        dest.writeLong(getTimestamp());
    }

    public PinCommentMessage(Parcel in) {
        // Reads back in writeToParcel's order through the same setters the JSON constructor uses.
        setPublisherUid(in.readString());
        setPinUid(in.readString());
        setContent(in.readString());
        setTimestamp(in.readLong());
    }


    /**
     * Rebuilds instances from a Parcel through the public Parcel constructor.
     */
    public static final Parcelable.Creator<PinCommentMessage> CREATOR = new Parcelable.Creator<PinCommentMessage>() {

        @Override
        public PinCommentMessage createFromParcel(Parcel source) {
            return new PinCommentMessage(source);
        }

        @Override
        public PinCommentMessage[] newArray(int size) {
            return new PinCommentMessage[size];
        }
    };

    /**
     * 构造函数。
     *
     * @param content 消息内容。
     */
    public PinCommentMessage(String content) {
        // Only the content is set; both uids stay null and the timestamp stays 0.
        setContent(content);
    }

    public String getContent() {
        return content;
    }

    public String getPinUid() {
        return pinUid;
    }

    public void setPinUid(String pinUid) {
        this.pinUid = pinUid;
    }

    public String getPublisherUid() {
        return publisherUid;
    }

    public void setPublisherUid(String publisherUid) {
        this.publisherUid = publisherUid;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public List<String> getSearchableWord() {
        List<String> searchableWord = new ArrayList<>();
        // Only the comment text is offered for search, and it is null if no content was set or
        // decoded.
        searchableWord.add(content);
        return searchableWord;
    }

    @Override
    public byte[] encode() {
        return null;
    }
}
