// Stand-in for the IM SDK's file message, written from this app's calls: the local file is
// uploaded on send and receivers get its URL (fileUrl) with name, size and type.
package io.rong.message;

import android.net.Uri;
import android.os.Parcel;

import io.rong.common.ParcelUtils;
import io.rong.common.RLog;
import io.rong.imlib.MessageTag;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "RC:FileMsg", flag = MessageTag.ISPERSISTED | MessageTag.ISCOUNTED)
public class FileMessage extends MediaMessageContent {
    private static final String TAG = "FileMessage";
    private long size;
    private String type;
    /** Download or upload progress in percent, kept for the screens that show it. */
    public int progress;

    public FileMessage() {
    }

    public FileMessage(byte[] data) {
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            setName(json.optString("name", null));
            size = json.optLong("size");
            type = json.optString("type", null);
            setMediaUrl(parseUri(json.optString("fileUrl", null)));
            setExtra(json.optString("extra", null));
            readCommonFields(json);
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException " + e.getMessage());
        }
    }

    protected FileMessage(Parcel in) {
        this(ParcelUtils.readFromParcel(in).getBytes(StandardCharsets.UTF_8));
        setLocalPath(parseUri(ParcelUtils.readFromParcel(in)));
        progress = in.readInt();
    }

    /**
     * A message for the file at the uri; null for a file:// uri whose file does not exist. Other
     * schemes take their name from the last path segment.
     */
    public static FileMessage obtain(Uri uri) {
        if (uri == null) {
            return null;
        }
        FileMessage message = new FileMessage();
        if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
            File file = new File(uri.getPath());
            if (!file.isFile()) {
                return null;
            }
            message.setName(file.getName());
            message.size = file.length();
        } else {
            message.setName(uri.getLastPathSegment());
        }
        String name = message.getName();
        if (name != null && name.lastIndexOf('.') >= 0) {
            message.type = name.substring(name.lastIndexOf('.') + 1);
        }
        message.setLocalPath(uri);
        return message;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public List<String> getSearchableWord() {
        return getName() == null ? null : Collections.singletonList(getName());
    }

    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("name", getName());
            json.put("size", size);
            json.putOpt("type", type);
            json.putOpt("fileUrl", uriString(getMediaUrl()));
            json.putOpt("extra", getExtra());
            putCommonFields(json);
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException " + e.getMessage());
        }
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, new String(encode(), StandardCharsets.UTF_8));
        ParcelUtils.writeToParcel(dest, uriString(getLocalPath()));
        dest.writeInt(progress);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FileMessage> CREATOR = new Creator<FileMessage>() {
        @Override
        public FileMessage createFromParcel(Parcel source) {
            return new FileMessage(source);
        }

        @Override
        public FileMessage[] newArray(int size) {
            return new FileMessage[size];
        }
    };
}
