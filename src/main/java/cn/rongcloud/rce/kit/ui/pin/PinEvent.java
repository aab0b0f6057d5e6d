package cn.rongcloud.rce.kit.ui.pin;

import cn.rongcloud.rce.lib.model.PinMessageInfo;

import java.util.List;

/**
 * EventBus events of the pin screens.
 */
public class PinEvent {

    /**
     * The listed pins were all confirmed at once (the pin badge dragged away).
     */
    public static class PinConfirmAllEvent {
        private final List<String> pinIds;

        public PinConfirmAllEvent(List<String> pinIds) {
            this.pinIds = pinIds;
        }

        public List<String> getPinIds() {
            return pinIds;
        }
    }

    /**
     * The current user's name, alias or portrait changed, so pin pages show stale data.
     */
    public static class PinUserInfoChangeEvent {
        public PinUserInfoChangeEvent() {
        }
    }

    /**
     * A pin was sent.
     */
    public static class PinSentEvent {
        private final PinMessageInfo pinMessageInfo;

        public PinSentEvent(PinMessageInfo pinMessageInfo) {
            this.pinMessageInfo = pinMessageInfo;
        }

        public PinMessageInfo getPinMessageInfo() {
            return pinMessageInfo;
        }
    }

    /**
     * Copying a picked attachment into the attachment folder: PinConstant.ATTACH_COPYING while
     * it runs, ATTACH_COPIED when done.
     */
    public static class PinFileCopyEvent {
        private final int state;

        public PinFileCopyEvent(int state) {
            this.state = state;
        }

        public int getState() {
            return state;
        }
    }

    /**
     * Download of a pin attachment: state PinConstant.ATTACH_DOWNLOADING with a progress in
     * percent, then ATTACH_DOWNLOADED.
     */
    public static class PinAttachEvent {
        private final String uid;
        private final int state;
        private final int progress;
        private final int callBackType;

        public PinAttachEvent(String uid, int state, int progress, int callBackType) {
            this.uid = uid;
            this.state = state;
            this.progress = progress;
            this.callBackType = callBackType;
        }

        public String getUid() {
            return uid;
        }

        public int getState() {
            return state;
        }

        public int getProgress() {
            return progress;
        }

        public int getCallBackType() {
            return callBackType;
        }
    }
}
