/*
 * Status-flagged message that tells the client which kind of server-side data changed (favorites,
 * settings, company, departments, staff and so on), together with a uid and a version. The byte
 * constructor reads the "uid", "version" and "updateType" JSON keys, and the update type is mapped
 * to a CommandType through valueOf(int). In parcels, a null command is written as -1. encode
 * returns an empty array, so instances come from JSON, from a Parcel or from the empty
 * constructor.
 */
package cn.rongcloud.rce.lib.message;

import android.os.Parcel;

import cn.rongcloud.rce.lib.log.RceLog;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(flag = MessageTag.STATUS, value = "RCE:UpdateStatus")
public class UpdateStatusMessage extends MessageContent {

    private String id;
    private long version;

    private CommandType commandType;

    public UpdateStatusMessage(byte[] data) {
        String json = new String(data, StandardCharsets.UTF_8);
        try {
            JSONObject jsonObject = new JSONObject(json);
            // The JSON key "uid" fills the id field; a missing key gives an empty string, and a
            // missing version gives 0.
            id = jsonObject.optString("uid");
            version = jsonObject.optLong("version");
            // For example, updateType 5 yields Depart_Updated; a missing key gives 0, and 0 or any
            // code above 10 yields null.
            commandType = CommandType.valueOf(jsonObject.optInt("updateType"));
        } catch (JSONException e) {
            // Malformed JSON is only logged, leaving id and commandType null and version 0.
            RceLog.e("UpdateStatusMessage", "JSONException " + e.getMessage());
        }
    }


    public String getId() {
        return id;
    }

    public long getVersion() {
        return version;
    }

    public CommandType getCommandType() {
        return commandType;
    }

    @Override
    public byte[] encode() {
        return new byte[0];
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(id);
        parcel.writeLong(version);
        // -1 marks a null command; the Parcel constructor checks for it before the lookup.
        parcel.writeInt(commandType == null ? -1 : commandType.getValue());
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Leaves id and commandType null and version 0.
     */
    public UpdateStatusMessage() {
    }

    protected UpdateStatusMessage(Parcel in) {
        id = in.readString();
        version = in.readLong();
        int tmpCommandType = in.readInt();
        // Codes other than -1 still go through valueOf, so an unknown code also ends up null.
        commandType = tmpCommandType == -1 ? null : CommandType.valueOf(tmpCommandType);
    }

    public static final Creator<UpdateStatusMessage> CREATOR = new Creator<UpdateStatusMessage>() {
        @Override
        public UpdateStatusMessage createFromParcel(Parcel in) {
            return new UpdateStatusMessage(in);
        }

        @Override
        public UpdateStatusMessage[] newArray(int size) {
            return new UpdateStatusMessage[size];
        }
    };


    /**
     * Codes run from 1 to 10 in declaration order. The name field is a readable label returned by
     * getName, distinct from Enum.name(), which gives the constant identifier such as
     * "Depart_Updated".
     */
    public enum CommandType {
        //收藏群组更新
        Fav_Group_Updated("Fav group updated", 1),
        //收藏联系人更新
        Fav_Contact_Updated("Fav contact updated", 2),
        //会话设置更新
        Conversation_Setting_Updated("Conversation setting updated", 3),
        //租户信息更新
        Company_Updated("Company updated", 4),
        //组织信息更新
        Depart_Updated("Department updated", 5),
        //更新职务信息更新
        Duty_Updated("Duty updated", 6),
        //用户配置信息更新
        User_Setting_Updated("User setting updated", 7),
        //用户信息更新
        Staff_Updated("staff updated", 8),
        //用户密码更新
        Password_Updated("Password updated", 9),
        //组织成员更新
        Depart_Member_Updated("Depart member updated", 10);

        private String name;
        private int value;

        CommandType(String name, int value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        /**
         * Constants are singletons, so these setters change the label or code for every user in
         * the process, and this also affects what valueOf(int) matches.
         */
        public void setName(String name) {
            this.name = name;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }

        /**
         * Returns the first constant whose code equals value, or null when none does.
         */
        public static CommandType valueOf(int value) {
            for (CommandType type : CommandType.values()) {
                if (value == type.getValue()) {
                    return type;
                }
            }
            return null;
        }
    }
}
