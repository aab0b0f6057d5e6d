/*
 * Persisted group notice whose parsing, encoding and parceling are inherited from
 * BaseGroupNotifyMessage. getActionType maps the base class's action onto ActionType, with unknown
 * numbers becoming ACTION_UNSUPPORT. The class also opts out of message search.
 */
package cn.rongcloud.rce.lib.message;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.imlib.MessageTag;

import java.util.List;

/**
 * 群通知：建群、解散、改名、公告、更换群主、禁言等，由服务器发出。
 */
@MessageTag(value = "RCE:GrpNtfy", flag = MessageTag.ISPERSISTED)
public class GroupNotifyMessage extends BaseGroupNotifyMessage {

    /**
     * 群通知的动作，值即消息里的 action。
     */
    public enum ActionType {
        ACTION_UNSUPPORT(0),
        ACTION_CREATE(1),
        ACTION_DISMISS(2),
        ACTION_RENAME(3),
        ACTION_NOTICE(4),
        ACTION_NOTICE_DELETE(5),
        ACTION_UPDATE_GROUP_MANAGER(6),
        ACTION_MUTE_OPEN(7),
        ACTION_MUTE_CLOSE(8),
        ACTION_MUTE_ADD(9),
        ACTION_MUTE_REMOVE(10),
        ACTION_UPDATE_PORTRAIT(11);

        /**
         * The number carried in the message for this action; the lookup below matches on it.
         */
        private final int value;

        ActionType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Overloads the built-in valueOf(String) with a linear scan over the twelve constants. For
         * example, 9 returns ACTION_MUTE_ADD, while 12 or -1 fall back to ACTION_UNSUPPORT rather
         * than throwing.
         */
        public static ActionType valueOf(int value) {
            for (ActionType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return ACTION_UNSUPPORT;
        }
    }

    public GroupNotifyMessage(byte[] data) {
        super(data);
    }

    protected GroupNotifyMessage(Parcel in) {
        super(in);
    }

    /**
     * Recomputed on every call from the base class's action.
     */
    public ActionType getActionType() {
        return ActionType.valueOf(getAction());
    }

    /**
     * Returns null instead of a list, so these notices contribute no words to message search.
     */
    @Override
    public List<String> getSearchableWord() {
        return null;
    }

    public static final Parcelable.Creator<GroupNotifyMessage> CREATOR = new Parcelable.Creator<GroupNotifyMessage>() {
        @Override
        public GroupNotifyMessage createFromParcel(Parcel source) {
            return new GroupNotifyMessage(source);
        }

        @Override
        public GroupNotifyMessage[] newArray(int size) {
            return new GroupNotifyMessage[size];
        }
    };
}
