/*
 * Status-flagged group message whose decoding, encoding and parceling all come from
 * BaseGroupNotifyMessage. This class adds only its own tag and a Parcelable creator.
 */
package cn.rongcloud.rce.lib.message;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.imlib.MessageTag;

/**
 * 群指令消息（状态类，不存储）：服务器告知群资料有变化，GroupTask 收到后刷新该群。
 */
@MessageTag(value = "RCE:GrpCmd", flag = MessageTag.STATUS)
public class GroupCommandMessage extends BaseGroupNotifyMessage {

    public GroupCommandMessage(byte[] data) {
        super(data);
    }

    protected GroupCommandMessage(Parcel in) {
        super(in);
    }

    /**
     * The creator rebuilds instances through the protected Parcel constructor, so what is read is
     * exactly what the base class wrote.
     */
    public static final Parcelable.Creator<GroupCommandMessage> CREATOR = new Parcelable.Creator<GroupCommandMessage>() {
        @Override
        public GroupCommandMessage createFromParcel(Parcel source) {
            return new GroupCommandMessage(source);
        }

        @Override
        public GroupCommandMessage[] newArray(int size) {
            return new GroupCommandMessage[size];
        }
    };
}
