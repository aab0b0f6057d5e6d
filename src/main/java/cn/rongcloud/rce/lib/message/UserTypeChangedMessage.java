/*
 * Decodes the "company_name" field of a UTF-8 JSON payload tagged "RCE:UserTypeChanged" and
 * carries that single string through a Parcel or through its getter and setter. encode returns an
 * empty array.
 */
package cn.rongcloud.rce.lib.message;

import android.os.Parcel;

import cn.rongcloud.rce.lib.log.RceLog;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(flag = MessageTag.NONE, value = "RCE:UserTypeChanged")
public class UserTypeChangedMessage extends MessageContent {
    private String companyName;

    public UserTypeChangedMessage(Parcel in) {
        companyName = in.readString();
    }

    /**
     * Leaves companyName null until the setter is called.
     */
    public UserTypeChangedMessage() {
    }

    public UserTypeChangedMessage(byte[] data) {
        String jsonStr = new String(data, StandardCharsets.UTF_8);
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // A missing key yields an empty string rather than null.
            companyName = jsonObject.optString("company_name");
        } catch (JSONException e) {
            // Malformed JSON is only logged; companyName stays null.
            RceLog.e("UserTypeChangedMessage", "JSONException " + e.getMessage());
        }
    }

    @Override
    public byte[] encode() {
        return new byte[0];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
         // The only field written; the Parcel constructor reads it back as a single string.
         parcel.writeString(companyName);
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public static final Creator<UserTypeChangedMessage> CREATOR = new Creator<UserTypeChangedMessage>() {
        public UserTypeChangedMessage createFromParcel(Parcel parcel) {
            return new UserTypeChangedMessage(parcel);
        }

        public UserTypeChangedMessage[] newArray(int i) {
            return new UserTypeChangedMessage[i];
        }
    };
}
