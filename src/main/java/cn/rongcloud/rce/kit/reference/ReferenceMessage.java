/*
 * Holds a quoted reply: the reply text plus the author, type, text, address and size of the quoted
 * message. It travels as JSON through the byte[] constructor and encode, and inside the app
 * through the Parcel constructor and writeToParcel. These read and write the same fields in the
 * same order, with the sender user info and mention info from MessageContent added at the end.
 * obtain builds the quoted part, and buildSendText copies it into a new message that carries the
 * reply text.
 */
package cn.rongcloud.rce.kit.reference;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import io.rong.common.ParcelUtils;
import io.rong.common.RLog;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MentionedInfo;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 引用回复消息：回复的文字，加上被引用消息的作者和可显示的内容（文字、图片地址、文件名、图文标题）
 */
@MessageTag(value = "RCE:ReferenceMsg", flag = 3)
public class ReferenceMessage extends MessageContent {
    /**
     * Log tag for the JSON errors reported by the byte[] constructor and encode.
     */
    private static final String TAG = "ReferenceMessage";

    /**
     * Values of referType; the class itself does not check them.
     */
    public static final String TYPE_TEXT = "text";
    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_FILE = "file";
    public static final String TYPE_RICH = "rich";

    /**
     * 回复的文字
     */
    private String content;
    /**
     * 被引用消息的发送者
     */
    private String userId;
    /**
     * 被引用消息的类型，见 TYPE_*
     */
    private String referType;
    /**
     * 被引用的文字、文件名或图文标题
     */
    private String referText;
    /**
     * 被引用的图片、文件或图文的地址
     */
    private String referUrl;
    /**
     * 被引用文件的大小
     */
    private long referSize;

    public ReferenceMessage() {
    }

    /**
     * The reply text stays null here; buildSendText is what sets it.
     */
    public static ReferenceMessage obtain(String userId, String referType, String referText, String referUrl, long referSize) {
        ReferenceMessage message = new ReferenceMessage();
        message.userId = userId;
        message.referType = referType;
        message.referText = referText;
        message.referUrl = referUrl;
        message.referSize = referSize;
        return message;
    }

    /**
     * 以本引用为模板生成一条待发送的回复消息
     */
    public ReferenceMessage buildSendText(String text) {
        // Makes a fresh message, so the template keeps its null content and can be reused for
        // other replies.
        ReferenceMessage message = obtain(userId, referType, referText, referUrl, referSize);
        message.content = text;
        return message;
    }

    public ReferenceMessage(byte[] data) {
        try {
            JSONObject jsonObject = new JSONObject(new String(data, StandardCharsets.UTF_8));
            // org.json's optString returns "" for a missing key and optLong returns 0. Fields
            // absent from the JSON, or dropped as null by encode, come back as "" rather than
            // null.
            content = jsonObject.optString("content");
            userId = jsonObject.optString("userId");
            referType = jsonObject.optString("referType");
            referText = jsonObject.optString("referText");
            referUrl = jsonObject.optString("referUrl");
            referSize = jsonObject.optLong("referSize");
            if (jsonObject.has("user")) {
                setUserInfo(parseJsonToUserInfo(jsonObject.getJSONObject("user")));
            }
            if (jsonObject.has("mentionedInfo")) {
                setMentionedInfo(parseJsonToMentionInfo(jsonObject.getJSONObject("mentionedInfo")));
            }
        } catch (JSONException e) {
            // A parse error is only logged, so fields read before the failing step keep their
            // values and the rest stay null or 0.
            RLog.e(TAG, "JSONException " + e.getMessage());
        }
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            // org.json removes the key when put gets a null value, so unset fields are left out of
            // the JSON.
            jsonObject.put("content", content);
            jsonObject.put("userId", userId);
            jsonObject.put("referType", referType);
            jsonObject.put("referText", referText);
            jsonObject.put("referUrl", referUrl);
            jsonObject.put("referSize", referSize);
            if (getJSONUserInfo() != null) {
                jsonObject.putOpt("user", getJSONUserInfo());
            }
            if (getJsonMentionInfo() != null) {
                jsonObject.putOpt("mentionedInfo", getJsonMentionInfo());
            }
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException " + e.getMessage());
        }
        return jsonObject.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Must read in exactly the order writeToParcel writes: five strings, the size, then user info
     * and mention info.
     */
    protected ReferenceMessage(Parcel in) {
        content = in.readString();
        userId = in.readString();
        referType = in.readString();
        referText = in.readString();
        referUrl = in.readString();
        referSize = in.readLong();
        setUserInfo(ParcelUtils.readFromParcel(in, UserInfo.class));
        setMentionedInfo(ParcelUtils.readFromParcel(in, MentionedInfo.class));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(content);
        dest.writeString(userId);
        dest.writeString(referType);
        dest.writeString(referText);
        dest.writeString(referUrl);
        dest.writeLong(referSize);
        ParcelUtils.writeToParcel(dest, getUserInfo());
        ParcelUtils.writeToParcel(dest, getMentionedInfo());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used by Parcel to rebuild the message through the Parcel constructor.
     */
    public static final Parcelable.Creator<ReferenceMessage> CREATOR = new Parcelable.Creator<ReferenceMessage>() {
        @Override
        public ReferenceMessage createFromParcel(Parcel source) {
            return new ReferenceMessage(source);
        }

        @Override
        public ReferenceMessage[] newArray(int size) {
            return new ReferenceMessage[size];
        }
    };

    @Override
    public List<String> getSearchableWord() {
        // Only the reply text is offered for search; the quoted text is not indexed.
        List<String> words = new ArrayList<>();
        if (!TextUtils.isEmpty(content)) {
            words.add(content);
        }
        return words;
    }

    /**
     * 回复的文字（复制、搜索和会话列表摘要都用它）
     */
    public String getEditSendText() {
        return content;
    }

    public String getUserId() {
        return userId;
    }

    public String getReferType() {
        return referType;
    }

    public String getReferText() {
        return referText;
    }

    public String getReferUrl() {
        return referUrl;
    }

    public long getReferSize() {
        return referSize;
    }
}
