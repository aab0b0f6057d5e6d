/*
 * Holds the enums shared by sessions, events and listener callbacks, each pairing a constant with
 * an int code. Every enum has a static setValue that searches values() for the code and returns
 * null when nothing matches, which RongRemoteControlSession relies on when it reads codes back
 * from a Parcel.
 */
package io.rong.wrapper;

/**
 * <pre>
 *     desc   : 远程控制通用类
 * </pre>
 */
public class RongRemoteControlCommon {

    /**
     * Codes run from 100 to 107, from 200 to 206 for the REMOTE_ counterparts, and 300; getValue
     * gives the code and setValue maps it back.
     */
    public enum DisconnectedReason {
        CANCEL(100),
        REJECT(101),
        HANGUP(102),
        BUSY_LINE(103),
        NO_RESPONSE(104),
        ENGINE_UNSUPPORTED(105),
        NETWORK_ERROR(106),
        OTHER_DEVICE_HAD_ACCEPTED(107),

        REMOTE_CANCEL(200),
        REMOTE_REJECT(201),
        REMOTE_HANGUP(202),
        REMOTE_BUSY_LINE(203),
        REMOTE_NO_RESPONSE(204),
        REMOTE_ENGINE_UNSUPPORTED(205),
        REMOTE_NETWORK_ERROR(206),

        DESKTOP_CONNECT_FAILED(300);

        private int value;

        private DisconnectedReason(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search over all constants; an unknown code such as 108 returns null, so callers
         * must handle null.
         */
        public static DisconnectedReason setValue(int code) {
            for (DisconnectedReason reason : DisconnectedReason.values()) {
                if (reason.getValue() == code) {
                    return reason;
                }
            }
            return null;
        }
    }

    /**
     * The int code is what a session writes to a Parcel; getName returns the same text as the
     * constant name.
     */
    public enum ControlType {
        REQUEST_CONTROL(0, "REQUEST_CONTROL"),   //主动请求控制
        INVITE_CONTROL(1, "INVITE_CONTROL");   //邀请对方控制

        int value;
        String msg;

        ControlType(int value, String msg) {
            this.value = value;
            this.msg = msg;
        }

        public int getValue() {
            return this.value;
        }

        public String getName() {
            return this.msg;
        }

        public static ControlType setValue(int value) {
            ControlType[] controlTypes =
                    ControlType.values();
            for (ControlType controlType :
                    controlTypes) {
                if (value == controlType.getValue()) {
                    return controlType;
                }
            }
            return null;
        }
    }

    /**
     * No constant uses 0, so a session that writes 0 for a missing action reads back null.
     */
    public enum ControlAction {
        ACTION_OUTGOING_CONTROL(1, "ACTION_OUTGOING_CONTROL"),   //正在主动控制对方
        ACTION_INCOMING_CONTROL(2, "ACTION_INCOMING_CONTROL");   //正在被动控制

        int value;
        String msg;

        ControlAction(int value, String msg) {
            this.value = value;
            this.msg = msg;
        }

        public int getValue() {
            return this.value;
        }
        public String getName() {
            return this.msg;
        }

        public static ControlAction setValue(int value) {
            ControlAction[] controlActions =
                    ControlAction.values();
            for (ControlAction controlAction :
                    controlActions) {
                if (value == controlAction.getValue()) {
                    return controlAction;
                }
            }
            return null;
        }
    }

    /**
     * Codes start at 0, so WINDOWS is what setValue returns for 0.
     */
    public enum Platform {
        WINDOWS(0, "WINDOWS"),  //windows 平台
        MAC(1, "MAC"),   //mac 平台
        LINUX(2, "LINUX");  //linux 平台


        int value;
        String msg;

        Platform(int value, String msg) {
            this.value = value;
            this.msg = msg;
        }

        public int getValue() {
            return this.value;
        }

        public String getName() {
            return this.msg;
        }

        public static Platform setValue(int value) {
            Platform[] platforms =
                    Platform.values();
            for (Platform platform :
                    platforms) {
                if (value == platform.getValue()) {
                    return platform;
                }
            }
            return null;
        }
    }

    /**
     * SIGNAL_ERROR is the only code; setValue returns null for any other number.
     */
    public enum ErrorCode {
        SIGNAL_ERROR(1);

        private int value;

        ErrorCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        public static ErrorCode setValue(int value) {
            ErrorCode[] errorCodes =
                    ErrorCode.values();
            for (ErrorCode errorCode :
                    errorCodes) {
                if (value == errorCode.getValue()) {
                    return errorCode;
                }
            }
            return null;
        }
    }
}
