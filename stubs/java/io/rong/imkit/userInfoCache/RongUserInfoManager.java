// Stand-in for the IM kit's user, group and group-nickname cache, written from this app's calls.
// A user or group missing from the cache is asked of the app's RongIM.UserInfoProvider or
// GroupInfoProvider once; the app answers later through RongIM.refreshUserInfoCache or
// refreshGroupInfoCache.
package io.rong.imkit.userInfoCache;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import io.rong.eventbus.EventBus;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.GroupUserInfo;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.UserInfo;

/**
 * Keeps users, groups and group nicknames in memory only. A miss is asked of the provider once per
 * ID, with groups stored as "group#" plus the ID in the same set. Later lookups give null until
 * setUserInfo or setGroupInfo clears that mark. Group nicknames are never fetched, only stored
 * under groupId#userId.
 */
public class RongUserInfoManager {
    private static final RongUserInfoManager sInstance = new RongUserInfoManager();
    private final Map<String, UserInfo> users = new ConcurrentHashMap<>();
    private final Map<String, Group> groups = new ConcurrentHashMap<>();
    private final Map<String, GroupUserInfo> groupUsers = new ConcurrentHashMap<>();
    private final Set<String> asked = new HashSet<>();

    public static RongUserInfoManager getInstance() {
        return sInstance;
    }

    public UserInfo getUserInfo(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        UserInfo info = users.get(userId);
        if (info != null) {
            return info;
        }
        RongIM.UserInfoProvider provider = RongIM.getUserInfoProvider();
        if (provider == null) {
            return null;
        }
        synchronized (asked) {
            if (!asked.add(userId)) {
                return null;
            }
        }
        info = provider.getUserInfo(userId);
        if (info != null) {
            setUserInfo(info);
        }
        return info;
    }

    /** Caches the info (when the app keeps the cache) and tells the event bus. */
    public void setUserInfo(UserInfo info) {
        if (info == null || info.getUserId() == null) {
            return;
        }
        if (RongIM.isUserInfoCacheEnabled()) {
            users.put(info.getUserId(), info);
        }
        synchronized (asked) {
            asked.remove(info.getUserId());
        }
        EventBus.getDefault().post(info);
    }

    public GroupUserInfo getGroupUserInfo(String groupId, String userId) {
        if (groupId == null || userId == null) {
            return null;
        }
        return groupUsers.get(groupId + "#" + userId);
    }

    public void setGroupUserInfo(GroupUserInfo info) {
        if (info == null || info.getGroupId() == null || info.getUserId() == null) {
            return;
        }
        groupUsers.put(info.getGroupId() + "#" + info.getUserId(), info);
        EventBus.getDefault().post(info);
    }

    public Group getGroupInfo(String groupId) {
        if (TextUtils.isEmpty(groupId)) {
            return null;
        }
        Group group = groups.get(groupId);
        RongIM.GroupInfoProvider provider = RongIM.getGroupInfoProvider();
        if (group != null || provider == null) {
            return group;
        }
        synchronized (asked) {
            if (!asked.add("group#" + groupId)) {
                return null;
            }
        }
        group = provider.getGroupInfo(groupId);
        if (group != null) {
            setGroupInfo(group);
        }
        return group;
    }

    public void setGroupInfo(Group group) {
        if (group == null || group.getId() == null) {
            return;
        }
        if (RongIM.isGroupInfoCacheEnabled()) {
            groups.put(group.getId(), group);
        }
        synchronized (asked) {
            asked.remove("group#" + group.getId());
        }
        EventBus.getDefault().post(group);
    }

    /** Forgets everything, for the next user. */
    public void clear() {
        users.clear();
        groups.clear();
        groupUsers.clear();
        synchronized (asked) {
            asked.clear();
        }
    }
}
