package io.rongcloud.moment.kit.listener;

/**
 * Told by RongMomentKit when the public feed has been refreshed, so the host clears its "new
 * moment" mark.
 */
public interface OnClearMomentUpdateListener {
    void onClearMomentUpdate();
}
