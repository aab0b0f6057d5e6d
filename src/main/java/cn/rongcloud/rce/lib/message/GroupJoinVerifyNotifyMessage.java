/*
 * Group message flagged as persisted and counted, unlike the status-only group command. All of its
 * parsing, encoding and parceling is inherited from BaseGroupNotifyMessage; it adds only its tag
 * and a Parcelable creator.
 */
package cn.rongcloud.rce.lib.message;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.imlib.MessageTag;

/**
 * 入群审批通知：审批机器人发给群主，operator 为邀请人，targetUser* 为待加入的人。
 */
@MessageTag(value = "RCE:GrpJoinVerify", flag = MessageTag.ISPERSISTED | MessageTag.ISCOUNTED)
public class GroupJoinVerifyNotifyMessage extends BaseGroupNotifyMessage {

    public GroupJoinVerifyNotifyMessage(byte[] data) {
        super(data);
    }

    protected GroupJoinVerifyNotifyMessage(Parcel in) {
        super(in);
    }

    /**
     * Delegates to the Parcel constructor, so the field layout is whatever BaseGroupNotifyMessage
     * writes and reads.
     */
    public static final Parcelable.Creator<GroupJoinVerifyNotifyMessage> CREATOR = new Parcelable.Creator<GroupJoinVerifyNotifyMessage>() {
        @Override
        public GroupJoinVerifyNotifyMessage createFromParcel(Parcel source) {
            return new GroupJoinVerifyNotifyMessage(source);
        }

        @Override
        public GroupJoinVerifyNotifyMessage[] newArray(int size) {
            return new GroupJoinVerifyNotifyMessage[size];
        }
    };
}
