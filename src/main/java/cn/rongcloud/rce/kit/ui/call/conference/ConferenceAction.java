/*
 * Names the three ways ConferenceCallActivity can be opened and pairs each with the int that
 * travels in the intent; valueOf(int) turns that int back into the constant.
 */
package cn.rongcloud.rce.kit.ui.call.conference;

/**
 * Why ConferenceCallActivity is opened; carried as Const.CONFERENCE_ACTION.
 */
public enum ConferenceAction {
    /** 我发起会议 */
    ACTION_CONFERENCE_INITIATOR(0),
    /** 收到会议邀请 */
    ACTION_CONFERENCE_ACCEPTOR(1),
    /** 回到进行中的会议 */
    ACTION_CONFERENCE_RECEIVED_RESUME(2);

    private final int value;

    ConferenceAction(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Any unknown int, for example 5, falls back to ACTION_CONFERENCE_INITIATOR instead of
     * failing.
     */
    public static ConferenceAction valueOf(int value) {
        for (ConferenceAction action : values()) {
            if (action.value == value) {
                return action;
            }
        }
        return ACTION_CONFERENCE_INITIATOR;
    }
}
