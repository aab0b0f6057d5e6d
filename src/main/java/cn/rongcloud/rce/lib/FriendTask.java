/*
 * Caches the friend list and friend requests in local tables and keeps them in step with the
 * server. syncFriends replaces the friends table with the server's full list. syncFriendRequests
 * merges requests into the request table, recomputes the unread count from that table and posts a
 * FriendRequestEvent. Both run at login sync and take an optional done Runnable that runs after
 * success or failure. Synchronous readers such as getFriendIdList query the tables directly, while
 * the public async readers run on the work handler. friendRequestUnreadCount is shared state: sync
 * sets it, clearFriendRequestUnreadCount zeroes it and logout resets it.
 */
package cn.rongcloud.rce.lib;

import android.database.Cursor;
import android.text.TextUtils;

import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.db.DbHelper;
import cn.rongcloud.rce.lib.db.adapter.SQLiteDatabase;
import cn.rongcloud.rce.lib.db.adapter.SQLiteStatement;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.FriendRelationship;
import cn.rongcloud.rce.lib.model.FriendRequestInfo;
import cn.rongcloud.rce.lib.model.FriendStatus;
import cn.rongcloud.rce.lib.model.SearchStaffInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.UserBasicInfo;
import cn.rongcloud.rce.lib.model.UserType;
import cn.rongcloud.rce.lib.model.internal.GsonBaseInfo;
import cn.rongcloud.rce.lib.model.internal.InternalFriendRequestInfo;
import cn.rongcloud.rce.lib.net.HttpClientHelper;
import cn.rongcloud.rce.lib.utils.SearchUtils;

import com.google.gson.annotations.SerializedName;

import io.rong.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 好友（多为外部访客）：好友列表与好友请求缓存在 t_friends、t_friend_request，登录后同步，
 * 打开请求列表时再同步。
 */
public class FriendTask extends ITask {
    private static final String FRIENDS = "/friends";
    /**
     * FRIEND, FRIEND_REQUEST_ACCEPT and FRIEND_RELATIONSHIP each take one %s: a user id, a request
     * id and a user id. For example, FRIEND with u1 gives /friends/u1.
     */
    private static final String FRIEND = "/friends/%s";
    private static final String FRIEND_INVITE = "/friends/invite";
    private static final String FRIEND_REQUESTS = "/friends/requests";
    private static final String FRIEND_REQUEST_ACCEPT = "/friends/requests/%s/accept";
    private static final String FRIEND_REQUESTS_READ = "/friends/requests/read";
    private static final String FRIEND_RELATIONSHIP = "/friends/relationship/%s";

    /**
     * GET /friends 的一项：员工资料加上好友关系。
     */
    static class FriendItem extends StaffInfo {
        /**
         * Stored as received in the is_both_friend column; isFriendUnidirectional reads 0 there as
         * a one-sided friendship.
         */
        @SerializedName("is_both_friend")
        int isBothFriend;
        /**
         * createDt and updateDt are copied into the friends table as they arrive from the server.
         */
        @SerializedName("create_dt")
        long createDt;
        @SerializedName("update_dt")
        long updateDt;
    }

    /**
     * GET /friends 的 result。
     */
    static class FriendList {
        List<FriendItem> data;
        long version;
    }

    private static class SingleTonHolder {
        private static FriendTask sIns = new FriendTask();
    }

    public static FriendTask getInstance() {
        return SingleTonHolder.sIns;
    }

    /**
     * Unread count of received requests as last computed; getFriendRequestUnreadCount returns it
     * without touching the database.
     */
    private int friendRequestUnreadCount;

    private FriendTask() {
    }

    @Override
    public void onPrepareSyncData(UserType userType, SyncDataResultCallback callback) {
        // The two syncs start together and are not chained, so their responses may be applied in
        // either order.
        syncFriends(null);
        syncFriendRequests(null);
    }

    @Override
    protected void onLogout() {
        // Cleared before super.onLogout so the previous account's count is not reported before the
        // next sync.
        friendRequestUnreadCount = 0;
        super.onLogout();
    }

    // ---------------------------------------------------------------- 同步

    private void syncFriends(final Runnable done) {
        // The done Runnable runs after either outcome, which lets acceptRequest and similar
        // callers continue even when the fetch fails. On failure the friends table keeps its old
        // rows.
        taskDispatcher.getHttpClientHelper().get(FRIENDS, new HttpClientHelper.Callback<FriendList>() {
            @Override
            public void onSuccess(FriendList result) {
                if (result != null && result.data != null) {
                    saveFriendsToDb(result.data);
                }
                if (done != null) {
                    done.run();
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                RceLog.e(TAG, "sync friends failed: " + errorCode);
                if (done != null) {
                    done.run();
                }
            }
        });
    }

    private void syncFriendRequests(final Runnable done) {
        // Same done contract as syncFriends. On failure the unread count and its event are left
        // unchanged.
        taskDispatcher.getHttpClientHelper().get(FRIEND_REQUESTS, new HttpClientHelper.Callback<InternalFriendRequestInfo>() {
            @Override
            public void onSuccess(InternalFriendRequestInfo result) {
                if (result != null && result.getFriendRequestInfoList() != null) {
                    saveFriendRequestsToDb(result.getFriendRequestInfoList());
                }
                // The count is read back from the table after the merge, so locally kept read
                // states decide it, not just the server payload.
                friendRequestUnreadCount = getRequestUnReadCountFromDb();
                // Posted after every successful sync, even when the count did not change.
                EventBus.getDefault().post(new Event.FriendRequestEvent(friendRequestUnreadCount));
                if (done != null) {
                    done.run();
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                RceLog.e(TAG, "sync friend requests failed: " + errorCode);
                if (done != null) {
                    done.run();
                }
            }
        });
    }

    // ---------------------------------------------------------------- 好友

    public void getFriendList(final SimpleResultCallback<List<StaffInfo>> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                // Friend ids are read on the work handler in forder order and then resolved to
                // staff records through UserTask.
                List<StaffInfo> list = UserTask.getInstance().getStaffInfoList(getFriendIdList());
                if (callback != null) {
                    callback.onSuccess(list);
                }
            }
        });
    }

    /**
     * 本地的好友 id（同步调用）。
     */
    public List<String> getFriendIdList() {
        // Returns an empty list when the dispatcher or database is missing, so callers can use
        // contains without a null check.
        List<String> ids = new ArrayList<>();
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            return ids;
        }
        // forder is the position in the last server list, with _id breaking ties.
        Cursor cursor = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery(
                "SELECT uid FROM " + DbHelper.TABLE_NAME_FRIENDS + " ORDER BY forder, _id", null);
        while (cursor.moveToNext()) {
            ids.add(cursor.getString(0));
        }
        cursor.close();
        return ids;
    }

    public void isFriend(final String userId, final SimpleResultCallback<Boolean> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                // Builds the whole id list and tests membership against it; a user absent from the
                // friends table gives false.
                boolean friend = getFriendIdList().contains(userId);
                if (callback != null) {
                    callback.onSuccess(friend);
                }
            }
        });
    }

    /**
     * 对方在我的好友列表中，但我不在对方的好友列表中。
     */
    public boolean isFriendUnidirectional(String userId) {
        if (taskDispatcher.getDbHelper() == null || userId == null) {
            return false;
        }
        Cursor cursor = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery(
                "SELECT is_both_friend FROM " + DbHelper.TABLE_NAME_FRIENDS + " WHERE uid = ?", new String[]{userId});
        // True only when a row exists and is_both_friend is 0. Example: row (u1, 0) gives true,
        // row (u1, 1) gives false, and no row also gives false.
        boolean result = cursor.moveToFirst() && cursor.getInt(0) == 0;
        cursor.close();
        return result;
    }

    public void deleteFriend(final String userId, final BooleanResultCallback callback) {
        // The request goes to /friends/{userId}. The local cleanup is the Runnable handed to
        // booleanResult.
        taskDispatcher.getHttpClientHelper().delete(String.format(FRIEND, userId), booleanResult(new Runnable() {
            @Override
            public void run() {
                // Both tables are cleared for the user, so a later getLocalRelationship shows
                // neither a friendship nor a pending request.
                execSql("DELETE FROM " + DbHelper.TABLE_NAME_FRIENDS + " WHERE uid = ?", userId);
                execSql("DELETE FROM " + DbHelper.TABLE_NAME_FRIEND_REQUEST + " WHERE uid = ?", userId);
            }
        }, callback));
    }

    /**
     * 与某人的好友关系：先问服务器，失败时用本地记录。
     */
    public void getFriendRelationShip(final String userId, final SimpleResultCallback<FriendRelationship> callback) {
        taskDispatcher.getHttpClientHelper().get(String.format(FRIEND_RELATIONSHIP, userId), new HttpClientHelper.Callback<FriendRelationship>() {
            @Override
            public void onSuccess(FriendRelationship result) {
                if (callback != null) {
                    // A successful response with no body falls back to the local answer, the same
                    // as a failure.
                    callback.onSuccess(result == null ? getLocalRelationship(userId) : result);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    // Failure is still reported through onSuccess, with the locally derived
                    // relationship, so this method does not call onFail.
                    callback.onSuccess(getLocalRelationship(userId));
                }
            }
        });
    }

    /**
     * Builds the relationship from local tables. The friend flag comes from friends-table
     * membership, and the request id, content and status come from a request row for the user.
     * Without a database only the friend flag is set, and it is false because getFriendIdList then
     * returns empty.
     */
    private FriendRelationship getLocalRelationship(String userId) {
        FriendRelationship relationship = new FriendRelationship();
        relationship.setFriend(getFriendIdList().contains(userId));
        if (taskDispatcher.getDbHelper() != null) {
            Cursor cursor = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery(
                    "SELECT requestId, content, state FROM " + DbHelper.TABLE_NAME_FRIEND_REQUEST + " WHERE uid = ?",
                    new String[]{userId});
            // Only the first matching row is used; when none exists, the request fields keep
            // FriendRelationship's defaults.
            if (cursor.moveToFirst()) {
                relationship.setRequestId(cursor.getString(0));
                relationship.setContent(cursor.getString(1));
                relationship.setStatus(FriendStatus.valueOf(cursor.getInt(2)));
            }
            cursor.close();
        }
        return relationship;
    }

    /**
     * 文件传输助手（机器人）的资料。
     */
    public void getFileTransferHelperInfo(final SimpleResultCallback<UserBasicInfo> callback) {
        String robotId = FeatureConfigManager.getInstance().getFileTransferRobotId();
        // Without a configured robot id the call fails with NOT_SUPPORT before any user lookup.
        if (TextUtils.isEmpty(robotId)) {
            if (callback != null) {
                callback.onFail(RceErrorCode.NOT_SUPPORT);
            }
            return;
        }
        UserTask.getInstance().getRobotUserInfo(robotId, callback);
    }

    /**
     * 按姓名（原文或拼音）搜索好友。
     */
    public void searchFriendsWithName(final String keyword, final SimpleResultCallback<List<SearchStaffInfo>> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<SearchStaffInfo> result = new ArrayList<>();
                // An empty or null keyword returns an empty list rather than every friend.
                if (!TextUtils.isEmpty(keyword)) {
                    for (StaffInfo staff : UserTask.getInstance().getStaffInfoList(getFriendIdList())) {
                        // Both name and alias are matched, and a friend is kept when either one
                        // yields a range.
                        SearchUtils.Range nameRange = SearchUtils.rangeOfKeyword(staff.getName(), keyword);
                        SearchUtils.Range aliasRange = SearchUtils.rangeOfKeyword(staff.getAlias(), keyword);
                        if (nameRange == null && aliasRange == null) {
                            continue;
                        }
                        SearchStaffInfo info = new SearchStaffInfo();
                        info.setId(staff.getUserId());
                        info.setName(staff.getName());
                        info.setAlias(staff.getAlias());
                        info.setPortraitUrl(staff.getPortraitUrl());
                        info.setDuty(staff.getDuty());
                        info.setDepartName(staff.getDepartmentName());
                        info.setExecutive(staff.isExecutive());
                        if (nameRange != null) {
                            info.setNameMatchStart(nameRange.getStart());
                            // The +1 turns the Range end into an index one past it. A Range with
                            // start 2 and end 3 is stored as start 2, end 4; the alias range is
                            // converted the same way.
                            info.setNameMatchEnd(nameRange.getEnd() + 1);
                        }
                        if (aliasRange != null) {
                            info.setAliasMatchStart(aliasRange.getStart());
                            info.setAliasMatchEnd(aliasRange.getEnd() + 1);
                        }
                        result.add(info);
                    }
                }
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
        });
    }

    // ---------------------------------------------------------------- 好友请求

    /**
     * 发出好友请求，content 为附言。
     */
    public void inviteFriend(String userId, String content, final BooleanResultCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", userId);
        // A null note is sent as an empty string, so the content key is always present.
        params.put("content", content == null ? "" : content);
        taskDispatcher.getHttpClientHelper().post(FRIEND_INVITE, params, booleanResult(null, callback));
    }

    /**
     * 接受好友请求，成功后重新同步好友列表。
     */
    public void acceptRequest(final String requestId, final BooleanResultCallback callback) {
        // The request id goes into the URL, for example /friends/requests/r1/accept.
        taskDispatcher.getHttpClientHelper().post(String.format(FRIEND_REQUEST_ACCEPT, requestId), new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo result) {
                // The local request is marked ACCEPT through a work-handler post. The friend list
                // is then re-synced before the caller hears success.
                updateFriendRequestStatus(requestId, FriendStatus.ACCEPT);
                // Success is reported only after syncFriends finishes. Because its done runs on
                // failure too, the caller gets true even if the friend list could not be
                // refreshed.
                syncFriends(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onSuccess(true);
                        }
                    }
                });
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                // A FRIEND_REQUEST_TIMEOUT error also marks the local request TIME_OUT, so the
                // cached list shows the expiry; other errors leave it as it was.
                if (RceErrorCode.FRIEND_REQUEST_TIMEOUT.equals(errorCode)) {
                    updateFriendRequestStatus(requestId, FriendStatus.TIME_OUT);
                }
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * 好友请求列表：先同步服务器，再从本地读出（服务器不可用时直接读本地）。
     */
    public void getFriendRequestList(final SimpleResultCallback<List<FriendRequestInfo>> callback) {
        // Because done runs on both outcomes, a non-null callback always gets the local rows,
        // whether or not the sync succeeded.
        syncFriendRequests(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(getFriendRequestsFromDb());
                }
            }
        });
    }

    /**
     * 本地修改一条请求的状态。
     */
    public void updateFriendRequestStatus(final String requestId, final FriendStatus status) {
        // Posted to the work handler, so the change lands after this call returns, and a read
        // issued straight after may still see the old state.
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                if (taskDispatcher.getDbHelper() == null) {
                    return;
                }
                SQLiteStatement statement = taskDispatcher.getDbHelper().getWritableDatabase().compileStatement(
                        "UPDATE " + DbHelper.TABLE_NAME_FRIEND_REQUEST + " SET state = ?, update_dt = ? WHERE requestId = ?");
                statement.bindLong(1, status.getValue());
                // update_dt takes the local clock, which also moves the request to the front of
                // getFriendRequestsFromDb's newest-first order.
                statement.bindLong(2, System.currentTimeMillis());
                statement.bindString(3, requestId);
                statement.executeUpdateDelete();
                statement.close();
            }
        });
    }

    /**
     * 未读请求数（内存中的值，同步或清零时更新）。
     */
    public int getFriendRequestUnreadCount() {
        return friendRequestUnreadCount;
    }

    /**
     * 本地未读的、收到的请求数。
     */
    public int getRequestUnReadCountFromDb() {
        if (taskDispatcher.getDbHelper() == null) {
            return 0;
        }
        // Counts only unread requests still in INVITED state; accepted or timed-out requests are
        // excluded even when unread.
        Cursor cursor = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM " + DbHelper.TABLE_NAME_FRIEND_REQUEST + " WHERE read_state = 0 AND state = ?",
                new String[]{String.valueOf(FriendStatus.INVITED.getValue())});
        int count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return count;
    }

    /**
     * 所有请求标为已读（服务器与本地），并发布未读数 0。
     */
    public void clearFriendRequestUnreadCount(final BooleanResultCallback callback) {
        // The in-memory count and the zero event are set at once, before the local update or the
        // server call has run. The server result reaches only the callback.
        friendRequestUnreadCount = 0;
        EventBus.getDefault().post(new Event.FriendRequestEvent(0));
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                // Marks every request row as read, whatever its state.
                execSql("UPDATE " + DbHelper.TABLE_NAME_FRIEND_REQUEST + " SET read_state = 1");
            }
        });
        // The local and in-memory reset does not depend on this request succeeding.
        taskDispatcher.getHttpClientHelper().post(FRIEND_REQUESTS_READ, booleanResult(null, callback));
    }

    // ---------------------------------------------------------------- 本地存取

    private List<FriendRequestInfo> getFriendRequestsFromDb() {
        List<FriendRequestInfo> list = new ArrayList<>();
        if (taskDispatcher.getDbHelper() == null) {
            return list;
        }
        // The LEFT JOIN keeps requests whose sender has no staff row; name and portrait are then
        // null. Rows come newest update_dt first.
        Cursor cursor = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery(
                "SELECT r.uid, r.requestId, r.content, r.state, r.read_state, r.create_dt, r.update_dt, s.name, s.portrait_url FROM "
                        + DbHelper.TABLE_NAME_FRIEND_REQUEST + " r LEFT JOIN " + DbHelper.TABLE_NAME_STAFF
                        + " s ON s.uid = r.uid ORDER BY r.update_dt DESC", null);
        while (cursor.moveToNext()) {
            FriendRequestInfo info = new FriendRequestInfo();
            info.setUid(cursor.getString(0));
            info.setRequestId(cursor.getString(1));
            info.setContent(cursor.getString(2));
            info.setState(FriendStatus.valueOf(cursor.getInt(3)));
            info.setReadState(cursor.getInt(4));
            info.setCreateDt(cursor.getLong(5));
            info.setUpdateDt(cursor.getLong(6));
            info.setName(cursor.getString(7));
            info.setPortraitUrl(cursor.getString(8));
            list.add(info);
        }
        cursor.close();
        return list;
    }

    /**
     * 服务器给的是完整列表：替换本地好友，好友的员工资料写入 t_staff。
     */
    private void saveFriendsToDb(List<FriendItem> items) {
        // Staff rows are written first, outside the transaction below; only the friends-table
        // replacement is atomic.
        if (taskDispatcher.getDbHelper() == null) {
            return;
        }
        // Items without a user id are skipped here, as they are in the insert loop.
        for (FriendItem item : items) {
            if (item.getUserId() != null) {
                UserTask.getInstance().saveStaffInfoToDb(item);
            }
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();
        try {
            // Delete and reinsert share one transaction. An empty server list clears every friend,
            // and an exception before setTransactionSuccessful rolls back to the previous list.
            db.execSQL("DELETE FROM " + DbHelper.TABLE_NAME_FRIENDS);
            SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE INTO " + DbHelper.TABLE_NAME_FRIENDS
                    + " (uid, create_dt, update_dt, forder, is_both_friend) VALUES (?, ?, ?, ?, ?)");
            // order counts only items that have a user id, so forder has no gaps. Example: items
            // [u1, no id, u2] get forder 0 and 1.
            int order = 0;
            for (FriendItem item : items) {
                if (item.getUserId() == null) {
                    continue;
                }
                // The statement is reused for every row, so bindings are cleared before each bind.
                statement.clearBindings();
                statement.bindString(1, item.getUserId());
                statement.bindLong(2, item.createDt);
                statement.bindLong(3, item.updateDt);
                statement.bindLong(4, order++);
                statement.bindLong(5, item.isBothFriend);
                statement.executeInsert();
            }
            statement.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 写入服务器给的请求；已读标记保留本地的值。请求人的姓名、头像写入 t_staff 中没有的人。
     */
    private void saveFriendRequestsToDb(List<FriendRequestInfo> list) {
        if (taskDispatcher.getDbHelper() == null) {
            return;
        }
        // Each incoming request first runs UPDATE by sender uid; INSERT runs only when no row
        // changed. This keeps one row per sender as seen by this path, and a newer request from
        // the same user overwrites the earlier one.
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();
        try {
            SQLiteStatement insert = db.compileStatement("INSERT OR IGNORE INTO " + DbHelper.TABLE_NAME_FRIEND_REQUEST
                    + " (uid, requestId, content, state, read_state, create_dt, update_dt) VALUES (?, ?, ?, ?, ?, ?, ?)");
            SQLiteStatement update = db.compileStatement("UPDATE " + DbHelper.TABLE_NAME_FRIEND_REQUEST
                    + " SET requestId = ?, content = ?, state = ?, create_dt = ?, update_dt = ?, "
                    + "read_state = CASE WHEN requestId = ? THEN read_state ELSE ? END WHERE uid = ?");
            SQLiteStatement staff = db.compileStatement("INSERT OR IGNORE INTO " + DbHelper.TABLE_NAME_STAFF
                    + " (uid, name, portrait_url, user_type, name_pinyin_initial, name_pinyin_full) VALUES (?, ?, ?, ?, ?, ?)");
            for (FriendRequestInfo info : list) {
                if (info.getUid() == null) {
                    continue;
                }
                // The state is converted once and reused by both the update and the insert.
                int state = info.getState().getValue();
                update.clearBindings();
                update.bindString(1, info.getRequestId());
                update.bindString(2, info.getContent());
                update.bindLong(3, state);
                update.bindLong(4, info.getCreateDt());
                update.bindLong(5, info.getUpdateDt());
                update.bindString(6, info.getRequestId());
                update.bindLong(7, info.getReadState());
                update.bindString(8, info.getUid());
                // executeUpdateDelete returns the number of changed rows; zero means no row exists
                // for this uid, so the insert path runs.
                if (update.executeUpdateDelete() == 0) {
                    insert.clearBindings();
                    insert.bindString(1, info.getUid());
                    insert.bindString(2, info.getRequestId());
                    insert.bindString(3, info.getContent());
                    insert.bindLong(4, state);
                    insert.bindLong(5, info.getReadState());
                    insert.bindLong(6, info.getCreateDt());
                    insert.bindLong(7, info.getUpdateDt());
                    insert.executeInsert();
                }
                // Sender details are stored only when a name is present. They are written as a
                // VISITOR staff row with pinyin search strings, and OR IGNORE keeps a conflicting
                // existing staff row as it is.
                if (!TextUtils.isEmpty(info.getName())) {
                    staff.clearBindings();
                    staff.bindString(1, info.getUid());
                    staff.bindString(2, info.getName());
                    staff.bindString(3, info.getPortraitUrl());
                    staff.bindLong(4, UserType.VISITOR.getValue());
                    staff.bindString(5, SearchUtils.initialSearchableString(info.getName()));
                    staff.bindString(6, SearchUtils.fullSearchableString(info.getName()));
                    staff.executeInsert();
                }
            }
            insert.close();
            update.close();
            staff.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
