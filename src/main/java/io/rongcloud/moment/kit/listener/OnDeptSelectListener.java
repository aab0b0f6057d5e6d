package io.rongcloud.moment.kit.listener;

import io.rongcloud.moment.lib.net.callback.MomentCallback;

import java.util.List;

/**
 * The host supplies the department ids a new feed is visible to.
 */
public interface OnDeptSelectListener {
    void getDeptList(MomentCallback<List<String>> callback);
}
