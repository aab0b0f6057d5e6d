package cn.rongcloud.rce.kit.update;

/**
 * Told by MeFragment whether there is something unread on the "me" page (new moments); the host
 * shows it on its tab.
 */
public interface RemindVersionCallback {
    void onMomentUnReadMessage(boolean hasNew, int count);

    /**
     * A newer version that is not forced is available.
     */
    void onChanged();
}
