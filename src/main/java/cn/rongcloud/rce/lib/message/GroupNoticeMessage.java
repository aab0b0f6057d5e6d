/*
 * Group notice message built on BaseGroupNotifyMessage, holding the notice text, an action type
 * and an extra string. Both decoding constructors call the base constructor first and then fill
 * this class's fields. In the same way, writeToParcel lets the base class write first and then
 * appends action, content, extra, user and mention info, and the Parcel constructor reads them
 * back in that order. On encode, [/u...] hex codes in the content are turned into the characters
 * they name.
 */
package cn.rongcloud.rce.lib.message;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import io.rong.common.ParcelUtils;
import io.rong.common.RLog;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MentionedInfo;
import io.rong.imlib.model.UserInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群公告消息
 */
@MessageTag(value = "RCE:GrpNoticeNtfy", flag = 3)
public class GroupNoticeMessage extends BaseGroupNotifyMessage {
    private static final String TAG = "GroupNoticeMessage";
    protected String extra;
    private GroupNoticeActionType actionType;
    private String content;


    public GroupNoticeMessage(byte[] data) {
        // super(data) handles the same bytes before this constructor parses its own fields from
        // them.
        super(data);
        String jsonString = new String(data);
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            this.content = jsonObject.optString("content");
            // optInt gives 0 for a missing action, which getActionType maps to ACTION_UNSUPPORT;
            // an unmatched number such as 5 also maps there.
            this.actionType = GroupNoticeActionType.getActionType(jsonObject.optInt("action"));

            if (jsonObject.has("extra")) {
                setExtra(jsonObject.optString("extra"));
            }

            if (jsonObject.has("user")) {
                // getJSONObject throws if user is present but is not an object, which ends parsing
                // in the catch below and leaves mention info unset.
                JSONObject userObject = jsonObject.getJSONObject("user");
                this.setUserInfo(parseJsonToUserInfo(userObject));
            }

            if (jsonObject.has("mentionedInfo")) {
                JSONObject mentionedObject = jsonObject.getJSONObject("mentionedInfo");
                setMentionedInfo(parseJsonToMentionInfo(mentionedObject));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();

        try {
            // Content, action, extra, user and mention info are written; a null action is left
            // out, so a decoded copy gets ACTION_UNSUPPORT.
            jsonObject.put("content", getEmotion(getContent()));
            if (actionType != null) {
                jsonObject.put("action", actionType.value);
            }
            // An empty or null extra is left out entirely, so a decoded copy has a null extra.
            if (!TextUtils.isEmpty(getExtra())) {
                jsonObject.put("extra", getExtra());
            }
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

    // 将 [/uXXXX] 形式的表情编码替换为对应的字符
    private String getEmotion(String message) {
        // Each [/u...] group is read as hexadecimal and replaced with that code point; for
        // example, [/u41] becomes A. parseInt throws NumberFormatException for values beyond int
        // range, and toChars throws IllegalArgumentException for invalid code points, and neither
        // of these is a JSONException.
        Pattern pattern = Pattern.compile("\\[/u([0-9A-Fa-f]+)\\]");
        Matcher matcher = pattern.matcher(message);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            // quoteReplacement stops a produced $ or backslash from being read as a group
            // reference.
            matcher.appendReplacement(sb,
                    Matcher.quoteReplacement(String.valueOf(Character.toChars(Integer.parseInt(matcher.group(1),
                            16)))));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }


    @Override
    public String getExtra() {
        return extra;
    }

    @Override
    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getContent() {
        return content;
    }

    public GroupNoticeActionType getActionType() {
        return actionType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // A null action is written as ACTION_UNSUPPORT's value, so the reader always finds an int
        // in this slot.
        if (actionType == null) {
            dest.writeInt(GroupNoticeActionType.ACTION_UNSUPPORT.value);
        } else {
            dest.writeInt(actionType.value);
        }
        dest.writeString(content);
        // ParcelUtils writes the fields that may be null; the Parcel constructor reads them back
        // in this same order.
        ParcelUtils.writeToParcel(dest, getExtra());
        ParcelUtils.writeToParcel(dest, getUserInfo());
        ParcelUtils.writeToParcel(dest, getMentionedInfo());
    }

    protected GroupNoticeMessage(Parcel in) {
        super(in);
        // The base class fields have already been read by super(in), so this class's fields come
        // next, in writeToParcel's order.
        actionType = GroupNoticeActionType.getActionType(in.readInt());
        content = in.readString();
        this.setExtra(ParcelUtils.readFromParcel(in));
        this.setUserInfo(ParcelUtils.readFromParcel(in, UserInfo.class));
        this.setMentionedInfo(ParcelUtils.readFromParcel(in, MentionedInfo.class));
    }

    public static final Parcelable.Creator<GroupNoticeMessage> CREATOR = new Parcelable.Creator<GroupNoticeMessage>() {
        @Override
        public GroupNoticeMessage createFromParcel(Parcel source) {
            return new GroupNoticeMessage(source);
        }

        @Override
        public GroupNoticeMessage[] newArray(int size) {
            return new GroupNoticeMessage[size];
        }
    };

    @Override
    public List<String> getSearchableWord() {
        List<String> searchableWord = new ArrayList<>();
        searchableWord.add(content);
        return searchableWord;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public enum GroupNoticeActionType {
        ACTION_UNSUPPORT(0, "UnSupport"),
        ACTION_PUBLISH(1, "Publish");

        /**
         * value is the number written to JSON and Parcels, and it is the number getActionType
         * matches on.
         */
        private int value;
        private String msg;

        GroupNoticeActionType(int value, String msg) {
            this.value = value;
            this.msg = msg;
        }

        /**
         * Scans the constants in order; any number with no match gives ACTION_UNSUPPORT, so this
         * method never returns null.
         */
        public static GroupNoticeActionType getActionType(int type) {
            for (GroupNoticeActionType actionType : GroupNoticeActionType.values()) {
                if (actionType.value == type) {
                    return actionType;
                }
            }

            return GroupNoticeActionType.ACTION_UNSUPPORT;
        }
    }
}
