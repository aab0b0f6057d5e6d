/*
 * Base class for group notification messages sent as IM MessageContent. The same fields travel in
 * two forms: as UTF-8 JSON through encode and the byte[] constructor, and as a Parcel through
 * writeToParcel and the Parcel constructor. Subclasses extend toJson with their own keys and
 * interpret the integer action. Decoding never throws: null data leaves the defaults, and
 * malformed JSON is logged and also leaves the defaults (null strings, zero ints, empty lists).
 */
package cn.rongcloud.rce.lib.message;

import android.os.Parcel;

import cn.rongcloud.rce.lib.model.GroupInfo;

import io.rong.common.RLog;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群通知类消息的公共部分：操作者、群、群类型、被操作的成员与动作代码。JSON 键为
 * operatorUserId、operatorName、targetGroupId、targetGroupName、groupType、targetUserIds、
 * targetUserNames、action、extra。
 */
public abstract class BaseGroupNotifyMessage extends MessageContent {
    private static final String TAG = "BaseGroupNotifyMessage";

    private String operatorId;
    private String operatorName;
    private String groupId;
    private String groupName;
    private int groupType;
    private List<String> targetUserIds = new ArrayList<>();
    private List<String> targetUserNames = new ArrayList<>();
    private int action;
    private String extra;

    protected BaseGroupNotifyMessage() {
    }

    protected BaseGroupNotifyMessage(byte[] data) {
        if (data == null) {
            return;
        }
        try {
            // Only this constructor call can throw JSONException here, because the opt methods
            // below fall back to defaults instead of throwing.
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            // The explicit null fallback keeps a missing key as null instead of "", which matches
            // toJson leaving null fields out.
            operatorId = json.optString("operatorUserId", null);
            operatorName = json.optString("operatorName", null);
            groupId = json.optString("targetGroupId", null);
            groupName = json.optString("targetGroupName", null);
            // optInt gives 0 when the key is missing or not a number, so both groupType and action
            // default to 0.
            groupType = json.optInt("groupType");
            action = json.optInt("action");
            // toList never returns null, so after decoding JSON both lists are non-null.
            // Non-string entries become their string form, for example [1,2] becomes ["1","2"].
            targetUserIds = toList(json.optJSONArray("targetUserIds"));
            targetUserNames = toList(json.optJSONArray("targetUserNames"));
            // The has() check keeps extra as null when the key is absent, because optString
            // without a fallback would return "".
            if (json.has("extra")) {
                extra = json.optString("extra");
            }
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException " + e.getMessage());
        }
    }

    /**
     * The read order must mirror writeToParcel exactly: four strings, groupType, action, the two
     * lists, then extra.
     */
    protected BaseGroupNotifyMessage(Parcel in) {
        operatorId = in.readString();
        operatorName = in.readString();
        groupId = in.readString();
        groupName = in.readString();
        groupType = in.readInt();
        action = in.readInt();
        targetUserIds = in.createStringArrayList();
        targetUserNames = in.createStringArrayList();
        extra = in.readString();
    }

    /**
     * Converts a JSON array to a string list; a null array gives an empty list.
     */
    private static List<String> toList(JSONArray array) {
        List<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        }
        return list;
    }

    /**
     * 公共字段的 JSON，子类在其上添加自己的字段。
     */
    protected JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // putOpt leaves out null values, so a null field is not written and decodes back to null
        // through the optString fallback.
        json.putOpt("operatorUserId", operatorId);
        json.putOpt("operatorName", operatorName);
        json.putOpt("targetGroupId", groupId);
        json.putOpt("targetGroupName", groupName);
        json.put("groupType", groupType);
        json.put("action", action);
        // The lists are always written, even when empty, and a null list is written as [].
        json.put("targetUserIds", new JSONArray(targetUserIds == null ? new ArrayList<String>() : targetUserIds));
        json.put("targetUserNames", new JSONArray(targetUserNames == null ? new ArrayList<String>() : targetUserNames));
        // This reads through getExtra() rather than the field, so a subclass that overrides
        // getExtra changes what is encoded.
        json.putOpt("extra", getExtra());
        return json;
    }

    @Override
    public byte[] encode() {
        try {
            // Returns null instead of throwing when the JSON cannot be built.
            return toJson().toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException " + e.getMessage());
            return null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must stay in step with the Parcel constructor, or every field after the
        // first mismatch is read wrongly.
        dest.writeString(operatorId);
        dest.writeString(operatorName);
        dest.writeString(groupId);
        dest.writeString(groupName);
        dest.writeInt(groupType);
        dest.writeInt(action);
        dest.writeStringList(targetUserIds);
        dest.writeStringList(targetUserNames);
        dest.writeString(extra);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    /**
     * The stored integer is converted by GroupInfo.GroupType.valueOf on each call; what an unknown
     * code gives depends on that method.
     */
    public GroupInfo.GroupType getGroupType() {
        return GroupInfo.GroupType.valueOf(groupType);
    }

    /**
     * Returns the stored list itself, so changes made by the caller show up in later encode and
     * writeToParcel output.
     */
    public List<String> getTargetUserIds() {
        return targetUserIds;
    }

    public List<String> getTargetUserNames() {
        return targetUserNames;
    }

    /**
     * 动作代码，子类把它解释为各自的动作枚举。
     */
    protected int getAction() {
        return action;
    }

    public String getExtra() {
        return extra;
    }

    /**
     * Extra is written by both encode and writeToParcel, so set it before the message is encoded
     * or parcelled.
     */
    public void setExtra(String extra) {
        this.extra = extra;
    }
}
