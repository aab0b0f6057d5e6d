/*
 * Message content for an approval, holding a title, user id, text, apply type, start and end
 * times, a URL, a status and an extra string. encode() writes these fields, plus the sender and
 * mention info from the base class when present, as UTF-8 JSON. The byte[] constructor reads back
 * only the nine fields of this class. The Parcel constructor and writeToParcel use their own fixed
 * field order, which both sides must keep in step.
 */
package cn.rongcloud.rce.lib.message;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.RequiresApi;

import io.rong.common.RLog;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 审批消息
 */
@MessageTag(value = "RCE:ApprovalMsg", flag = 3)
public class ApprovalMessage extends MessageContent {
    private static final String TAG = "ApprovalMsg";

    private String title;
    private String userId;
    private String content;
    private int applyType;
    private long startTime;
    private long endTime;
    private String url;
    private int status;
    private String extra;

    public ApprovalMessage() {
    }

    /**
     * StandardCharsets needs API 19, which is why both encode and the byte[] constructor carry the
     * KITKAT annotation.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public byte[] encode() {
        // A JSONException is only logged, so the returned bytes then hold whatever fields were put
        // before the failure.
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("title", title);
            jsonObject.put("userId", userId);
            jsonObject.put("content", content);
            jsonObject.put("applyType", applyType);
            jsonObject.put("startTime", startTime);
            jsonObject.put("endTime", endTime);
            jsonObject.put("url", url);
            jsonObject.put("status", status);
            // extra is sent as an empty string when the field holds no value.
            jsonObject.put("extra", extra != null ? extra : "");

            // User and mention info come from the base class and are added only when they are set.
            if (getJSONUserInfo() != null) {
                jsonObject.putOpt("user", this.getJSONUserInfo());
            }

            if (getJsonMentionInfo() != null) {
                jsonObject.putOpt("mentionedInfo", this.getJsonMentionInfo());
            }
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException " + e.getMessage());
        }

        return jsonObject.toString().getBytes(StandardCharsets.UTF_8);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public ApprovalMessage(byte[] data) {
        // Each key is read only when present, so a missing key leaves its field at null or 0.
        String jsonStr = new String(data, StandardCharsets.UTF_8);

        try {
            // Malformed JSON is logged and leaves every field at its default, so the result is an
            // empty message rather than a thrown exception.
            JSONObject jsonObject = new JSONObject(jsonStr);

            if (jsonObject.has("title")) {
                this.title = jsonObject.optString("title");
            }

            if (jsonObject.has("userId")) {
                this.userId = jsonObject.optString("userId");
            }

            if (jsonObject.has("content")) {
                this.content = jsonObject.optString("content");
            }

            if (jsonObject.has("applyType")) {
                this.applyType = jsonObject.optInt("applyType");
            }

            if (jsonObject.has("startTime")) {
                this.startTime = jsonObject.optLong("startTime");
            }

            if (jsonObject.has("endTime")) {
                this.endTime = jsonObject.optLong("endTime");
            }

            if (jsonObject.has("url")) {
                this.url = jsonObject.optString("url");
            }

            if (jsonObject.has("status")) {
                this.status = jsonObject.optInt("status");
            }

            // Because encode writes an empty string for a null extra, a round trip through JSON
            // turns a null extra into an empty string here.
            if (jsonObject.has("extra")) {
                this.extra = jsonObject.optString("extra");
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
        // The write order here must match the read order in the Parcel constructor exactly; a new
        // field must go in at the same position in both.
        dest.writeString(title);
        dest.writeString(userId);
        dest.writeString(content);
        dest.writeInt(applyType);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeString(url);
        dest.writeInt(status);
        dest.writeString(extra);
    }

    public ApprovalMessage(Parcel in) {
        title = in.readString();
        userId = in.readString();
        content = in.readString();
        applyType = in.readInt();
        startTime = in.readLong();
        endTime = in.readLong();
        url = in.readString();
        status = in.readInt();
        extra = in.readString();
    }


    /**
     * Android uses this to rebuild instances from a Parcel, and it delegates to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<ApprovalMessage> CREATOR = new Parcelable.Creator<ApprovalMessage>() {

        @Override
        public ApprovalMessage createFromParcel(Parcel source) {
            return new ApprovalMessage(source);
        }

        @Override
        public ApprovalMessage[] newArray(int size) {
            return new ApprovalMessage[size];
        }
    };

    /**
     * 构造函数。
     *
     * @param content 消息内容。
     */
    public ApprovalMessage(String content) {
        // Only the content is set; every other field stays null or 0.
        setContent(content);
    }

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }


    public String getTitle() {
        return title;
    }

    public String getUserId() {
        return userId;
    }

    public int getApplyType() {
        return applyType;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getStatus() {
        return status;
    }


    public String getExtra() {
        return extra;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public List<String> getSearchableWord() {
        List<String> searchableWord = new ArrayList<>();
        // Only the content text is offered for search, and it is null if no content was set or
        // decoded.
        searchableWord.add(content);
        return searchableWord;
    }


}
