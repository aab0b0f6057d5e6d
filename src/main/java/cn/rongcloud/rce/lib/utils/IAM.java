/*
 * Decides whether the current user may see or contact another staff member. Both checks allow any
 * target that is not an executive, and any viewer who is an executive. The first check looks up
 * the viewer and the friend list through the CacheTask and FriendTask singletons; the second takes
 * the friend flag from the caller.
 */
package cn.rongcloud.rce.lib.utils;

import android.text.TextUtils;

import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.FriendTask;
import cn.rongcloud.rce.lib.model.StaffInfo;

import java.util.List;

/**
 * 高管可见性：非高管看不到高管的联系方式、也不能向其发起会话，除非双方是好友。
 */
public class IAM {
    private IAM() {
    }

    /**
     * @param staffId     对方 id
     * @param isExecutive 对方是否高管
     */
    public static boolean granted(String staffId, boolean isExecutive) {
        // This test runs first, so the cache and friend lookups below happen only when a
        // non-executive viewer looks at an executive.
        if (!isExecutive || isMeExecutive()) {
            return true;
        }
        StaffInfo me = CacheTask.getInstance().getMyStaffInfo();
        // Viewing your own record is always allowed.
        if (me != null && TextUtils.equals(me.getUserId(), staffId)) {
            return true;
        }
        List<String> friendIds = FriendTask.getInstance().getFriendIdList();
        // A null friend list denies access.
        return friendIds != null && friendIds.contains(staffId);
    }

    /**
     * @param isExecutive 对方是否高管
     * @param isFriend    对方是否是好友
     */
    public static boolean granted(boolean isExecutive, boolean isFriend) {
        // Reads the viewer's own record only when the first two conditions are false.
        return !isExecutive || isFriend || isMeExecutive();
    }

    private static boolean isMeExecutive() {
        StaffInfo me = CacheTask.getInstance().getMyStaffInfo();
        return me != null && me.isExecutive();
    }
}
