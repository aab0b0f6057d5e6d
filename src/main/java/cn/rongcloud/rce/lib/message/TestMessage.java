/*
 * Persisted, counted message holding one text field. The text is read from UTF-8 JSON or a Parcel,
 * written back by encode and writeToParcel, and offered whole to message search.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 测试用的文本消息 {"content":...}，以普通气泡显示。
 */
@MessageTag(value = "RCE:TestMsg", flag = MessageTag.ISPERSISTED | MessageTag.ISCOUNTED)
public class TestMessage extends MessageContent {
    private static final String TAG = "TestMessage";

    /**
     * Null when the JSON has no "content" key or cannot be parsed.
     */
    private String content;

    public TestMessage(byte[] data) {
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            // The null fallback keeps a missing key as null, which later makes encode omit it and
            // search return no words.
            content = json.optString("content", null);
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException " + e.getMessage());
        }
    }

    protected TestMessage(Parcel in) {
        content = in.readString();
    }

    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            // putOpt leaves "content" out when it is null, so encode gives "{}".
            json.putOpt("content", content);
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException " + e.getMessage());
        }
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    public String getContent() {
        return content;
    }

    /**
     * The whole content is one searchable word; for example, "hello world" yields a single entry,
     * not two. A null content gives an empty list, not null.
     */
    @Override
    public List<String> getSearchableWord() {
        List<String> words = new ArrayList<>();
        if (content != null) {
            words.add(content);
        }
        return words;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Pairs with the Parcel constructor, which reads this single string back.
        dest.writeString(content);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<TestMessage> CREATOR = new Parcelable.Creator<TestMessage>() {
        @Override
        public TestMessage createFromParcel(Parcel source) {
            return new TestMessage(source);
        }

        @Override
        public TestMessage[] newArray(int size) {
            return new TestMessage[size];
        }
    };
}
