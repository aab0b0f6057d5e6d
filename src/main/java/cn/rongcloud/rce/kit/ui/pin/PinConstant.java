/*
 * Shared constants for pin screens: intent extra keys, attachment state codes, paging size, photo
 * source codes and the receiver-count limit, which is read from feature config.
 */
package cn.rongcloud.rce.kit.ui.pin;

import cn.rongcloud.rce.lib.config.FeatureConfigManager;

public class PinConstant {
    public static final String PIN_UID = "pinUid";
    public static final int ATTACH_DOWNLOADING = 1;
    public static final int ATTACH_DOWNLOADED = 2;
    public static final int ATTACH_COPYING = 11;
    public static final int ATTACH_COPIED = 12;

    public static final int PIN_COUNT_ONE_PAGE = 10;
    /**
     * 60 seconds times 1000 milliseconds.
     */
    public static final long MILLS_PER_MINUTE = 60000;

    public static final String PIN_ATTACH = "pinAttach";
    public static final String PIN_ASSIT_INFO = "pinAssitInfo";
    public static final String PIN_ATTACH_INFO = "pinAttachInfo";
    public static final String PIN_TYPE = "pinType";

    public static final String PIN_IS_FROM_DETAIL = "pinIsFromDetail";
    public static final String PIN_CREATOR_NAME = "creatorName";

    /**
     * Fallback limit, used when the configured count is not positive.
     */
    public static final int PIN_MAX_SELECT_NUMBER = 2000;

    /**
     * A configured count of 500 gives 500; a count of 0 or less gives 2000.
     */
    public static int getMaxSelectCount() {
        int maxReceiverCount = FeatureConfigManager.getInstance().getPinMaxReceiverCount();
        return maxReceiverCount > 0 ? maxReceiverCount : PIN_MAX_SELECT_NUMBER;
    }

    public static final int IS_FROM_PICTURE_ALBUM = 1;
    public static final int IS_FROM_TAKING_PHOTO = 2;
    public static final int IS_FROM_SELECT_FILE = 3;

    public static final String RECEIVER_ID_LIST = "receiver_id_list";
    public static final int INTENT_FLAG_FOR_PIN_RECEIVER_LIST = 1;

}
