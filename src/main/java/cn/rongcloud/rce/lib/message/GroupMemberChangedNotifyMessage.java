/*
 * Persisted group message whose payload handling is entirely inherited from
 * BaseGroupNotifyMessage. getActionType turns the base class's action into a GroupActionType
 * through the int lookup below. Unknown action numbers map to ACTION_UNSUPPORT rather than
 * failing.
 */
package cn.rongcloud.rce.lib.message;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.imlib.MessageTag;

/**
 * 群成员变化通知：邀请、加入、移出、退出，由服务器发出。
 */
@MessageTag(value = "RCE:GrpMemChanged", flag = MessageTag.ISPERSISTED)
public class GroupMemberChangedNotifyMessage extends BaseGroupNotifyMessage {

    /**
     * 成员变化的动作，值即消息里的 action。
     */
    public enum GroupActionType {
        ACTION_UNSUPPORT(0),
        ACTION_INVITE(1),
        ACTION_JOIN(2),
        ACTION_KICK(3),
        ACTION_QUIT(4);

        /**
         * The number carried in the message for this action; getActionType matches on it.
         */
        private final int value;

        GroupActionType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * This overloads the enum's built-in valueOf(String) with a linear scan over the five
         * constants. Any number not listed, for example 7, returns ACTION_UNSUPPORT instead of
         * throwing.
         */
        public static GroupActionType valueOf(int value) {
            for (GroupActionType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return ACTION_UNSUPPORT;
        }
    }

    public GroupMemberChangedNotifyMessage(byte[] data) {
        super(data);
    }

    protected GroupMemberChangedNotifyMessage(Parcel in) {
        super(in);
    }

    /**
     * Recomputed on every call from the base class's action, so nothing is cached here.
     */
    public GroupActionType getActionType() {
        return GroupActionType.valueOf(getAction());
    }

    public static final Parcelable.Creator<GroupMemberChangedNotifyMessage> CREATOR = new Parcelable.Creator<GroupMemberChangedNotifyMessage>() {
        @Override
        public GroupMemberChangedNotifyMessage createFromParcel(Parcel source) {
            return new GroupMemberChangedNotifyMessage(source);
        }

        @Override
        public GroupMemberChangedNotifyMessage[] newArray(int size) {
            return new GroupMemberChangedNotifyMessage[size];
        }
    };
}
