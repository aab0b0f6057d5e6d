/*
 * Keeps a local SQLite copy of staff, star (favourite) contact, alias and robot data in step with
 * the server, and answers contact lookups and searches from that copy. IM command messages and the
 * sync phase start version-based fetches (diffStaff, the alias list, the star-contact list). Their
 * results are written with compiled statements, and the stored version numbers are advanced so
 * they go back as the version parameter on the next request. Many reads and searches run on the
 * dispatcher's work handler and report through callbacks, while network results arrive through
 * HttpClientHelper callbacks. Shared state is the singleton's executive-id cache, the star-contact
 * version, two sync-in-progress flags and two observer lists that onInit creates.
 */
package cn.rongcloud.rce.lib;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.rongcloud.rce.lib.db.DbHelper;
import cn.rongcloud.rce.lib.db.VersionHelper;
import cn.rongcloud.rce.lib.db.adapter.SQLiteDatabase;
import cn.rongcloud.rce.lib.db.adapter.SQLiteStatement;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.message.ApprovalMessage;
import cn.rongcloud.rce.lib.message.UpdateStatusMessage;
import cn.rongcloud.rce.lib.model.DistributionGroupInfo;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.FavContactInfo;
import cn.rongcloud.rce.lib.model.MainOrg;
import cn.rongcloud.rce.lib.model.SearchPositionInfo;
import cn.rongcloud.rce.lib.model.SearchStaffInfo;
import cn.rongcloud.rce.lib.model.StaffAliasInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.UserBasicInfo;
import cn.rongcloud.rce.lib.model.UserType;
import cn.rongcloud.rce.lib.model.internal.GsonBaseInfo;
import cn.rongcloud.rce.lib.model.internal.GsonResultInfo;
import cn.rongcloud.rce.lib.model.internal.InternalAliasInfo;
import cn.rongcloud.rce.lib.model.internal.InternalCommonSimpleModel;
import cn.rongcloud.rce.lib.model.internal.InternalCreateJieLong;
import cn.rongcloud.rce.lib.model.internal.InternalFavContactListInfo;
import cn.rongcloud.rce.lib.model.internal.InternalGetDisGroupList;
import cn.rongcloud.rce.lib.model.internal.InternalGetJieLong;
import cn.rongcloud.rce.lib.model.internal.InternalStaffList;
import cn.rongcloud.rce.lib.model.internal.InternalUpdateResultInfo;
import cn.rongcloud.rce.lib.net.HttpClientHelper;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.lib.utils.SearchUtils;
import cn.rongcloud.rce.lib.utils.Utils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.rong.eventbus.EventBus;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton task whose lifecycle hooks (onInit, onLoginSuccess, onPrepareSyncData, onReLogin,
 * onInactive, onLogout) are driven by the task dispatcher. All database access goes through
 * taskDispatcher.getDbHelper(). Many methods check that helper first and return early with a log
 * line when it is null, so callers get an empty result, null or no callback at all before the
 * database is ready.
 */
public class UserTask extends ITask {
    /**
     * Lazily filled cache of uids whose executive_level is 1, minus friends; null means not loaded
     * yet. It is set to an empty set before the query runs, so a failed load or a load without a
     * database still caches an empty result until clearExecutiveIds resets it.
     */
    private TreeSet<String> executiveIdSet;

    /**
     * Notified after a Fav_Contact_Updated push has been applied, and whenever
     * onStarContactChanged is called directly.
     */
    public interface StarContactChangedObserver extends ITask.ITaskObserver {
        void onStarContactChanged();
    }

    /**
     * Receives the freshly fetched StaffInfo when a Staff_Updated command arrives; the same object
     * has been passed to taskDispatcher.updateCurrentUserInfo just before.
     */
    public interface StaffChangedObserver extends ITask.ITaskObserver {
        void onChanged(StaffInfo staffInfo);
    }

    /**
     * Relative REST paths. Entries containing %s are filled by String.format before the request is
     * issued, usually with an id; the SMS path takes two values.
     */
    private final static String GET_STAR_CONTACT_LIST = "/userrelation/starcontacts";
    private final static String USER_INFO = "/user/%s";
    /**
     * Two slots, filled by sendSmsCode with the SMS code first and the new phone number second.
     */
    private final static String USER_CHANGE_PHONE_SMS_CODE = "/user/changePhone/send_code/%s/%s";
    private final static String USER_CHANGE_PHONE = "/user/change_phone";
    private static final String USER_BIND_EMAIL = "/user/change_email_two";//绑定邮箱
    private static final String USER_UNBIND_EMAIL = "/user/relieve_email_bind";//解除绑定
    private static final String USER_SEND_EMAIL = "/user/again_send_email"; //重新发送邮件
    /**
     * POSTed with an "ids" list in the body by getDeletedStaffInfo and
     * getBatchStaffInfoFromServer.
     */
    private final static String STAFF_BATCH = "/staffs/batch";
    /**
     * searchRobotServer URI-encodes the keyword before it fills this query string.
     */
    private final static String STAFF_SEARCH_ROBOT = "/staffs/search/wjxzs?keyword=%s";
    /**
     * Filled with the stored STAFF version; diffStaff stores the response timestamp as the next
     * version.
     */
    private final static String STAFF_DIFF = "/staffs/diff/%s";
    /**
     * Used for GET of one staff record and, with PUT, for the company change in
     * updateStaffCompanyId.
     */
    private final static String STAFF_INFO = "/staffs/%s";
    private final static String STAFF_DISGROUP = "/staffs/getPersonalGroup/%s";
    private final static String STAFF_SET_DISGROUP = "/staffs/changePersonalGroup";
    private final static String STAFF_INFO_OPEN_INVITA = "/staffs/%s/openInvita";
    private final static String STAFF_UPDATE_PORTRAIT = "/staffs/%s/portrait";
    private final static String STAFF_UPDATE_ALIAS = "/userrelation/alias/%s";
    private final static String GET_ALIAS_LIST = "/userrelation/alias";
    private final static String ADD_STAR_CONTACT = "/userrelation/starcontacts";
    private final static String DELETE_STAR_CONTACT = "/userrelation/starcontacts/%s";
    private final static String VISITOR_MODIFY_NAME = "/visitors/%s/name";
    private final static String CREATE_JIELONG = "/apps/JieLong/createJieLong";
    private final static String DELETE_JIELONG = "/apps/JieLong/%s/deleteJieLong";
    private final static String UPDATE_JIELONG = "/apps/JieLong/%s/updateJieLong";
    private final static String GET_JIELONG = "/apps/JieLong/%s/getJieLong";
    //超级管理员Id
    private final String SUPER_ADMIN_ID = "fGpg5fuCsF2PWCD4uZ8Dzh";
    /**
     * Pending delayed diff for Depart_Member_Updated. It is kept so that a newer message can
     * remove it from the work handler before scheduling its own, which collapses a burst of
     * messages into one diff.
     */
    private Runnable userRunnable;
    /**
     * Sent as the version parameter of the star-contact request and replaced by the version the
     * server returns. onPrepareSyncData seeds it from the stored STAR_STAFF value; until then it
     * holds the Java default 0.
     */
    private long starContactVersion;               // 星标联系人版本号

    /**
     * Returns the single instance. The holder class defers construction to the first call, and JVM
     * class initialisation makes that creation happen only once.
     */
    public static UserTask getInstance() {
        return SingleTonHolder.sIns;
    }

    private static class SingleTonHolder {
        private static UserTask sIns = new UserTask();
    }

    /**
     * Private so getInstance is the only way to obtain the task; the collections used later are
     * created in onInit, not here.
     */
    private UserTask() {}

    /**
     * Both lists are created in onInit; adding, removing or notifying observers before onInit runs
     * would dereference a null list.
     */
    private List<StarContactChangedObserver> starContactChangedObservers;
    private List<StaffChangedObserver> staffChangedObservers;

    /**
     * Creates the observer lists and registers a message router with IMTask. The router consumes
     * (returns true) UpdateStatusMessage and ApprovalMessage content and passes every other
     * message on (false). Status commands start background refreshes of staff, aliases or star
     * contacts, and approval messages make sure the sender's robot profile is cached locally.
     */
    @Override
    public void onInit(final Context context, TaskDispatcher dispatcher) {
        super.onInit(context, dispatcher);
        starContactChangedObservers = new ArrayList<>();
        staffChangedObservers = new ArrayList<>();
        IMTask.getInstance().addReceiveMessageRouter(new IMTask.ReceiveMessageRouter() {
            @Override
            public boolean onReceived(final Message message, int i) {
                if (message.getContent() instanceof UpdateStatusMessage) {
                    final UpdateStatusMessage msg = (UpdateStatusMessage) message.getContent();
                    // This command only produces a short toast posted to the work handler; the
                    // switch below has no case for it, so there it falls through to default.
                    if (msg.getCommandType() == UpdateStatusMessage.CommandType.Conversation_Setting_Updated) {
                        taskDispatcher.getWorkHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "会话设置更新消息！", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    switch (msg.getCommandType()) {
                        case Depart_Member_Updated:
                            // Without a database the command is still reported as consumed, so no
                            // later router sees it.
                            if (taskDispatcher.getDbHelper() == null) {
                                RceLog.e(TAG, "Depart_Member_Updated db is not init");
                                return true;
                            }
                            // The stored STAFF version is the timestamp saved by the previous
                            // diffStaff, which is why it can be compared with the message's sent
                            // time: a version at or after that time means the change is already
                            // local and nothing is scheduled.
                            VersionHelper.getVersion(taskDispatcher.getDbHelper(),
                                    VersionHelper.ServiceType.STAFF, taskDispatcher.getWorkHandler(),
                                    new SimpleResultCallback<Long>() {
                                        @Override
                                        public void onSuccessOnUiThread(Long version) {
                                            final long dbVersion = version;
                                            if (dbVersion < message.getSentTime()) {
                                                // Spreads the diff over 0 to 299 seconds: if
                                                // nextInt(300) returns 42, the runnable is posted 42
                                                // * 1000 = 42000 ms later.
                                                int delayTime = (new Random()).nextInt(300);
                                                // Only the latest Depart_Member_Updated keeps a
                                                // scheduled diff; an earlier one that is still
                                                // waiting is dropped here.
                                                if (userRunnable != null) {
                                                    taskDispatcher.getWorkHandler().removeCallbacks(userRunnable);
                                                }
                                                userRunnable = new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // dbVersion was captured when the message arrived,
                                                        // so a diff that runs after the delay asks for
                                                        // changes since that stored version, not a newer one
                                                        // read later.
                                                        diffStaff(dbVersion, new Callback<List<StaffInfo>>() {
                                                            @Override
                                                            public void onSuccess(List<StaffInfo> staffInfos) {
                                                                // After staff rows change, the alias list is
                                                                // refreshed from its own stored version. Success
                                                                // needs no handling because
                                                                // getStaffAliasListFromServer already writes the
                                                                // aliases; only failure is logged.
                                                                VersionHelper.getVersion(taskDispatcher.getDbHelper(),
                                                                        VersionHelper.ServiceType.STAFF_ALIAS,
                                                                        taskDispatcher.getWorkHandler(),
                                                                        new SimpleResultCallback<Long>() {
                                                                            @Override
                                                                            public void onSuccessOnUiThread(Long aliasVersion) {
                                                                                getStaffAliasListFromServer(aliasVersion,
                                                                                        new Callback<List<StaffAliasInfo>>() {
                                                                                            @Override
                                                                                            public void onSuccess(List<StaffAliasInfo> staffAliasInfos) {

                                                                                            }

                                                                                            @Override
                                                                                            public void onFail(RceErrorCode errorCode) {
                                                                                                RceLog.e(TAG, "get staff alias failed "
                                                                                                        + "errorCode : " + errorCode.getValue());
                                                                                            }
                                                                                        });
                                                                            }
                                                                        });
                                                            }

                                                            @Override
                                                            public void onFail(RceErrorCode errorCode) {
                                                                RceLog.e(TAG, "diffStaff failed errorCode : " + errorCode.getValue());
                                                            }
                                                        });
                                                    }
                                                };
                                                taskDispatcher.getWorkHandler().postDelayed(userRunnable, delayTime * 1000);
                                            }
                                        }
                                    });
                            break;
                        case Fav_Contact_Updated:
                            // Uses the in-memory starContactVersion, so the request depends on
                            // onPrepareSyncData or an earlier fetch having set it; before that it
                            // sends 0.
                            getStarContactListFromServer(starContactVersion, new BooleanResultCallback() {
                                @Override
                                public void onTrueOnUiThread() {
                                    // Observers are notified only on the true result, which
                                    // getStarContactListFromServer produces after saving the list
                                    // and the version.
                                    for (StarContactChangedObserver observer : starContactChangedObservers) {
                                        observer.onStarContactChanged();
                                    }
                                }
                            });
                            break;
                        case Staff_Updated:
                            // msg.getId() is the changed staff's uid. getStaffInfoFromServer
                            // writes the fetched record over the local row, if one exists, before
                            // this callback is reached.
                            getStaffInfoFromServer(msg.getId(), new SimpleResultCallback<StaffInfo>() {
                                @Override
                                public void onSuccessOnUiThread(StaffInfo staffInfo) {
                                    taskDispatcher.updateCurrentUserInfo(staffInfo);
                                    for (StaffChangedObserver observer : staffChangedObservers) {
                                        observer.onChanged(staffInfo);
                                    }
                                }
                            });
                            break;
                        default:
                            break;
                    }
                    return true;
                } else if (message.getContent() instanceof ApprovalMessage) {
                    // The sender is looked up in t_robot; if no row exists yet, its basic info is
                    // fetched and stored with no callback, because nothing waits for the result.
                    final UserBasicInfo info = getRobotUserInfoFromDb(message.getSenderUserId());
                    if (info == null) {
                        getRobotUserInfoFromServer(message.getSenderUserId(), null);
                    }
                    return true;
                }
                // Any other content is left for the next router.
                return false;
            }
        });
    }

    /**
     * Writes the logged-in user's own record to t_staff right after login, so local lookups of the
     * current user work before any sync has run.
     */
    @Override
    public void onLoginSuccess(String token, StaffInfo staffInfo) {
        saveStaffInfoToDb(staffInfo);
    }

    /**
     * Guards that keep a second onPrepareSyncData call from starting a chain while one is in
     * flight; each flag is cleared again inside the callbacks of its own chain.
     */
    private Boolean isSynStaff = false;
    private Boolean isSynStarStaff = false;

    /**
     * Starts two independent chains: the staff diff followed by the alias sync and removal of the
     * super-admin row, and the star-contact fetch. Completion of the staff chain is announced with
     * Event.SyncCompleteEvent of type DATA_STAFF. A missing database reports failure both as that
     * event and through handleSyncResult with UNKNOWN, and starts neither chain.
     */
    @Override
    public void onPrepareSyncData(final UserType curUserType, final SyncDataResultCallback callback) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "onPrepareSyncData db is not init");
            EventBus.getDefault().post(
                    new Event.SyncCompleteEvent(Event.SyncCompleteEvent.DataType.DATA_STAFF, false));
            taskDispatcher.handleSyncResult(callback, this, 0, RceErrorCode.UNKNOWN);
            return;
        }
        // The flag is set here synchronously, before any callback runs, so a second call made
        // straight after this one skips the chain.
        if (!isSynStaff) {
            isSynStaff = true;
            VersionHelper.getVersion(taskDispatcher.getDbHelper(),
                    VersionHelper.ServiceType.STAFF, taskDispatcher.getWorkHandler(),
                    new SimpleResultCallback<Long>() {
                        @Override
                        public void onSuccessOnUiThread(Long version) {
                            // A staff diff is run only for STAFF users.
                            if (!UserType.STAFF.equals(curUserType)) {
                                // Non-staff users, such as visitors, skip the diff; the flag is
                                // cleared so a later call can try again.
                                isSynStaff = false;
                            } else {
                                // version is the last stored diff timestamp. diffStaff saves the
                                // changed rows before calling back and stores the new timestamp
                                // right after the callback returns.
                                diffStaff(version, new Callback<List<StaffInfo>>() {
                                    @Override
                                    public void onSuccess(List<StaffInfo> staffInfos) {


                                        VersionHelper.getVersion(taskDispatcher.getDbHelper(),
                                                VersionHelper.ServiceType.STAFF_ALIAS,
                                                taskDispatcher.getWorkHandler(),
                                                new SimpleResultCallback<Long>() {
                                                    @Override
                                                    public void onSuccessOnUiThread(Long aliasVersion) {
                                                        isSynStaff = false;

                                                        // A null callback is enough here: alias rows, the IM
                                                        // user cache and the STAFF_ALIAS version are all
                                                        // updated inside getStaffAliasListFromServer. The
                                                        // sync is reported done without waiting for the
                                                        // alias request.
                                                        getStaffAliasListFromServer(aliasVersion, null);
                                                        // Removes the account held in SUPER_ADMIN_ID from
                                                        // the staff, star-contact, group-member,
                                                        // conversation and organisation-member tables after
                                                        // each staff sync; the deletes are posted to the
                                                        // work handler.
                                                        deleteStaff(SUPER_ADMIN_ID);
                                                        EventBus.getDefault().post(
                                                                new Event.SyncCompleteEvent(Event.SyncCompleteEvent.DataType.DATA_STAFF, true));
                                                        RceLog.e(TAG, "Event.SyncCompleteEvent.DataType.DATA_STAFF-onSuccess");

                                                    }

                                                    @Override
                                                    public void onFailOnUiThread(RceErrorCode errorCode) {
                                                        super.onFailOnUiThread(errorCode);
                                                        isSynStaff = false;
                                                    }
                                                });
                                    }

                                    @Override
                                    public void onFail(RceErrorCode errorCode) {
                                        // A failed diff clears the flag and posts a DATA_STAFF
                                        // event carrying false.
                                        isSynStaff = false;
                                        EventBus.getDefault().post(
                                                new Event.SyncCompleteEvent(Event.SyncCompleteEvent.DataType.DATA_STAFF, false));
                                        RceLog.e(TAG, "Event.SyncCompleteEvent.DataType.DATA_STAFF-onFail");
                                    }
                                });

                            }
                        }
                    });
        }
        // The star-contact chain depends neither on the user type nor on the staff chain.
        if (!isSynStarStaff) {
            isSynStarStaff = true;
            VersionHelper.getVersion(taskDispatcher.getDbHelper(),
                    VersionHelper.ServiceType.STAR_STAFF, taskDispatcher.getWorkHandler(),
                    new SimpleResultCallback<Long>() {
                @Override
                public void onSuccessOnUiThread(Long version) {
                    // Stored so that later Fav_Contact_Updated pushes request changes after this
                    // version; getStarContactListFromServer then replaces it with the server's
                    // value.
                    starContactVersion = version;
                    getStarContactListFromServer(starContactVersion, new Callback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean o) {
                            isSynStarStaff = false;
                        }

                        @Override
                        public void onFail(RceErrorCode errorCode) {
                            isSynStarStaff = false;
                        }
                    });
                }

                @Override
                public void onFailOnUiThread(RceErrorCode errorCode) {
                    super.onFailOnUiThread(errorCode);
                    isSynStarStaff = false;
                }
            });
        }
    }

    /**
     * The three lifecycle exits (re-login, inactive, logout) drop the executive-id cache, so the
     * next caller reloads it for whichever account is signed in afterwards.
     */
    @Override
    protected void onReLogin(ReLoginType type) {
        clearExecutiveIds();
        super.onReLogin(type);
    }

    @Override
    protected void onInactive() {
        clearExecutiveIds();
        super.onInactive();
    }

    @Override
    protected void onLogout() {
        clearExecutiveIds();
        super.onLogout();
    }

    /**
     * Deletes each listed staff and its related rows, one transaction per staff; null or empty
     * input does nothing.
     */
    private void deleteStaffs(List<StaffInfo> staffInfos) {
        if (staffInfos == null || staffInfos.size() == 0) {
            return;
        }
        for (StaffInfo info : staffInfos) {
            deleteStaffById(info.getUserId());
        }
    }

    /**
     * Removes one uid from t_staff and from the star-contact, group-member, conversation and
     * organisation-member tables. All five deletes run on the calling thread inside one
     * transaction, which is marked successful after the last one. An empty uid does nothing.
     */
    private void deleteStaffById(String uid) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "deleteStaff db is not init");
            return;
        }
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        String[] sqls = new String[] {
                "DELETE FROM t_staff WHERE uid = ?",
                "DELETE FROM t_fav_contact WHERE contact_id = ?",
                "DELETE FROM t_group_member WHERE staff_id = ?",
                "DELETE FROM t_conversation WHERE cid = ?",
                "DELETE FROM t_organization_member WHERE member_id = ?"
        };
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();
        for (String sql : sqls) {
            // Each statement is compiled, bound to the same uid, executed and closed before the
            // next one.
            SQLiteStatement statement = db.compileStatement(sql);
            statement.bindString(1, uid);
            statement.executeUpdateDelete();
            statement.close();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Asynchronous wrapper: the deletes run later on the work handler, so callers cannot rely on
     * the rows being gone when this returns.
     */
    private void deleteStaff(final String uid) {
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                deleteStaffById(uid);

            }
        });


    }

    /**
     * Fetches star contacts newer than version. With no database it returns before the request,
     * and the callback is never called.
     */
    private void getStarContactListFromServer(long version,
                                              final Callback<Boolean> callback) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getStarContactListFromServer db is not init");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("version", "" + version);
        taskDispatcher.getHttpClientHelper().get(GET_STAR_CONTACT_LIST, params, new HttpClientHelper.Callback<InternalFavContactListInfo>() {
            @Override
            public void onSuccess(InternalFavContactListInfo internalFavContactListInfo) {
                // A null body still counts as success: the callback gets true, nothing is saved
                // and the version is unchanged.
                if (internalFavContactListInfo != null) {
                    // The version from the response replaces the field and is persisted as
                    // STAR_STAFF even when the data list itself is null.
                    starContactVersion = internalFavContactListInfo.getVersion();
                    if (internalFavContactListInfo.getData() != null) {
                        saveStarContactListToDB(internalFavContactListInfo.getData());
                    }
                    VersionHelper.setVersion(taskDispatcher.getDbHelper(),
                            VersionHelper.ServiceType.STAR_STAFF, starContactVersion);
                }
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * 获取星标联系人列表
     */
    public void getStarContactList(final SimpleResultCallback<List<StaffInfo>> callback) {
        // Reads all star contacts on the work handler and passes them to callback.onSuccess from
        // that thread. The list is null when the database is not ready; otherwise it may be empty.
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<StaffInfo> list = getStarContactListFromDB(null);
                if (callback != null) {
                    callback.onSuccess(list);
                }
            }
        });
    }

    /**
     * 获取星标联系人列表
     */
    public void getStarContactList(final SimpleResultCallback<List<StaffInfo>> callback, final Filter filter) {
        // Same as the one-argument form, but each row is kept only when filter.filter returns
        // true; a null filter keeps every row.
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<StaffInfo> list = getStarContactListFromDB(filter);
                if (callback != null) {
                    callback.onSuccess(list);
                }
            }
        });
    }

    /**
     * 是否星标联系人
     */
    public void isStarContact(final String uid, final BooleanResultCallback callback) {
        // With no database the method returns without calling back. The answer reflects only the
        // local t_fav_contact table, not the server, and uses a bound query argument.
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "isStarContact db is not init");
            return;
        }
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase database = taskDispatcher.getDbHelper().getReadableDatabase();
                String sql = "SELECT * FROM t_fav_contact WHERE contact_id = ?;";
                Cursor cursor = database.rawQuery(sql, new String[]{uid});
                boolean ret = cursor.getCount() > 0 ? true : false;
                cursor.close();

                if (callback != null) {
                    callback.onSuccess(ret);
                }
            }
        });
    }

    /**
     * 获取星标联系人信息
     */
    public void getStarContact(final String contact, final SimpleResultCallback<StaffInfo> callback) {
        // A null or empty contact throws IllegalArgumentException on the caller's thread before
        // anything is queued. Otherwise the callback receives the joined row, or null when the
        // contact is not starred locally.
        if (TextUtils.isEmpty(contact)) {
            throw new IllegalArgumentException("contact : " + contact);
        }
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                StaffInfo info = getStarContactFromDB(contact);
                if (callback != null) {
                    callback.onSuccess(info);
                }
            }
        });
    }

    /**
     * Requests alias changes after version. On success the aliases are written to t_staff, the IM
     * display cache is refreshed, the STAFF_ALIAS version is stored and the callback gets the
     * list. A null body yields onSuccess(null) with no writes. With no database it returns without
     * any callback.
     */
    private void getStaffAliasListFromServer(long version,
                                             final Callback<List<StaffAliasInfo>> callback) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getStaffAliasListFromServer db is not init");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("version", "" + version);
        taskDispatcher.getHttpClientHelper().get(GET_ALIAS_LIST, params, new HttpClientHelper.Callback<InternalAliasInfo>() {
            @Override
            public void onSuccess(InternalAliasInfo aliasInfo) {
                if (aliasInfo != null) {
                    List<StaffAliasInfo> list = aliasInfo.getStaffAliasInfoList();
                    updateStaffAliasToDB(list);
                    // The chat-list refresh reads staff through getStaffInfo, which posts to the
                    // work handler, so it sees the alias rows written on the line above.
                    updateStaffAliasToChatsList(list);
                    VersionHelper.setVersion(taskDispatcher.getDbHelper(),
                            VersionHelper.ServiceType.STAFF_ALIAS, aliasInfo.getVersion());
                    if (callback != null) {
                        callback.onSuccess(list);
                    }
                } else {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * For each changed alias, loads the staff record (locally first, otherwise from the server)
     * and pushes a UserInfo into the IM kit's user cache. The display name is the alias, or the
     * plain name when the alias is empty, and the avatar URI comes from DefaultPortraitGenerate.
     */
    private void updateStaffAliasToChatsList(List<StaffAliasInfo> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        for (StaffAliasInfo staffAliasInfo : list) {
            UserTask.getInstance().getStaffInfo(staffAliasInfo.getId(), new SimpleResultCallback<StaffInfo>() {
                @Override
                public void onSuccessOnUiThread(StaffInfo info) {
                    String avatarUrl = DefaultPortraitGenerate.generateDefaultAvatar(info);
                    Uri headerUri = Uri.parse(avatarUrl);
                    String displayName = info.getName();
                    if (!TextUtils.isEmpty(info.getAlias())) {
                        displayName = info.getAlias();
                    }
                    UserInfo userInfo = new UserInfo(info.getUserId(), displayName, headerUri);
                    IMTask.IMKitApi.refreshUserInfoCache(userInfo);

                }
            });
        }
    }

    /**
     * Writes the alias and its initial-letter and full pinyin search strings for each entry in one
     * transaction. Entries with a null id are skipped, null or empty input writes nothing, and
     * uids without a t_staff row are simply not updated.
     */
    private void updateStaffAliasToDB(List<StaffAliasInfo> list) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "updateStaffAliasToDB db is not init");
            return;
        }
        if (list == null || list.size() == 0) {
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();
        String sql = "UPDATE t_staff SET " +
                "alias = ?, alias_pinyin_initial = ?, alias_pinyin_full = ? " +
                " where uid = ? ";
        SQLiteStatement statementUpdate = db.compileStatement(sql);
        for (StaffAliasInfo info : list) {
            if (info.getId() != null) {
                // One compiled statement is reused for every entry; clearing the bindings first
                // stops a value from the previous entry carrying over.
                statementUpdate.clearBindings();
                statementUpdate.bindString(1, info.getAlias());
                statementUpdate.bindString(2, SearchUtils.initialSearchableString(info.getAlias()));
                statementUpdate.bindString(3, SearchUtils.fullSearchableString(info.getAlias()));
                statementUpdate.bindString(4, info.getId());
                statementUpdate.executeUpdateDelete();
            }
        }
        statementUpdate.close();
        db.setTransactionSuccessful();
        db.endTransaction();

    }

    /**
     * Returns the starred staff row for contact, joined with its department name, or null when no
     * star row matches. Columns are read by position, so the SELECT order and the indices below
     * must change together.
     */
    private StaffInfo getStarContactFromDB(String contact) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getStarContactFromDB db is not init");
            return null;
        }
        SQLiteDatabase database = taskDispatcher.getDbHelper().getReadableDatabase();
        String sql = "SELECT t_staff.uid,\n" +
                "       t_staff.email,\n" +
                "       t_staff.name,\n" +
                "       t_staff.mobile,\n" +
                "       t_staff.tel,\n" +
                "       t_staff.portrait_url,\n" +
                "       t_staff.depart_id,\n" +
                "       t_staff.duty,\n" +
                "       t_depart.name,\n" +
                "       t_staff.alias,\n" +
                "       t_staff.email_state,\n" +
                "       t_staff.main_org,\n" +
                "       t_staff.main_duty\n" +
                "FROM t_staff\n" +
                "LEFT JOIN t_depart ON t_staff.depart_id = t_depart.uid\n" +
                "LEFT JOIN t_fav_contact ON t_staff.uid = t_fav_contact.contact_id\n" +
                "WHERE t_fav_contact.contact_id = ? ";
        // Bound argument, unlike the text-built search queries further down.
        Cursor cursor = database.rawQuery(sql, new String[]{contact});

        StaffInfo staffInfo = null;
        if (cursor.moveToFirst()) {
            staffInfo = new StaffInfo();
            staffInfo.setId(cursor.getString(0));
            staffInfo.setEmail(cursor.getString(1));
            staffInfo.setName(cursor.getString(2));
            staffInfo.setMobile(cursor.getString(3));
            staffInfo.setTel(cursor.getString(4));
            staffInfo.setPortraitUrl(cursor.getString(5));
            staffInfo.setDepartmentId(cursor.getString(6));
            staffInfo.setDuty(cursor.getString(7));
            staffInfo.setDepartmentName(cursor.getString(8));
            staffInfo.setAlias(cursor.getString(9));
            staffInfo.setEmail_state(cursor.getInt(10));
            String mainOrgStr = cursor.getString(11);
            // main_org is stored as JSON text and parsed back into MainOrg with Gson; a NULL
            // column leaves main_org unset.
            if (mainOrgStr != null) {
                staffInfo.setMain_org(new Gson().fromJson(mainOrgStr, MainOrg.class));
            }
            staffInfo.setMain_duty(cursor.getString(12));
        }
        cursor.close();
        return staffInfo;
    }

    /**
     * Lists every staff whose uid appears in t_fav_contact, most recently updated star first
     * (update_dt DESC). The optional filter is applied in memory after each row is built, so it
     * cannot shorten the query itself.
     */
    private List<StaffInfo> getStarContactListFromDB(Filter filter) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getStarContactListFromDB db is not init");
            return null;
        }
        SQLiteDatabase database = taskDispatcher.getDbHelper().getReadableDatabase();
        String sql = "SELECT t_staff.uid,\n" +
                "       t_staff.email,\n" +
                "       t_staff.name,\n" +
                "       t_staff.mobile,\n" +
                "       t_staff.tel,\n" +
                "       t_staff.portrait_url,\n" +
                "       t_staff.depart_id,\n" +
                "       t_staff.duty,\n" +
                "       t_depart.name,\n" +
                "       t_depart.depart_path, \n" +
                "       t_staff.alias,\n" +
                "       t_staff.executive_level,\n" +
                "       t_staff.user_type,\n" +
                "       t_staff.email_state,\n" +
                "       t_staff.main_org,\n" +
                "       t_staff.main_duty\n" +
                "FROM t_staff\n" +
                "LEFT JOIN t_depart ON t_staff.depart_id = t_depart.uid\n" +
                "LEFT JOIN t_fav_contact ON t_staff.uid = t_fav_contact.contact_id\n" +
                "WHERE t_staff.uid IN\n" +
                "    ( SELECT t_fav_contact.contact_id FROM t_fav_contact )\n" +
                "ORDER BY t_fav_contact.update_dt DESC";
        Cursor cursor = database.rawQuery(sql, new String[]{});

        List<StaffInfo> infoList = new ArrayList<>();
        while (cursor.moveToNext()) {
            StaffInfo staffInfo = new StaffInfo();
            staffInfo.setId(cursor.getString(0));
            staffInfo.setEmail(cursor.getString(1));
            staffInfo.setName(cursor.getString(2));
            staffInfo.setMobile(cursor.getString(3));
            staffInfo.setTel(cursor.getString(4));
            staffInfo.setPortraitUrl(cursor.getString(5));
            staffInfo.setDepartmentId(cursor.getString(6));
            staffInfo.setDuty(cursor.getString(7));
            staffInfo.setDepartmentName(cursor.getString(8));
            staffInfo.setDepartPath(cursor.getString(9));
            staffInfo.setAlias(cursor.getString(10));
            // executive_level 1 marks an executive; any other stored value does not.
            staffInfo.setExecutive(cursor.getInt(11) == 1 ? true : false);
            staffInfo.setUserType(UserType.valueOf(cursor.getInt(12)));
            staffInfo.setEmail_state(cursor.getInt(13));
            String mainOrgStr = cursor.getString(14);
            if (mainOrgStr != null) {
                staffInfo.setMain_org(new Gson().fromJson(mainOrgStr, MainOrg.class));
            }
            staffInfo.setMain_duty(cursor.getString(15));
            if (filter == null) {
                infoList.add(staffInfo);
            } else {
                if (filter != null && filter.filter(staffInfo)) {
                    infoList.add(staffInfo);
                }
            }
        }
        cursor.close();
        return infoList;
    }

    /**
     * Mirrors the server list into t_fav_contact in two steps: upsert every entry with its create
     * and update times, then delete rows whose contact_id is not in the list. An empty list builds
     * a DELETE with no WHERE clause and clears the table. Example: ids a and b give DELETE FROM
     * t_fav_contact WHERE contact_id NOT IN ('a', 'b').
     */
    private void saveStarContactListToDB(List<FavContactInfo> list) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "saveStarContactListToDB db is not init");
            return;
        }
        // Collected during the insert loop so the prune step knows which ids to keep.
        List<String> ids = new ArrayList<>();
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();
        // INSERT OR REPLACE overwrites the times of contacts already present, so the update_dt
        // ordering in getStarContactListFromDB follows the server's values.
        String sql = "INSERT OR REPLACE INTO " +
                "t_fav_contact " +
                "(contact_id, create_dt, update_dt) VALUES (?, ?, ?)";
        SQLiteStatement statement = db.compileStatement(sql);
        for (FavContactInfo info : list) {
            ids.add(info.getId());
            statement.clearBindings();
            statement.bindString(1, info.getId());
            statement.bindLong(2, info.getCreate_dt());
            statement.bindLong(3, info.getUpdate_dt());
            statement.executeInsert();
        }
        statement.close();
        db.setTransactionSuccessful();
        db.endTransaction();

        // 移除不在列表中的星标联系人
        String sqlRemoveFavContact = "DELETE FROM t_fav_contact ";
        if (ids.size() > 0) {
            sqlRemoveFavContact += "WHERE contact_id NOT IN (";
            for (int i = 0; i < ids.size(); i++) {
                String s = ids.get(i);
                if (i == ids.size() - 1) {
                    sqlRemoveFavContact += quoteSql(s) + ")";
                } else {
                    sqlRemoveFavContact += quoteSql(s) + ", ";
                }
            }
        }
        // The prune runs in its own transaction after the first has ended, so the two steps commit
        // separately.
        db.beginTransaction();
        db.execSQL(sqlRemoveFavContact);
        db.setTransactionSuccessful();
        db.endTransaction();

    }

    /**
     * Wraps the value in single quotes and doubles any quote inside it using
     * DatabaseUtils.sqlEscapeString; for example it's becomes 'it''s'. String.valueOf turns null
     * into the text null first, which gives 'null'.
     */
    private static String quoteSql(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Answers from the cache when it is loaded, calling back at once on the caller's thread;
     * otherwise it loads on the work handler and calls back from there. The same TreeSet instance
     * is handed out each time, so removals made through removeExecutiveId are visible to anyone
     * holding it.
     */
    public void getAllExecutiveIds(@NonNull final SimpleResultCallback<TreeSet<String>> callback) {
        if (executiveIdSet == null) {
            // If a second call arrives while the first load is still queued, it also finds the
            // field null and queues a second runnable; that one finds the cache loaded and simply
            // returns it.
            taskDispatcher.getWorkHandler().post(new Runnable() {
                @Override
                public void run() {
                    getAllExecutiveIdsFromDb();
                    callback.onSuccess(executiveIdSet);
                }
            });
        } else {
            callback.onSuccess(executiveIdSet);
        }
    }

    /**
     * <p>同步调用,且会过滤掉好友ID
     */
    public TreeSet<String> getAllExecutiveIdsFromDb() {
        // Loads only while executiveIdSet is null, then returns the same set on every call. The
        // friend list is read once at load time, so later friend changes do not alter the set
        // until it is cleared. A query error is logged, and any ids added before it stay cached.
        if (executiveIdSet == null) {
            executiveIdSet = new TreeSet<>();
            if (taskDispatcher.getDbHelper() == null) {
                RceLog.e(TAG, "getAllExecutiveIdsFromDb db is not init");
                return executiveIdSet;
            }
            Cursor cursor = null;
            try {
                SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
                cursor = db.rawQuery("SELECT uid FROM t_staff WHERE executive_level = 1", null);
                // Friend ids are read once per load and checked with List.contains for every row.
                List<String> friendIdList = FriendTask.getInstance().getFriendIdList();
                while (cursor.moveToNext()) {
                    String id = cursor.getString(0);
                    if (friendIdList != null && friendIdList.contains(id)) {
                        continue;
                    }
                    executiveIdSet.add(id);
                }
            } catch (Exception e) {
                RceLog.e(TAG, "getAllExecutiveIdsFromDb : " + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return executiveIdSet;
    }

    /**
     * Returns true only when the cache is loaded and held the id; an unloaded cache is left
     * untouched and yields false.
     */
    public boolean removeExecutiveId(String id) {
        if (executiveIdSet != null) {
            return executiveIdSet.remove(id);
        }
        return false;
    }

    /**
     * Setting the field to null, not just clearing it, makes the next getter reload from the
     * database.
     */
    private void clearExecutiveIds() {
        if (executiveIdSet != null) {
            executiveIdSet.clear();
            executiveIdSet = null;
        }
    }

    /**
     * 保存登录用户信息
     *
     * @param info
     */
    public void saveStaffInfoToDb(StaffInfo info) {
        // Upserts the whole row, so every listed column is rewritten. A field skipped below
        // because it is null stays unbound and is stored as NULL, replacing any earlier value. The
        // alias column is not in the column list, so after the REPLACE it holds the table default.
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "saveStaffInfoToDb db is not init");
            return;
        }
        // The transaction wraps a single insert. setTransactionSuccessful is reached only when
        // every bind and the insert succeed; on an exception the error is logged, a toast is shown
        // and endTransaction discards the change.
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();
        String sql = "INSERT OR REPLACE INTO " +
                "t_staff(uid, email, name, mobile, tel, portrait_url, portrait_big_url, depart_id, " +
                "company_id, duty, version, name_pinyin_initial, name_pinyin_full, alias_pinyin_initial, alias_pinyin_full," +
                "supervisor_id,user_type, supervisor_name, state, executive_level,duty_pinyin_initial,duty_pinyin_full, int_p1, int_p2, vchar_p3, staff_no," +
                "email_state,main_org,main_duty) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,?,?,?,?,?,?,?)";
        SQLiteStatement staff = db.compileStatement(sql);
        try {
            staff.bindString(1, info.getUserId());
            if (info.getEmail() != null){
                staff.bindString(2, info.getEmail());
            }
            if (info.getName() != null) {
                staff.bindString(3, info.getName());
            }
            if (info.getMobile() != null){
                staff.bindString(4, info.getMobile());
            }
            if (info.getTel() != null){
                staff.bindString(5, info.getTel());
            }
            if (info.getPortraitUrl() != null){
                staff.bindString(6, info.getPortraitUrl());
            }
            if (info.getPortraitBigUrl() != null){
                staff.bindString(7, info.getPortraitBigUrl());
            }
            // An empty department id is stored as "0" rather than empty or NULL; saveDiffStaff and
            // updateStaffInfo apply the same rule.
            staff.bindString(8, TextUtils.isEmpty(info.getDepartmentId()) ? "0" : info.getDepartmentId());
            if (info.getCompanyId() != null){
                staff.bindString(9, info.getCompanyId());
            }
            if (info.getDuty() != null){
                staff.bindString(10, info.getDuty());
            }
            staff.bindLong(11, info.getVersion());
            // Prefers the server-supplied pinyin keywords and derives them from the name with
            // SearchUtils only when they are empty; duty keywords at parameters 21 and 22 follow
            // the same pattern.
            staff.bindString(12,
                    TextUtils.isEmpty(info.getName_keyword_initial()) ? SearchUtils.initialSearchableString(info.getName()) : info.getName_keyword_initial());
            staff.bindString(13, TextUtils.isEmpty(info.getName_keyword_full()) ? SearchUtils.fullSearchableString(info.getName()) : info.getName_keyword_full());
            // Alias pinyin is always derived from the alias the record carries.
            staff.bindString(14, SearchUtils.initialSearchableString(info.getAlias()));
            staff.bindString(15, SearchUtils.fullSearchableString(info.getAlias()));
            staff.bindString(16, TextUtils.isEmpty(info.getSupervisorId()) ? "" : info.getSupervisorId());
            staff.bindLong(17, info.getUserType().getValue());
            staff.bindString(18, TextUtils.isEmpty(info.getSupervisorName()) ? "" : info.getSupervisorName());
            staff.bindLong(19, info.getState().getValue());
            staff.bindLong(20, info.isExecutive() ? 1 : 0);
            staff.bindString(21,
                    TextUtils.isEmpty(info.getDuty_keyword_initial()) ? SearchUtils.initialSearchableString(info.getDuty()) : info.getDuty_keyword_initial());
            staff.bindString(22, TextUtils.isEmpty(info.getDuty_keyword_full()) ? SearchUtils.fullSearchableString(info.getDuty()) : info.getDuty_keyword_full());
            staff.bindLong(23, info.getExtra1());
            staff.bindLong(24, info.getExtra2());
            staff.bindString(25, info.getExtra3());
            if (!TextUtils.isEmpty(info.getStaffNo())) {
                staff.bindString(26, info.getStaffNo());
            }
            // -1 marks an unknown email state; parameter 27 then stays unbound and email_state is
            // stored as NULL.
            if (info.getEmail_state() != -1) {
                staff.bindLong(27, info.getEmail_state());
            }
            // main_org is written as JSON text, the same form the readers parse back with Gson.
            if (info.getMain_org() != null) {
                staff.bindString(28, Utils.obtoJsonStr(info.getMain_org()));
            }
            if (info.getMain_duty() != null) {
                staff.bindString(29, info.getMain_duty() == null ? "" : info.getMain_duty());
            }
            staff.executeInsert();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            RceLog.e(TAG, e.toString());
            Toast.makeText(context, "saveStaffInfoToDb() was failed", Toast.LENGTH_SHORT).show();
        } finally {
            staff.close();
            db.endTransaction();
        }
    }


    /**
     * Local-only update of both portrait URLs and the version the server returned; a uid without a
     * t_staff row is unaffected.
     */
    private void updateStaffPortrait(String userId, final String portraitUrl, final String portraitBigUrl,
                                     int newVersion) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "updateStaffPortrait db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();
        String sql = "UPDATE t_staff SET portrait_url = ?, portrait_big_url = ?, version = ?  where uid = ? ";
        SQLiteStatement statementUpdate = db.compileStatement(sql);
        statementUpdate.bindString(1, portraitUrl);
        statementUpdate.bindString(2, portraitBigUrl);
        statementUpdate.bindLong(3, newVersion);
        statementUpdate.bindString(4, userId);
        statementUpdate.executeUpdateDelete();
        statementUpdate.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Local-only update of company_id and the version returned by the server, in one transaction.
     */
    private void updateStaffCompanyId(String userId, final String companyId, int newVersion){
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "updateStaffCompanyId db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();
        String sql = "UPDATE t_staff SET company_id = ?, version = ?  where uid = ? ";
        SQLiteStatement statementUpdate = db.compileStatement(sql);
        statementUpdate.bindString(1, companyId);
        statementUpdate.bindLong(2, newVersion);
        statementUpdate.bindString(3, userId);
        statementUpdate.executeUpdateDelete();
        statementUpdate.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Looks in t_staff first and, when absent, in t_deleted_user, whose rows come back with state
     * DELETED and only name and portraits filled. Returns null when neither table has the uid.
     * Runs on the calling thread.
     */
    @Nullable
    public StaffInfo getStaffInfoFromDB(String userId) {
        List<String> ids = new ArrayList<>(1);
        ids.add(userId);
        List<StaffInfo> list = getStaffInfoList(ids);
        // An empty result sends the lookup to t_deleted_user, so a live row always wins over a
        // deleted-user row.
        if (list == null || list.isEmpty()) {
            StaffInfo deletedStaff = getDeletedStaffInfoFromDb(userId);
            if (deletedStaff != null) {
                list = new ArrayList<>();
                list.add(deletedStaff);
            }
        }
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    /**
     * Null or empty ids are answered at once with an empty list on the caller's thread; otherwise
     * the lookup runs on the work handler. The result follows the order of ids, and unknown ids
     * are simply missing.
     */
    public void getStaffInfoList(final List<String> ids, final Callback<List<StaffInfo>> callback) {
        if (ids == null || ids.size() == 0) {
            if (callback != null) {
                callback.onSuccess(new ArrayList<StaffInfo>());
            }
            return;
        }
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<StaffInfo> list = getStaffInfoList(ids);
                if (callback != null) {
                    callback.onSuccess(list);
                }
            }
        });
    }

    /**
     * 更新用户动态属性
     *
     * @param staffUserId
     */
    public void updateStaffInfo(String staffUserId) {
        // The null callback makes getStaffInfo skip its local answer, because that check requires
        // a callback, so this always goes to the server. getStaffInfoFromServer then writes the
        // result over the local row when one exists.
        getStaffInfo(staffUserId, null);
    }

    /**
     * 获取用户信息（优先本地，本地没有时从服务器获取）
     *
     * @param id
     * @param callback
     */
    public void getStaffInfo(final String id, final SimpleResultCallback<StaffInfo> callback) {
        // Answers from the database when the stored record has a non-empty name; otherwise it
        // fetches from the server on the work handler's request.
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                StaffInfo info = getStaffInfoFromDB(id);
                // A stored row with an empty name counts as missing, so it still triggers a server
                // fetch.
                if (info != null && !TextUtils.isEmpty(info.getName()) && callback != null) {
                    callback.onSuccess(info);
                } else {
                    getStaffInfoFromServer(id, new SimpleResultCallback<StaffInfo>() {
                        @Override
                        public void onSuccessOnUiThread(StaffInfo info) {
                            // A null or nameless server record is reported as STAFF_NOT_FOUND
                            // rather than passed on.
                            if (info != null && !TextUtils.isEmpty(info.getName()) && callback != null) {
                                callback.onSuccess(info);
                            } else {
                                RceLog.e(TAG, "'" + id + "' STAFF_NOT_FOUND");
                                if (callback != null) {
                                    callback.onFail(RceErrorCode.STAFF_NOT_FOUND);
                                }
                            }

                        }

                        @Override
                        public void onFailOnUiThread(RceErrorCode errorCode) {
                            // Server errors are forwarded straight to callback.onFailOnUiThread.
                            if (callback != null) {
                                callback.onFailOnUiThread(errorCode);
                            }
                            super.onFailOnUiThread(errorCode);
                        }
                    });
                }

            }
        });
    }

    /**
     * 获取机器人的用户信息（优先本地，本地没有时从服务器获取）
     * @param id
     * @param callback
     */
    public void getRobotUserInfo(final String id, final SimpleResultCallback<UserBasicInfo> callback) {
        // Reads t_robot on the work handler and, on a miss, fetches and stores the profile before
        // answering. A stored row is returned without contacting the server, so later profile
        // changes are not picked up here.
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                final UserBasicInfo info = getRobotUserInfoFromDb(id);
                if (info == null) {
                    getRobotUserInfoFromServer(id, new SimpleResultCallback<UserBasicInfo>() {
                        @Override
                        public void onSuccessOnUiThread(UserBasicInfo userBasicInfo) {
                            if (callback != null) {
                                callback.onSuccess(userBasicInfo);
                            }
                        }

                        @Override
                        public void onFailOnUiThread(RceErrorCode errorCode) {
                            super.onFailOnUiThread(errorCode);
                            if (callback != null) {
                                callback.onFail(errorCode);
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onSuccess(info);
                    }
                }
            }
        });
    }

    /**
     * Fetches basic user info and stores a non-null result in t_robot, with its pinyin search
     * strings, before passing it on; a null body is passed on as null without being stored. The
     * callback may be null.
     */
    public void getRobotUserInfoFromServer(String id, final SimpleResultCallback<UserBasicInfo> callback) {
        getUserBaseInfo(id, new SimpleResultCallback<UserBasicInfo>() {
            @Override
            public void onSuccessOnUiThread(UserBasicInfo info) {
                if (info != null) {
                    saveRobotInfoToDB(info);
                }
                if (callback != null) {
                    callback.onSuccess(info);
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * Thin GET of USER_INFO for userId; nothing is stored locally.
     */
    public void getUserBaseInfo(String userId, final SimpleResultCallback<UserBasicInfo> callback) {
        String url = String.format(USER_INFO, userId);
        taskDispatcher.getHttpClientHelper().get(url, new HttpClientHelper.Callback<UserBasicInfo>() {
            @Override
            public void onSuccess(UserBasicInfo info) {
                if (callback != null) {
                    callback.onSuccess(info);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * Reads a cached robot by uid, with columns looked up by name; returns null when there is no
     * row or the database is not ready.
     */
    public UserBasicInfo getRobotUserInfoFromDb(String id) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getRobotUserInfoFromDb db is not init");
            return null;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM t_robot WHERE uid = ?", new String[]{id});
        UserBasicInfo info = null;
        if (cursor.moveToFirst()) {
            info = new UserBasicInfo();
            info.setId(cursor.getString(cursor.getColumnIndex("uid")));
            info.setPortraitUrl(cursor.getString(cursor.getColumnIndex("portrait_url")));
            info.setName(cursor.getString(cursor.getColumnIndex("name")));
            info.setUserType(UserType.valueOf(cursor.getInt(cursor.getColumnIndex("user_type"))));
        }
        cursor.close();
        return info;
    }

    /**
     * Looks up one number against both mobile and tel and passes only the first match. When
     * nothing matches, or callback is null, no callback is made at all.
     */
    public void getStaffInfoByPhoneNumber(final String phoneNumber, final SimpleResultCallback<StaffInfo> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<String> list = new ArrayList<String>();
                list.add(phoneNumber);
                List<StaffInfo> staffInfoList = getStaffInfoListByPhoneNumber(list);
                StaffInfo info = null;
                if (staffInfoList != null && staffInfoList.size() > 0 && callback != null) {
                    info = staffInfoList.get(0);
                    callback.onSuccess(info);
                }
            }
        });
    }

    /**
     * Batch form on the work handler; the callback receives an empty list when no number matches.
     */
    public void getStaffInfoListByPhoneNumber(final List<String> phoneNumberList, final SimpleResultCallback<List<StaffInfo>> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<StaffInfo> list = getStaffInfoListByPhoneNumber(phoneNumberList);
                if (callback != null) {
                    callback.onSuccess(list);
                }
            }
        });
    }

    /**
     * Builds one IN list of quoted numbers and tests it against both mobile and tel. Example:
     * numbers 123 and 456 give WHERE t_staff.mobile IN ('123','456') OR t_staff.tel IN
     * ('123','456'). Column reads go by name, so the select list order does not matter.
     */
    private List<StaffInfo> getStaffInfoListByPhoneNumber(List<String> phoneNumberList) {
        List<StaffInfo> list = new ArrayList<>();
        if (phoneNumberList == null || phoneNumberList.isEmpty()) {
            return list;
        }
        String sql1 = "SELECT t_staff.uid,\n" +
                "       t_staff.email,\n" +
                "       t_staff.email_state,\n" +
                "       t_staff.main_org,\n" +
                "       t_staff.main_duty,\n" +
                "       t_staff.name,\n" +
                "       t_staff.mobile,\n" +
                "       t_staff.tel,\n" +
                "       t_staff.portrait_url,\n" +
                "       t_staff.portrait_big_url,\n" +
                "       t_staff.depart_id,\n" +
                "       t_staff.duty,\n" +
                "       t_staff.version,\n" +
                "       t_staff.user_type,\n" +
                "       t_depart.depart_path,\n" +
                "       t_depart.manager_id, \n" +
                "       t_depart.name AS depart_name,\n" +
                "       t_staff.alias,\n" +
                "       t_staff.supervisor_id,\n" +
                "       t_staff.supervisor_name,\n" +
                "       t_staff.executive_level\n" +
                "FROM t_staff\n" +
                "LEFT JOIN t_depart ON t_staff.depart_id = t_depart.uid\n" +
                "LEFT JOIN t_fav_contact ON t_staff.uid = t_fav_contact.contact_id \n" +
                "WHERE t_staff.mobile IN ";

        String sql2 = " OR t_staff.tel IN ";
        String phoneNumberInList = "(";
        for (int i = 0; i < phoneNumberList.size(); i++) {
            if (i > 0) {
                phoneNumberInList += ",";
            }
            phoneNumberInList += quoteSql(phoneNumberList.get(i));
        }
        phoneNumberInList += ")";

        String sql3 = " ORDER BY CASE t_staff.uid \n";
        int i = 0;
        for (String phoneNumber : phoneNumberList) {
            i++;
            sql3 += "WHEN " + quoteSql(phoneNumber) + " THEN " + i + "\n";
        }
        sql3 += "END";

        String sql = sql1 + phoneNumberInList + sql2 + phoneNumberInList + sql3;
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            StaffInfo info = new StaffInfo();
            info.setId(cursor.getString(cursor.getColumnIndex("uid")));
            info.setEmail(cursor.getString(cursor.getColumnIndex("email")));
            info.setEmail_state(cursor.getInt(cursor.getColumnIndex("email_state")));
            String mainOrgStr = cursor.getString(cursor.getColumnIndex("main_org"));
            if (mainOrgStr != null) {
                info.setMain_org(new Gson().fromJson(mainOrgStr, MainOrg.class));
            }
            info.setMain_duty(cursor.getString(cursor.getColumnIndex("main_duty")));
            info.setName(cursor.getString(cursor.getColumnIndex("name")));
            info.setMobile(cursor.getString(cursor.getColumnIndex("mobile")));
            info.setTel(cursor.getString(cursor.getColumnIndex("tel")));
            info.setPortraitUrl(cursor.getString(cursor.getColumnIndex("portrait_url")));
            info.setPortraitBigUrl(cursor.getString(cursor.getColumnIndex("portrait_big_url")));
            info.setDepartmentId(cursor.getString(cursor.getColumnIndex("depart_id")));
            info.setManagerId(cursor.getString(cursor.getColumnIndex("manager_id")));
            info.setDepartmentName(cursor.getString(cursor.getColumnIndex("depart_name")));
            info.setDuty(cursor.getString(cursor.getColumnIndex("duty")));
            info.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
            info.setUserType(UserType.valueOf(cursor.getInt(cursor.getColumnIndex("user_type"))));
            info.setDepartPath(cursor.getString(cursor.getColumnIndex("depart_path")));
            info.setAlias(cursor.getString(cursor.getColumnIndex("alias")));
            info.setSupervisorId(cursor.getString(cursor.getColumnIndex("supervisor_id")));
            info.setSupervisorName(cursor.getString(cursor.getColumnIndex("supervisor_name")));
            info.setExecutive(cursor.getInt(cursor.getColumnIndex("executive_level")) == 1 ? true : false);
            list.add(info);
        }
        cursor.close();
        return list;
    }

    /**
     * Resolves a staff the server no longer lists. A t_deleted_user row is returned synchronously
     * with state DELETED and without contacting the server. Otherwise the batch endpoint is asked
     * for this one id, and the matching entry is stored in t_deleted_user before being passed on.
     * If the reply lacks that id, no callback follows.
     */
    private void getDeletedStaffInfo(final String staffId, final Callback<StaffInfo> callback) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getDeletedStaffInfo db is not init");
            return;
        }
        String sql = "SELECT * FROM t_deleted_user where uid = ? ";
        Cursor cursor = taskDispatcher.getDbHelper().getWritableDatabase().rawQuery(sql, new String[]{staffId});
        final StaffInfo info = new StaffInfo();
        // On this path the callback is called directly on the current thread, so it must not be
        // null.
        if (cursor.moveToFirst()) {
            info.setId(staffId);
            info.setName(cursor.getString(cursor.getColumnIndex("name")));
            info.setPortraitUrl(cursor.getString(cursor.getColumnIndex("portrait_url")));
            info.setPortraitBigUrl(cursor.getString(cursor.getColumnIndex("portrait_big_url")));
            info.setState(StaffInfo.StaffState.DELETED);
            callback.onSuccess(info);
        } else {
            Map<String, Object> params = new HashMap<>();
            List<String> userIds = new ArrayList<>();
            userIds.add(staffId);
            params.put("ids", userIds);

            taskDispatcher.getHttpClientHelper().post(STAFF_BATCH, params, new HttpClientHelper.Callback<InternalStaffList>() {

                @Override
                public void onSuccess(InternalStaffList internalStaffList) {
                    if (internalStaffList != null) {
                        List<StaffInfo> staffInfoList = internalStaffList.getStaffInfoList();
                        if (staffInfoList != null) {
                            for (StaffInfo staffInfo : staffInfoList) {
                                // Only the entry whose uid equals staffId is used, and the loop
                                // stops at the first one.
                                if (staffInfo != null && staffId.equals(staffInfo.getUserId())) {
                                    saveDeletedStaff(staffInfo);
                                    if (callback != null) callback.onSuccess(staffInfo);
                                    break;
                                }
                            }
                        }
                    }
                }

                @Override
                public void onFail(RceErrorCode errorCode) {
                    if (callback != null) {
                        callback.onFail(errorCode);
                    }
                }
            });
        }

        // The cursor is closed after the request has been issued; the asynchronous result does not
        // read it.
        cursor.close();
    }

    /**
     * Synchronous counterpart without the server fallback; returns null for a null id, a missing
     * database or no row.
     */
    private StaffInfo getDeletedStaffInfoFromDb(String staffId) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getDeletedStaffInfoFromDb db is not init");
            return null;
        }
        if (staffId == null) {
            return null;
        }
        String sql = "SELECT * FROM t_deleted_user where uid = ? ";
        Cursor cursor = taskDispatcher.getDbHelper().getWritableDatabase().rawQuery(sql, new String[]{staffId});
        StaffInfo staffInfo = null;
        if (cursor.moveToFirst()) {
            staffInfo = new StaffInfo();
            staffInfo.setId(staffId);
            staffInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
            staffInfo.setPortraitUrl(cursor.getString(cursor.getColumnIndex("portrait_url")));
            staffInfo.setPortraitBigUrl(cursor.getString(cursor.getColumnIndex("portrait_big_url")));
            staffInfo.setState(StaffInfo.StaffState.DELETED);
        }
        cursor.close();
        return staffInfo;
    }

    /**
     * Sends the new invita_state through PUT; an empty staffId returns with no callback.
     */
    public void changeOpenInvitaStatus(final String staffId, int status, final SimpleResultCallback<GsonResultInfo> callback) {
        if (TextUtils.isEmpty(staffId)) {
            return;
        }
        String url = String.format(STAFF_INFO_OPEN_INVITA, staffId);
        Map<String, Object> params = new HashMap<>();
        params.put("invita_state", status);
        taskDispatcher.getHttpClientHelper().put(url, params, new HttpClientHelper.Callback<GsonResultInfo>() {
            @Override
            public void onSuccess(GsonResultInfo info) {
                if (callback != null) {
                    callback.onSuccess(info);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * 获取用户信息
     *
     * @param userId
     * @param callback
     */
    public void getStaffInfoFromServer(final String userId, final SimpleResultCallback<StaffInfo> callback) {
        // Passes no query parameters, unlike the versioned request made by the three-argument
        // getStaffInfo.
        getStaffInfoFromServer(userId, null, callback);
    }

    /**
     * An empty userId returns without calling back. A non-null record updates the local row (only
     * if one exists) before the callback; a null body produces no callback.
     */
    private void getStaffInfoFromServer(final String userId, Map<String, String> params,
                                        final SimpleResultCallback<StaffInfo> callback) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        String url = String.format(STAFF_INFO, userId);
        taskDispatcher.getHttpClientHelper().get(url, params, new HttpClientHelper.Callback<StaffInfo>() {
            @Override
            public void onSuccess(StaffInfo staffInfo) {
                if (staffInfo != null) {
                    updateStaffInfo(staffInfo);
                    if (callback != null) {
                        callback.onSuccess(staffInfo);
                    }
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                // Failures are routed: STAFF_NOT_FOUND falls back to the deleted-user lookup,
                // NOT_PERMITTED to the batch endpoint through getStaffInfoAsRestricted, and any
                // other code goes to the callback.
                if (errorCode.equals(RceErrorCode.STAFF_NOT_FOUND)) {
                    getDeletedStaffInfo(userId, callback);
                } else if (errorCode.equals(RceErrorCode.NOT_PERMITTED)) {
                    getStaffInfoAsRestricted(userId, callback);
                } else {
                    if (callback != null) {
                        callback.onFail(errorCode);
                    }
                }
            }
        });
    }

    /**
     * Two-stage lookup: localDataCallback gets whatever is stored (live or deleted), and
     * serverDataCallback gets the server's copy, requested with the local version as a query
     * parameter. For a live row the server request is issued before the local answer is delivered;
     * for a missing row the deleted-user lookup runs first.
     */
    public void getStaffInfo(final String userId,
                             final SimpleResultCallback<StaffInfo> localDataCallback,
                             final SimpleResultCallback<StaffInfo> serverDataCallback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                StaffInfo staffInfo = getStaffInfoFromDB(userId);
                if (staffInfo == null) {
                    getDeletedStaffInfo(userId, new Callback<StaffInfo>() {
                        @Override
                        public void onSuccess(StaffInfo staffInfo) {
                            if (localDataCallback != null) {
                                localDataCallback.onSuccess(staffInfo);
                            }
                            Map<String, String> params = new HashMap<>();
                            params.put("version", "" + staffInfo.getVersion());
                            getStaffInfoFromServer(userId, params, serverDataCallback);
                        }

                        @Override
                        public void onFail(RceErrorCode errorCode) {
                            localDataCallback.onFail(errorCode);
                        }
                    });
                } else {
                    Map<String, String> params = new HashMap<>();
                    // The local version goes out as a string query parameter; a stored version 12
                    // is sent as "12".
                    params.put("version", "" + staffInfo.getVersion());
                    getStaffInfoFromServer(userId, params, serverDataCallback);
                    if (localDataCallback != null) {
                        localDataCallback.onSuccess(staffInfo);
                    }
                }
            }
        });

    }

    /**
     * Synchronous batch read that keeps the order of ids: the IN list selects the rows, and ORDER
     * BY CASE gives each uid its 1-based position. Example: ids b and a yield CASE t_staff.uid
     * WHEN 'b' THEN 1 WHEN 'a' THEN 2 END, so b's row comes first. Ids without a row are absent
     * from the result, and an empty list or missing database gives an empty list.
     */
    public List<StaffInfo> getStaffInfoList(List<String> ids) {
        List<StaffInfo> infoList = new ArrayList<>();
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getStaffInfoList db is not init");
            return infoList;
        }
        if (ids == null || ids.isEmpty()) {
            return infoList;
        }
        String sql1 = "SELECT t_staff.uid,\n" +
                "       t_staff.email,\n" +
                "       t_staff.email_state,\n" +
                "       t_staff.main_org,\n" +
                "       t_staff.main_duty,\n" +
                "       t_staff.name,\n" +
                "       t_staff.mobile,\n" +
                "       t_staff.tel,\n" +
                "       t_staff.portrait_url,\n" +
                "       t_staff.portrait_big_url,\n" +
                "       t_staff.depart_id,\n" +
                "       t_staff.company_id,\n" +
                "       t_staff.duty,\n" +
                "       t_staff.version,\n" +
                "       t_staff.user_type,\n" +
                "       t_depart.depart_path,\n" +
                "       t_depart.manager_id, \n" +
                "       t_depart.name AS depart_name,\n" +
                "       t_staff.alias,\n" +
                "       t_staff.supervisor_id,\n" +
                "       t_staff.supervisor_name,\n" +
                "       t_staff.int_p1,\n" +
                "       t_staff.int_p2,\n" +
                "       t_staff.vchar_p3,\n" +
                "       t_staff.executive_level,\n" +
                "       t_staff.extra,\n" +
                "       t_staff.staff_no\n" +
                "FROM t_staff\n" +
                "LEFT JOIN t_depart ON t_staff.depart_id = t_depart.uid\n" +
                "LEFT JOIN t_fav_contact ON t_staff.uid = t_fav_contact.contact_id \n" +
                "WHERE t_staff.uid IN ";
        String idInList = "(";
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) {
                idInList += ",";
            }
            idInList += quoteSql(ids.get(i));
        }
        idInList += ")";

        String sql2 = " ORDER BY CASE t_staff.uid \n";
        int i = 0;
        for (String id : ids) {
            i++;
            sql2 += "WHEN " + quoteSql(id) + " THEN " + i + "\n";
        }
        sql2 += "END";

        // The final text is the select list, WHERE t_staff.uid IN ('b','a') for the example above,
        // and then the CASE ordering.
        String sql = sql1 + idInList + sql2;
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            StaffInfo info = new StaffInfo();
            info.setId(cursor.getString(cursor.getColumnIndex("uid")));
            info.setEmail(cursor.getString(cursor.getColumnIndex("email")));
            info.setEmail_state(cursor.getInt(cursor.getColumnIndex("email_state")));
            String mainOrgStr = cursor.getString(cursor.getColumnIndex("main_org"));
            if (mainOrgStr != null) {
                info.setMain_org(new Gson().fromJson(mainOrgStr, MainOrg.class));
            }
            info.setMain_duty(cursor.getString(cursor.getColumnIndex("main_duty")));
            info.setName(cursor.getString(cursor.getColumnIndex("name")));
            info.setMobile(cursor.getString(cursor.getColumnIndex("mobile")));
            info.setTel(cursor.getString(cursor.getColumnIndex("tel")));
            info.setPortraitUrl(cursor.getString(cursor.getColumnIndex("portrait_url")));
            info.setPortraitBigUrl(cursor.getString(cursor.getColumnIndex("portrait_big_url")));
            info.setDepartmentId(cursor.getString(cursor.getColumnIndex("depart_id")));
            info.setCompanyId(cursor.getString(cursor.getColumnIndex("company_id")));
            info.setManagerId(cursor.getString(cursor.getColumnIndex("manager_id")));
            info.setDepartmentName(cursor.getString(cursor.getColumnIndex("depart_name")));
            info.setDuty(cursor.getString(cursor.getColumnIndex("duty")));
            info.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
            info.setUserType(UserType.valueOf(cursor.getInt(cursor.getColumnIndex("user_type"))));
            info.setDepartPath(cursor.getString(cursor.getColumnIndex("depart_path")));
            info.setAlias(cursor.getString(cursor.getColumnIndex("alias")));
            info.setSupervisorId(cursor.getString(cursor.getColumnIndex("supervisor_id")));
            info.setSupervisorName(cursor.getString(cursor.getColumnIndex("supervisor_name")));
            info.setExtra1(cursor.getInt(cursor.getColumnIndex("int_p1")));
            info.setExtra2(cursor.getInt(cursor.getColumnIndex("int_p2")));
            info.setExtra3(cursor.getString(cursor.getColumnIndex("vchar_p3")));
            info.setExecutive(cursor.getInt(cursor.getColumnIndex("executive_level")) == 1 ? true : false);
            info.setExtra(cursor.getString(cursor.getColumnIndex("extra")));
            info.setStaffNo(cursor.getString(cursor.getColumnIndex("staff_no")));
            infoList.add(info);
        }
        cursor.close();
        return infoList;
    }

    /**
     * 添加星标联系人
     *
     * @param contact
     * @param callback
     */
    public void addStarContact(final String contact, final BooleanResultCallback callback) {
        // POSTs the id to the server and reports success before inserting locally.
        Map<String, Object> params = new HashMap<>();
        params.put("ids", contact);
        taskDispatcher.getHttpClientHelper().post(ADD_STAR_CONTACT, params, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo result) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
                // INSERT OR IGNORE leaves an existing star row and its timestamps untouched; a new
                // row gets only contact_id. Because this runs after the callback, code reacting to
                // it may still read the old table.
                addStarContactToDB(contact);
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * Server-only rename; the local database and the current user are not touched here
     * (updateCurrentVisitorName does that).
     */
    public void visitorModifyName(final String uid, final String name, final BooleanResultCallback callback) {
        String url = String.format(VISITOR_MODIFY_NAME, uid);
        final Map<String, Object> params = new HashMap<>();
        params.put("name", name);
        taskDispatcher.getHttpClientHelper().put(url, params, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo result) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * 更新当前登录用户信息
     * @param name
     */
    public void updateCurrentVisitorName(final String name){
        // Updates the dispatcher's current user and then the t_staff row with the new name; the
        // row update is skipped when the user has no t_staff row. getCurrentUserInfo is
        // dereferenced at once, so it must return a record.
        StaffInfo info = taskDispatcher.getCurrentUserInfo();
        info.setName(name);
        DefaultPortraitGenerate.generateDefaultAvatar(info);
        taskDispatcher.updateCurrentUserInfo(info);
        updateStaffInfo(info);
    }

    /**
     * Single statement with no explicit transaction; an existing star row is kept as is.
     */
    private void addStarContactToDB(String contact) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "addStarContactToDB db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        String sql = "INSERT OR IGNORE INTO t_fav_contact (contact_id) VALUES (?)";
        SQLiteStatement statement = db.compileStatement(sql);
        statement.bindString(1, contact);
        statement.executeInsert();
        statement.close();
    }

    /**
     * Single delete with no explicit transaction; a missing row is not an error.
     */
    private void removeStarContactFromDb(String contact) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "removeStarContactFromDb db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        String sql = "DELETE FROM t_fav_contact where contact_id = ?";
        SQLiteStatement statementUpdate = db.compileStatement(sql);
        statementUpdate.bindString(1, contact);
        statementUpdate.executeUpdateDelete();
        statementUpdate.close();
    }

    /**
     * 删除星标联系人
     *
     * @param contact
     * @param callback
     */
    public void deleteStarContact(final String contact, final BooleanResultCallback callback) {
        // Removes the star on the server and, after reporting success, deletes the local row; on
        // failure the local table is unchanged.
        String url = String.format(DELETE_STAR_CONTACT, contact);
        taskDispatcher.getHttpClientHelper().delete(url, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
                removeStarContactFromDb(contact);
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * 设置别名
     *
     * @param id
     * @param alias
     * @param callback
     */
    public void updateStaffAlias(final String id, final String alias, final BooleanResultCallback callback) {
        // After the server accepts the alias, the local alias and its pinyin columns are rewritten
        // through updateStaffAliasToDB. Unlike the alias sync, the IM display cache is not
        // refreshed here.
        String url = String.format(STAFF_UPDATE_ALIAS, id);
        Map<String, Object> params = new HashMap<>();
        params.put("alias", alias);
        taskDispatcher.getHttpClientHelper().put(url, params, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo result) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
                // A one-entry list lets the batch writer handle this single alias and its pinyin
                // strings.
                List<StaffAliasInfo> list = new ArrayList<>();
                StaffAliasInfo info = new StaffAliasInfo();
                info.setId(id);
                info.setAlias(alias);
                list.add(info);
                updateStaffAliasToDB(list);
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * 设置头像
     *
     * @param userId
     * @param portraitUrl
     * @param callback
     */
    public void updateStaffPortrait(final String userId, final String portraitUrl,
                                    final String portraitBigUrl, final BooleanResultCallback callback) {
        // On success the local portrait columns are set, after the callback has been told,
        // together with the version carried in the response.
        String url = String.format(STAFF_UPDATE_PORTRAIT, userId);
        Map<String, Object> params = new HashMap<>();
        params.put("portrait_url", portraitUrl);
        params.put("portrait_big_url", portraitBigUrl);
        taskDispatcher.getHttpClientHelper().put(url, params, new HttpClientHelper.Callback<InternalUpdateResultInfo>() {
            @Override
            public void onSuccess(InternalUpdateResultInfo internalUpdateResultInfo) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
                updateStaffPortrait(userId, portraitUrl, portraitBigUrl, internalUpdateResultInfo.getVersion());
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * 加入企业
     * @param userId
     * @param companyId
     * @param callback
     */
    public void updateStaffCompanyId(final String userId, final String companyId, final BooleanResultCallback callback){
        // PUTs company_id to the staff record. On success the callback is told first; then the
        // local row, the cached own StaffInfo and the dispatcher's current user are updated, and a
        // StaffCompanyUpdateEvent is posted. getMyStaffInfo must return a record here, because it
        // is dereferenced without a check.
        String url = String.format(STAFF_INFO, userId);
        Map<String, Object> params = new HashMap<>();
        params.put("company_id", companyId);
        taskDispatcher.getHttpClientHelper().put(url, params, new HttpClientHelper.Callback<InternalUpdateResultInfo>() {
            @Override
            public void onSuccess(InternalUpdateResultInfo internalUpdateResultInfo) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
                updateStaffCompanyId(userId, companyId, internalUpdateResultInfo.getVersion());
                StaffInfo staffInfo = CacheTask.getInstance().getMyStaffInfo();
                staffInfo.setCompanyId(companyId);
                taskDispatcher.updateCurrentUserInfo(staffInfo);
                EventBus.getDefault().post(new Event.StaffCompanyUpdateEvent());
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * Counts matches on the work handler with no department, group or id limit and passes the
     * count as an Integer through the raw Callback; callback must not be null.
     */
    public void searchALLStaff(final String keyword, final Callback callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                int count = searchAllStaffFromDb(keyword, null, null, null, null);
                callback.onSuccess(count);
            }
        });

    }

    /**
     * Counting twin of the list search: the same matching rules and scope clauses, but returning
     * count(*). The keyword is escaped with DbHelper.sqliteEscape and then substituted as text for
     * every '?', so the query has no bound arguments.
     */
    private int searchAllStaffFromDb(String keyword, String departId,
                                    String groupId, List<String> ids,
                                    SearchFilter filter) {
        List<SearchStaffInfo> infoList = new ArrayList<>();
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "searchStaffFromDb db is not init");
            return 0;
        }
        if (TextUtils.isEmpty(keyword)) {
            return 0;
        }
        keyword = DbHelper.sqliteEscape(keyword);
        if (TextUtils.isEmpty(keyword)) {
            return 0;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        // The OR block is wrapped in parentheses so that the AND scope clauses appended later
        // apply to all alternatives; sql1 supplies the closing parenthesis. '%$?%' on the full
        // pinyin columns matches only where the keyword follows a '$' in the stored string.
        String sql = "SELECT count(*) FROM t_staff " +
                "LEFT JOIN t_depart ON depart_id = t_depart.uid " +
                "WHERE ( t_staff.name LIKE '%?%' ESCAPE '/' " +
                "OR t_staff.name_pinyin_initial LIKE '%?%' ESCAPE '/' " +
                "OR t_staff.name_pinyin_full LIKE '%$?%' ESCAPE '/' " +
                "OR t_staff.alias LIKE '%?%' ESCAPE '/' " +
                "OR t_staff.alias_pinyin_initial LIKE '%?%' ESCAPE '/' " +
                "OR t_staff.alias_pinyin_full LIKE '%$?%' ESCAPE '/' " +
                "OR t_staff.staff_no = '?'";
        String sql1 = "";
        // Phone fields are searched only for keywords of 4 or more characters: ab12 also searches
        // mobile and tel, abc does not.
        if (keyword.length() >= 4) {
            sql1 = sql1 + " OR t_staff.mobile LIKE '%?%' ESCAPE '/' OR t_staff.tel LIKE '%?%' ESCAPE '/'";
        }
        // Email has no wildcards, so it matches only a whole address; SQLite LIKE ignores case for
        // ASCII letters.
        sql1 += " OR t_staff.email LIKE '?' ESCAPE '/'";
        sql += sql1 + ") ";
        // With a group id the query is rebuilt with a join on t_group_member so that group aliases
        // (galias) also match; sql1 is reused and closes the parenthesis.
        if (!TextUtils.isEmpty(groupId)) {
            String sql2 = "FROM t_staff LEFT JOIN t_depart ON t_staff.depart_id = t_depart.uid " +
                    "LEFT JOIN t_group_member ON t_staff.uid = t_group_member.staff_id " +
                    "WHERE ( t_staff.name LIKE '%?%' ESCAPE '/' " +
                    "OR t_staff.name_pinyin_initial LIKE '%?%' ESCAPE '/' " +
                    "OR t_staff.name_pinyin_full LIKE '%$?%' ESCAPE '/' " +
                    "OR t_staff.alias LIKE '%?%' ESCAPE '/' " +
                    "OR t_staff.alias_pinyin_initial LIKE '%?%' ESCAPE '/' " +
                    "OR t_staff.alias_pinyin_full LIKE '%$?%' ESCAPE '/' " +
                    "OR t_group_member.galias LIKE '%?%' ESCAPE '/' " +
                    "OR t_staff.staff_no = '?'";
            sql = "SELECT  count(*) " + sql2 + sql1 + ") ";

        }
        // depart_path LIKE '%' || 'id' || '%' keeps staff in any department whose path contains
        // the id text.
        if (!TextUtils.isEmpty(departId)) {
            sql += ("AND t_staff.depart_id IN (SELECT uid FROM t_depart WHERE depart_path like '%' || " + quoteSql(departId) + " || '%' )");
        }
        if (!TextUtils.isEmpty(groupId)) {
            sql += ("AND t_group_member.group_id = " + quoteSql(groupId));
        }
        if (ids != null && ids.size() > 0) {
            sql += " AND t_staff.uid IN (";
            for (int i = 0; i < ids.size(); i++) {
                String s = ids.get(i);
                if (i != ids.size() - 1) {
                    sql += quoteSql(s) + ", ";
                } else {
                    sql += quoteSql(s) + " ";
                }
            }
            sql += " )";
        }
        // With no scope at all, visibility depends on the signed-in user. Non-visitors see
        // user_type 0 plus user_type 1 entries that are friends; visitors see friends only. With
        // no cached own record, no restriction is added.
        if (TextUtils.isEmpty(departId) && TextUtils.isEmpty(groupId) && (ids == null || ids.size() == 0)) {
            StaffInfo info = CacheTask.getInstance().getMyStaffInfo();
            if (info != null) {
                if (!UserType.VISITOR.equals(info.getUserType())) {
                    sql += "AND (t_staff.user_type = 0 OR (t_staff.user_type = 1  AND t_staff.uid IN (SELECT uid FROM t_friends)))";
                } else {
                    sql += "AND t_staff.uid IN (SELECT uid FROM t_friends)";
                }
            }
        }
        // '?' here is a text marker, not a bind parameter: every occurrence, including the one
        // inside '%$?%', becomes the escaped keyword.
        Cursor cursor = db.rawQuery(sql.replace("?", keyword), null);
        // count(*) always yields exactly one row, so position 0 is read directly.
        cursor.moveToPosition(0);
        int count = (int) cursor.getLong(0);
        cursor.close();
        return count;
    }

    /**
     * Paged search across all visible staff: length becomes the LIMIT and offset the OFFSET.
     */
    public void searchStaff(String keyword, int length, int offset,
                            SimpleResultCallback<List<SearchStaffInfo>> callback) {
        searchStaffFromDb(keyword, null, null, null, callback, null, length, offset);
    }

    public void searchStaff(String keyword, int length, int offset,
                            SimpleResultCallback<List<SearchStaffInfo>> callback, SearchFilter filter) {
        searchStaffFromDb(keyword, null, null, null, callback, filter, length, offset);
    }

    /**
     * Restricts the search to the given uids; an empty list fails with ARGUMENT_ERROR before
     * anything is queued.
     */
    public void searchStaffInList(String keyword, List<String> ids,
                                  SimpleResultCallback<List<SearchStaffInfo>> callback) {
        if (ids == null || ids.size() == 0) {
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            }
            return;
        }
        searchStaffFromDb(keyword, null, null, ids, callback, null, -1, -1);
    }

    public void searchStaffFromDepartment(String keyword, String departId,
                                          SimpleResultCallback<List<SearchStaffInfo>> callback) {
        if (TextUtils.isEmpty(departId)) {
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            }
        }
        searchStaffFromDb(keyword, departId, null, null, callback, null, -1, -1);
    }

    /**
     * Both a department and an id list are required; either one missing fails with ARGUMENT_ERROR.
     */
    public void searchStaffFromDepartmentAndInList(String keyword, String departId,
                                                   List<String> ids,
                                                   SimpleResultCallback<List<SearchStaffInfo>> callback) {
        if (TextUtils.isEmpty(departId)) {
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            }
            return;
        }
        if (ids == null || ids.size() == 0) {
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            }
            return;
        }
        searchStaffFromDb(keyword, departId, null, ids, callback, null, -1, -1);
    }

    /**
     * Needs both a group id and a keyword; results can include matches on the member's group
     * alias.
     */
    public void searchStaffFromGroup(String keyword, String groupId,
                                     SimpleResultCallback<List<SearchStaffInfo>> callback) {
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(keyword)) {
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            }
            return;
        }
        searchStaffFromDb(keyword, null, groupId, null, callback, null, -1, -1);
    }

    /**
     * Async bridge: an empty keyword fails at once when there is a callback. The query runs on the
     * work handler only when a callback exists, and the list goes to callback.onSuccess from that
     * thread.
     */
    private void searchStaffFromDb(final String keyword, final String departId,
                                   final String groupId, final List<String> ids,
                                   final SimpleResultCallback<List<SearchStaffInfo>> callback,
                                   final SearchFilter filter, final int count, final int offset) {
        if (TextUtils.isEmpty(keyword)) {
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR);
                return;
            }
        }
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    List<SearchStaffInfo> list = searchStaffFromDb(keyword, departId, groupId, ids, filter, count, offset);
                    callback.onSuccess(list);
                }
            }
        });
    }

    /**
     * Paged duty search: one SearchStaffInfo per distinct matching duty, carrying the number of
     * staff who hold it.
     */
    public void searchPosition(String keyword, final int count, final int offset, SimpleResultCallback<List<SearchStaffInfo>> callback) {
        if (TextUtils.isEmpty(keyword)) {
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR);
                return;
            }
        }
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    List<SearchStaffInfo> list = searchPositionFromDb(keyword, count, offset);
                    callback.onSuccess(list);
                }
            }
        });

    }

    /**
     * Counts distinct matching duties on the work handler; callback must not be null.
     */
    public void searchPositionTotalCount(String keyword, final Callback callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                int count = searchTotalPositionFromDb(keyword);
                callback.onSuccess(count);
            }
        });

    }

    /**
     * Like searchPosition, but each result groups the duty with every staff member who holds it.
     */
    public void searchPositionInfosFromDb(String keyword, final int count, final int offset, SimpleResultCallback<List<SearchPositionInfo>> callback) {
        if (TextUtils.isEmpty(keyword)) {
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR);
                return;
            }
        }
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    List<SearchPositionInfo> list = searchPositionInfosFromDb(keyword, count, offset);
                    callback.onSuccess(list);
                }
            }
        });

    }

    /**
     * Lists staff whose duty equals the given text exactly, with no pattern matching.
     */
    public void searchStaffInDuty(final String duty, SimpleResultCallback<List<SearchStaffInfo>> callback) {
        if (TextUtils.isEmpty(duty)) {
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR);
                return;
            }
        }
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    List<SearchStaffInfo> list = searchStaffInPositionFromDb(duty);
                    callback.onSuccess(list);
                }
            }
        });

    }

    /**
     * The inner query groups matches by duty, so the outer count(*) counts distinct duties, not
     * staff. Example: three matching staff with duty X and one with duty Y give 2.
     */
    private int searchTotalPositionFromDb(String keyword) {
        List<SearchStaffInfo> infoList = new ArrayList<>();
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "searchTotalPositionFromDb db is not init");
            return 0;
        }
        if (TextUtils.isEmpty(keyword)) {
            return 0;
        }
        keyword = DbHelper.sqliteEscape(keyword);
        if (TextUtils.isEmpty(keyword)) {
            return 0;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        String sql = "SELECT count(*) From (SELECT *  FROM t_staff WHERE (t_staff.duty LIKE '%?%' ESCAPE '/' " +
                "OR t_staff.duty_pinyin_initial LIKE '%?%' ESCAPE '/' OR t_staff.duty_pinyin_full LIKE '%$?%' ESCAPE '/') GROUP BY t_staff.duty )";
        sql = sql.replace("?", keyword);
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToPosition(0);
        int count = (int) cursor.getLong(0);
        cursor.close();
        return count;
    }

    /**
     * One row per matching duty through GROUP BY. count(t_staff.uid) is the number of staff
     * holding that duty, while uid, name, alias and portrait come from whichever member of the
     * group SQLite picks for bare columns.
     */
    private List<SearchStaffInfo> searchPositionFromDb(String keyword, int count, int offset) {
        List<SearchStaffInfo> infoList = new ArrayList<>();
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "searchPositionFromDb db is not init");
            return infoList;
        }
        if (TextUtils.isEmpty(keyword)) {
            return infoList;
        }
        String escapedKeyword = DbHelper.sqliteEscape(keyword);
        if (TextUtils.isEmpty(escapedKeyword)) {
            return infoList;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        // REPLACE strips '|' from duty_pinyin_full, so the ORDER BY compares the letters alone;
        // uid breaks ties.
        String sql = "SELECT t_staff.uid, t_staff.name, t_staff.alias, t_staff.portrait_url, t_staff.duty, count(t_staff.uid),  t_staff.executive_level, REPLACE(t_staff.duty_pinyin_full,'|','') as full, t_staff.mobile FROM t_staff WHERE " +
                "(t_staff.duty LIKE '%?%' ESCAPE '/' " +
                "OR t_staff.duty_pinyin_initial LIKE '%?%' ESCAPE '/' " +
                "OR t_staff.duty_pinyin_full LIKE '%$?%' ESCAPE '/') " +
                "GROUP BY t_staff.duty ORDER BY full ASC, t_staff.uid ASC";
        // Limit and Offset are appended before the '?' substitution; being numbers, they contain
        // no '?'.
        sql += " Limit " + count + " Offset " + offset;
        sql = sql.replace("?", escapedKeyword);
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            SearchStaffInfo info = new SearchStaffInfo();
            info.setId(cursor.getString(0));
            info.setName(cursor.getString(1));
            info.setAlias(cursor.getString(2));
            info.setPortraitUrl(cursor.getString(3));
            String duty = cursor.getString(4);
            info.setPosition(duty);
            info.setCount(cursor.getInt(5));
            info.setExecutive(cursor.getInt(6) == 1);
            info.setPhoneNumber(cursor.getString(8));
            // Name and alias match positions are zeroed because the hit is on the duty.
            info.setNameMatchStart(0);
            info.setNameMatchEnd(0);
            info.setAliasMatchStart(0);
            info.setAliasMatchEnd(0);
            if (duty != null) {
                // getEnd() is stored plus one: a range from 2 to 3 becomes start 2 and end 4.
                SearchUtils.Range positionRange = SearchUtils.rangeOfKeyword(duty, keyword);
                if (positionRange != null) {
                    info.setPositionMatchStart(positionRange.getStart());
                    info.setPositionMatchEnd(positionRange.getEnd() + 1);
                }
            }
            infoList.add(info);
        }
        cursor.close();
        return infoList;
    }

    /**
     * Builds one SearchPositionInfo per duty and fills it with every staff member of that duty
     * through searchStaffInPositionFromDb. Because the SQL groups by duty, each row carries a
     * different duty; the lastDuty check merges consecutive rows only when they repeat one.
     */
    private List<SearchPositionInfo> searchPositionInfosFromDb(String keyword, int count, int offset) {

        List<SearchPositionInfo> infoList = new ArrayList<>();
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "searchPositionInfosFromDb db is not init");
            return infoList;
        }
        if (TextUtils.isEmpty(keyword)) {
            return infoList;
        }
        String escapedKeyword = DbHelper.sqliteEscape(keyword);
        if (TextUtils.isEmpty(escapedKeyword)) {
            return infoList;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        String sql = "SELECT t_staff.uid, t_staff.name, t_staff.alias, t_staff.portrait_url, t_staff.duty, count(t_staff.uid),  t_staff.executive_level, REPLACE(t_staff.duty_pinyin_full,'|','') as full, t_staff.mobile FROM t_staff WHERE " +
                "(t_staff.duty LIKE '%?%' ESCAPE '/' " +
                "OR t_staff.duty_pinyin_initial LIKE '%?%' ESCAPE '/' " +
                "OR t_staff.duty_pinyin_full LIKE '%$?%' ESCAPE '/') " +
                "GROUP BY t_staff.duty ORDER BY full ASC, t_staff.uid ASC";
        sql += " Limit " + count + " Offset " + offset;
        sql = sql.replace("?", escapedKeyword);
        Cursor cursor = db.rawQuery(sql, null);
        String lastDuty = "";
        SearchPositionInfo searchPositionInfo = null;
        while (cursor.moveToNext()) {
            String duty = cursor.getString(4);
            // lastDuty starts empty and searchPositionInfo null, so the first row always creates
            // an entry.
            if (searchPositionInfo == null || !lastDuty.equals(duty)) {
                searchPositionInfo = new SearchPositionInfo();
                searchPositionInfo.setPosition(duty);
                if (duty != null) {
                    SearchUtils.Range positionRange = SearchUtils.rangeOfKeyword(duty, keyword);
                    if (positionRange != null) {
                        searchPositionInfo.setPositionMatchStart(positionRange.getStart());
                        searchPositionInfo.setPositionMatchEnd(positionRange.getEnd() + 1);
                    }
                }
                infoList.add(searchPositionInfo);
            }
            // This is a separate query per duty row, so a page of 5 duties runs 1 + 5 = 6 queries.
            List<SearchStaffInfo> staffInfos = searchStaffInPositionFromDb(duty);
            for (SearchStaffInfo staffInfo : staffInfos) {
                searchPositionInfo.addSearchStaffInfos(staffInfo);
            }
            // Set from the grouped count column of the current row, which is that duty's staff
            // total.
            searchPositionInfo.setStaffCount(cursor.getInt(5));
            lastDuty = duty;
        }
        cursor.close();
        return infoList;
    }

    /**
     * Exact-match lookup of all staff with this duty, ordered by full name pinyin. Single quotes
     * in the duty are doubled before it replaces '?', so R'D becomes 'R''D' in the WHERE clause.
     * The match range is computed against the duty itself.
     */
    private List<SearchStaffInfo> searchStaffInPositionFromDb(String duty) {
        List<SearchStaffInfo> infoList = new ArrayList<>();
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "searchStaffInPositionFromDb db is not init");
            return infoList;
        }
        if (TextUtils.isEmpty(duty)) {
            return infoList;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        String sql = "SELECT t_staff.uid, t_staff.name, t_staff.alias, t_staff.portrait_url, t_staff.duty,  t_staff.executive_level, REPLACE(t_staff.duty_pinyin_full,'|','') as full, t_staff.mobile FROM t_staff WHERE " +
                "t_staff.duty = '?' ";
        sql += " ORDER BY t_staff.name_pinyin_full ASC";
        String escapedDuty = duty.replace("'", "''");
        if (TextUtils.isEmpty(escapedDuty)) {
            return infoList;
        }
        sql = sql.replace("?", escapedDuty);
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            SearchStaffInfo info = new SearchStaffInfo();
            info.setId(cursor.getString(0));
            info.setName(cursor.getString(1));
            info.setAlias(cursor.getString(2));
            info.setPortraitUrl(cursor.getString(3));
            String dutyResult = cursor.getString(4);
            info.setPosition(dutyResult);
            info.setExecutive(cursor.getInt(5) == 1);
            info.setPhoneNumber(cursor.getString(7));
            info.setNameMatchStart(0);
            info.setNameMatchEnd(0);
            info.setAliasMatchStart(0);
            info.setAliasMatchEnd(0);
            if (dutyResult != null) {
                SearchUtils.Range positionRange = SearchUtils.rangeOfKeyword(dutyResult, duty);
                if (positionRange != null) {
                    info.setPositionMatchStart(positionRange.getStart());
                    info.setPositionMatchEnd(positionRange.getEnd() + 1);
                }
            }
            infoList.add(info);

        }
        cursor.close();
        return infoList;
    }

    /**
     * Synchronous searches for callers in this package; each delegates to the full
     * searchStaffFromDb with no paging and no filter.
     */
    List<SearchStaffInfo> searchStaff(String keyword) {
        return searchStaffFromDb(keyword, null, null);
    }

    /**
     * An empty department id returns an empty list rather than an unscoped search.
     */
    List<SearchStaffInfo> searchStaffFromDepartment(String keyword, String departId) {
        if (TextUtils.isEmpty(departId)) {
            return new ArrayList<>();
        }
        return searchStaffFromDb(keyword, departId, null);
    }

    /**
     * 搜索分组下的联系人
     */
    List<SearchStaffInfo> searchStaffFromGroup(String groupId, String keyword) {
        // Takes groupId first and keyword second, the reverse of the other overloads.
        return searchStaffFromDb(keyword, null, groupId, null, null, -1, -1);
    }

    /**
     * Public synchronous form; an empty id list returns an empty list.
     */
    public List<SearchStaffInfo> searchStaffInList(String keyword, List<String> ids) {
        if (ids == null || ids.size() == 0) {
            return new ArrayList<>();
        }
        return searchStaffFromDb(keyword, null, ids);
    }

    List<SearchStaffInfo> searchStaffFromDepartmentAndInList(String keyword, String departId,
                                                             List<String> ids) {
        if (TextUtils.isEmpty(departId)) {
            return new ArrayList<>();
        }
        if (ids == null || ids.size() == 0) {
            return new ArrayList<>();
        }
        return searchStaffFromDb(keyword, departId, ids);
    }

    private List<SearchStaffInfo> searchStaffFromDb(String keyword, String departId, List<String> ids) {
        return searchStaffFromDb(keyword, departId, null, ids, null, -1, -1);
    }

    /**
     * Core staff search. Name, name pinyin, alias and alias pinyin match anywhere, staff_no
     * matches exactly, phone fields match for keywords of 4 or more characters, and email must
     * match whole; group aliases are added when a group is given. Scope clauses are appended, and
     * results are sorted by full name pinyin, then uid. Match ranges use the original, unescaped
     * keyword.
     */
    private List<SearchStaffInfo> searchStaffFromDb(String keyword, String departId,
                                                    String groupId, List<String> ids,
                                                    SearchFilter filter, int count, int offset) {
        List<SearchStaffInfo> infoList = new ArrayList<>();
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "searchStaffFromDb db is not init");
            return infoList;
        }
        if (TextUtils.isEmpty(keyword)) {
            return infoList;
        }
        String escapedKeyword = DbHelper.sqliteEscape(keyword);
        if (TextUtils.isEmpty(escapedKeyword)) {
            return infoList;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        String sql1 = "";
        // The length test is made on the escaped keyword, not the original.
        if (escapedKeyword.length() >= 4) {
            sql1 = sql1 + " OR t_staff.mobile LIKE '%?%' ESCAPE '/' OR t_staff.tel LIKE '%?%' ESCAPE '/'";
        }
        sql1 += " OR t_staff.email LIKE '?' ESCAPE '/'";
        String sql;
        if (TextUtils.isEmpty(groupId)) {
            sql = "SELECT t_staff.uid, t_staff.name, t_staff.alias, t_depart.name, t_staff.portrait_url " +
                    ", t_staff.executive_level, REPLACE(t_staff.name_pinyin_full,'|','') as full, t_staff.mobile, t_staff.email " +
                    "FROM t_staff " +
                    "LEFT JOIN t_depart ON depart_id = t_depart.uid " +
                    "WHERE ( t_staff.name LIKE '%?%' ESCAPE '/' " +
                    "OR t_staff.name_pinyin_initial LIKE '%?%' ESCAPE '/' " +
                    "OR t_staff.name_pinyin_full LIKE '%$?%' ESCAPE '/' " +
                    "OR t_staff.alias LIKE '%?%' ESCAPE '/' " +
                    "OR t_staff.alias_pinyin_initial LIKE '%?%' ESCAPE '/' " +
                    "OR t_staff.alias_pinyin_full LIKE '%$?%' ESCAPE '/' " +
                    "OR t_staff.staff_no = '?'" + sql1 + ") ";
        } else {
            // The group variant also selects t_group_member.galias; the reader below detects it
            // with getColumnIndex, which returns -1 when the column is absent.
            sql = "SELECT t_staff.uid, t_staff.name, t_staff.alias, t_depart.name, t_staff.portrait_url " +
                    ", t_staff.executive_level, REPLACE(t_staff.name_pinyin_full,'|','') as full, t_group_member.galias, t_staff.mobile, t_staff.email " +
                    "FROM t_staff LEFT JOIN t_depart ON t_staff.depart_id = t_depart.uid " +
                    "LEFT JOIN t_group_member ON t_staff.uid = t_group_member.staff_id " +
                    "WHERE ( t_staff.name LIKE '%?%' ESCAPE '/' " +
                    "OR t_staff.name_pinyin_initial LIKE '%?%' ESCAPE '/' " +
                    "OR t_staff.name_pinyin_full LIKE '%$?%' ESCAPE '/' " +
                    "OR t_staff.alias LIKE '%?%' ESCAPE '/' " +
                    "OR t_staff.alias_pinyin_initial LIKE '%?%' ESCAPE '/' " +
                    "OR t_staff.alias_pinyin_full LIKE '%$?%' ESCAPE '/' " +
                    "OR t_group_member.galias LIKE '%?%' ESCAPE '/' " +
                    "OR t_staff.staff_no = '?'" + sql1 + ") ";
        }
        // Scope clauses begin with AND and attach after the parenthesised OR block, so they
        // restrict every match.
        if (!TextUtils.isEmpty(departId)) {
            sql += ("AND t_staff.depart_id IN (SELECT uid FROM t_depart WHERE depart_path like '%' || " + quoteSql(departId) + " || '%' )");
        }
        if (!TextUtils.isEmpty(groupId)) {
            sql += ("AND t_group_member.group_id = " + quoteSql(groupId));
        }
        if (ids != null && ids.size() > 0) {
            sql += " AND t_staff.uid IN (";
            for (int i = 0; i < ids.size(); i++) {
                String s = ids.get(i);
                if (i != ids.size() - 1) {
                    sql += quoteSql(s) + ", ";
                } else {
                    sql += quoteSql(s) + " ";
                }
            }
            sql += " )";
        }

        // Visibility rules apply only to unscoped searches, as in the counting query.
        if (TextUtils.isEmpty(departId) && TextUtils.isEmpty(groupId) && (ids == null || ids.size() == 0)) {
            StaffInfo info = CacheTask.getInstance().getMyStaffInfo();
            if (info != null) {
                if (!UserType.VISITOR.equals(info.getUserType())) {
                    sql += "AND (t_staff.user_type = 0 OR (t_staff.user_type = 1  AND t_staff.uid IN (SELECT uid FROM t_friends)))";
                } else {
                    sql += "AND t_staff.uid IN (SELECT uid FROM t_friends)";
                }
            }
        }
        sql += " ORDER BY full asc, t_staff.uid asc";

        // A count of -1 disables paging; any other value adds LIMIT count OFFSET offset.
        if (count != -1) {
            sql += (" Limit " + count + " Offset " + offset);
        }
        // Substitution happens last, after every clause has been appended.
        sql = sql.replace("?", escapedKeyword);
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            SearchStaffInfo info = new SearchStaffInfo();
            info.setId(cursor.getString(0));
            String name = cursor.getString(1);
            info.setName(name);
            if (name != null) {
                SearchUtils.Range range = SearchUtils.rangeOfKeyword(name, keyword);
                if (range != null) {
                    info.setNameMatchStart(range.getStart());
                    info.setNameMatchEnd(range.getEnd() + 1);
                }
            }
            String alias = cursor.getString(2);
            int columnIndex = cursor.getColumnIndex("galias");
            String galias = null;
            if (columnIndex != -1) {
                galias = cursor.getString(columnIndex);
            }
            // A personal alias wins over the group alias; the group alias is shown only when no
            // personal one exists.
            if (!TextUtils.isEmpty(alias)) {
                info.setAlias(alias);
                SearchUtils.Range range = SearchUtils.rangeOfKeyword(alias, keyword);
                if (range != null) {
                    info.setAliasMatchStart(range.getStart());
                    info.setAliasMatchEnd(range.getEnd() + 1);
                }
            } else {
                if (!TextUtils.isEmpty(galias)) {
                    info.setAlias(galias);
                    SearchUtils.Range range = SearchUtils.rangeOfKeyword(galias, keyword);
                    if (range != null) {
                        info.setAliasMatchStart(range.getStart());
                        info.setAliasMatchEnd(range.getEnd() + 1);
                    }
                }

            }
            // A start still at -1 after the range step is rewritten to -2, both for the name and
            // for the alias.
            if (info.getNameMatchStart() == -1) {
                info.setNameMatchStart(-2);
            }
            if (info.getAliasMatchStart() == -1) {
                info.setAliasMatchStart(-2);
            }
            // Department name is column 3 from the LEFT JOIN, so staff without a matching
            // department get null.
            info.setDepartName(cursor.getString(3));
            info.setPortraitUrl(cursor.getString(4));
            info.setExecutive(cursor.getInt(5) == 1);

            // The filter runs after the row is fully built; rows it rejects are dropped, so a page
            // can hold fewer than count rows.
            if (filter == null) {
                infoList.add(info);
            } else {
                if (filter != null && filter.filter(info)) {
                    infoList.add(info);
                }
            }
        }
        cursor.close();
        return infoList;
    }

    /**
     * Paged search over staff plus the one robot whose uid is fileRobotId, run on the work
     * handler; callback must not be null.
     */
    public void searchStaffAndFileRobotFromDb(final String keyword, final String fileRobotId,
                                              final int length, final int offset, final SimpleResultCallback<List<SearchStaffInfo>> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<SearchStaffInfo> list = searchStaffAndFileRobotFromDb(keyword, fileRobotId, length, offset);
                callback.onSuccess(list);
            }
        });

    }

    /**
     * Counting companion of the above; the count is passed as an Integer.
     */
    public void searchALLStaffAndFileRobotFromDb(final String keyword, final String fileRobotId, final Callback callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                int count = searchStaffAndFileCount(keyword, fileRobotId);
                callback.onSuccess(count);
            }
        });

    }

    /**
     * 统计联系人和文件助手的搜索结果数
     */
    private int searchStaffAndFileCount(String keyword, String fileRobotId) {
        // Adds up the count column of every row the UNION query returns (the staff part and the
        // robot part).
        int count = 0;
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "searchStaffAndFileRobotFromDb db is not init");
            return count;
        }
        if (TextUtils.isEmpty(keyword)) {
            return count;
        }
        keyword = DbHelper.sqliteEscape(keyword);
        if (TextUtils.isEmpty(keyword)) {
            return count;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        String sql = getAllStaffCountSearchSql(keyword, fileRobotId);
        Cursor cursor = db.rawQuery(sql.replace("?", keyword), null);

        while (cursor.moveToNext()) {
            count = count + (int) cursor.getLong(0);
        }
        cursor.close();
        return count;
    }

    /**
     * 搜索联系人和文件助手
     *
     * @param keyword
     */
    private List<SearchStaffInfo> searchStaffAndFileRobotFromDb(String keyword, String fileRobotId, int length, int offset) {
        // Reads the UNION query built by getStaffSearchSql. Robot rows carry NULL alias, executive
        // flag and department, so they come back with no alias and not marked executive. Rows with
        // an empty uid are skipped.
        List<SearchStaffInfo> infoList = new ArrayList<>();
        if (taskDispatcher.getDbHelper() == null) {
            return infoList;
        }
        if (TextUtils.isEmpty(keyword)) {
            return infoList;
        }
        String escapedKeyword = DbHelper.sqliteEscape(keyword);
        if (TextUtils.isEmpty(escapedKeyword)) {
            return infoList;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        String sql = getStaffSearchSql(escapedKeyword, fileRobotId);
        // Paging is appended after ORDER BY, so it applies to the merged, sorted list of staff and
        // robot.
        sql += "" + " Limit " + length + " Offset " + offset;
        Cursor cursor = db.rawQuery(sql.replace("?", escapedKeyword), null);
        while (cursor.moveToNext()) {
            SearchStaffInfo info = new SearchStaffInfo();
            info.setId(cursor.getString(0));
            String name = cursor.getString(1);
            info.setName(name);
            if (name != null) {
                SearchUtils.Range range = SearchUtils.rangeOfKeyword(name, keyword);
                if (range != null) {
                    info.setNameMatchStart(range.getStart());
                    info.setNameMatchEnd(range.getEnd() + 1);
                }
            }
            info.setPortraitUrl(cursor.getString(2));
            String alias = cursor.getString(3);
            if (!TextUtils.isEmpty(alias)) {
                info.setAlias(alias);
                SearchUtils.Range range = SearchUtils.rangeOfKeyword(alias, keyword);
                if (range != null) {
                    info.setAliasMatchStart(range.getStart());
                    info.setAliasMatchEnd(range.getEnd() + 1);
                }
            }
            if (info.getNameMatchStart() == -1) {
                info.setNameMatchStart(-2);
            }
            if (info.getAliasMatchStart() == -1) {
                info.setAliasMatchStart(-2);
            }
            boolean isExecutive = cursor.getInt(4) == 1;
            info.setExecutive(isExecutive);
            info.setDepartName(cursor.getString(5));
            if (!TextUtils.isEmpty(info.getId())) {
                infoList.add(info);
            }
        }
        cursor.close();
        return infoList;
    }


    /**
     * Builds two count queries joined by UNION: staff matches under the same visibility rules as
     * the list search, and the robot matched by name or name pinyin with uid fixed to fileRobotId.
     * keyword must already be escaped; its length decides whether phone fields are searched.
     */
    @NonNull
    private String getAllStaffCountSearchSql(String keyword, String fileRobotId) {
        String sql = "";
        sql += "SELECT count(*) FROM t_staff " +
                "LEFT JOIN t_depart ON depart_id = t_depart.uid " +
                "WHERE (t_staff.name LIKE '%?%' ESCAPE '/' " +
                "OR t_staff.name_pinyin_initial LIKE '%?%' ESCAPE '/' " +
                "OR t_staff.name_pinyin_full LIKE '%$?%' ESCAPE '/' " +
                "OR t_staff.alias LIKE '%?%' ESCAPE '/' " +
                "OR t_staff.alias_pinyin_initial LIKE '%?%' ESCAPE '/' " +
                "OR t_staff.alias_pinyin_full LIKE '%$?%' ESCAPE '/' " +
                "OR t_staff.staff_no = '?'";
        String sql1 = "";
        if (keyword.length() >= 4) {
            sql1 = sql1 + " OR t_staff.mobile LIKE '%?%' ESCAPE '/' OR t_staff.tel LIKE '%?%' ESCAPE '/'";
        }
        sql1 += " OR t_staff.email LIKE '?' ESCAPE '/') ";
        sql += sql1;
        StaffInfo info = CacheTask.getInstance().getMyStaffInfo();
        if (info != null) {
            if (!UserType.VISITOR.equals(info.getUserType())) {
                sql += "AND (t_staff.user_type = 0 OR (t_staff.user_type = 1  AND t_staff.uid IN (SELECT uid FROM t_friends)))";
            } else {
                sql += "AND t_staff.uid IN (SELECT uid FROM t_friends)";
            }
        }

        sql += " union ";
        sql += "SELECT count(*) FROM t_robot " +
                "WHERE  (name LIKE '%?%' ESCAPE '/' " +
                "OR name_pinyin_initial LIKE '%?%' ESCAPE '/' " +
                "OR name_pinyin_full LIKE '%?%' ESCAPE '/') " +
                "AND uid = " + quoteSql(fileRobotId);
        return sql;
    }

    /**
     * Both SELECTs of the UNION must keep the same column order: uid, name, portrait, alias,
     * executive flag, department name, full pinyin. The final ORDER BY full sorts the two parts
     * together.
     */
    @NonNull
    private String getStaffSearchSql(String keyword, String fileRobotId) {
        String sql = "";
        sql += "SELECT t_staff.uid, t_staff.name, t_staff.portrait_url, t_staff.alias, t_staff.executive_level, t_depart.name" +
                ",REPLACE(t_staff.name_pinyin_full,'|',''" +
                ") as full " +
                "FROM t_staff " +
                "LEFT JOIN t_depart ON depart_id = t_depart.uid " +
                "WHERE (t_staff.name LIKE '%?%' ESCAPE '/' " +
                "OR t_staff.name_pinyin_initial LIKE '%?%' ESCAPE '/' " +
                "OR t_staff.name_pinyin_full LIKE '%$?%' ESCAPE '/' " +
                "OR t_staff.alias LIKE '%?%' ESCAPE '/' " +
                "OR t_staff.alias_pinyin_initial LIKE '%?%' ESCAPE '/' " +
                "OR t_staff.alias_pinyin_full LIKE '%$?%' ESCAPE '/' " +
                "OR t_staff.staff_no = '?'";

        String sql1 = "";
        if (keyword.length() >= 4) {
            sql1 = sql1 + " OR t_staff.mobile LIKE '%?%' ESCAPE '/' OR t_staff.tel LIKE '%?%' ESCAPE '/'";
        }
        sql1 += " OR t_staff.email LIKE '?' ESCAPE '/') ";
        sql += sql1;
        StaffInfo info = CacheTask.getInstance().getMyStaffInfo();
        if (info != null) {
            if (!UserType.VISITOR.equals(info.getUserType())) {
                sql += "AND (t_staff.user_type = 0 OR (t_staff.user_type = 1  AND t_staff.uid IN (SELECT uid FROM t_friends)))";
            } else {
                sql += "AND t_staff.uid IN (SELECT uid FROM t_friends)";
            }
        }

        sql += " union ";
        // NULL placeholders keep the robot SELECT at the staff SELECT's seven columns; its pinyin
        // match uses '%?%' without the '$' marker.
        sql += "SELECT uid, name, portrait_url, null, null, null,REPLACE(name_pinyin_full,'|',''" +
                ") as full FROM t_robot " +
                "WHERE  (name LIKE '%?%' ESCAPE '/' " +
                "OR name_pinyin_initial LIKE '%?%' ESCAPE '/' " +
                "OR name_pinyin_full LIKE '%?%' ESCAPE '/') " +
                "AND uid = " + quoteSql(fileRobotId);
        sql += " ORDER BY " + "full " + "asc";
        return sql;
    }

    /**
     * Runs the robot search on the calling thread and passes the list straight to
     * callback.onSuccess.
     */
    public void searchRobotFromDB(String keyword, SimpleResultCallback<List<UserBasicInfo>> callback) {
        List<UserBasicInfo> list = searchRobotFromDB(keyword);
        callback.onSuccess(list);
    }

    /**
     * Asks the server for a robot matching the keyword. The callback's OnUiThread methods are
     * called directly, so callback must not be null.
     */
    public void searchRobotServer(String keyword, final SimpleResultCallback<UserBasicInfo> callback) {
        String url = String.format(STAFF_SEARCH_ROBOT, Uri.encode(keyword));
        taskDispatcher.getHttpClientHelper().get(url, new HttpClientHelper.Callback<UserBasicInfo>() {
            @Override
            public void onSuccess(UserBasicInfo userBasicInfo) {
                callback.onSuccessOnUiThread(userBasicInfo);
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                callback.onFailOnUiThread(errorCode);
            }
        });
    }

    /**
     * Local robot search by name, name initials or full pinyin; the keyword is escaped before it
     * replaces each '?', and the name match range is stored with its end plus one.
     */
    private ArrayList<UserBasicInfo> searchRobotFromDB(String keyword) {
        ArrayList<UserBasicInfo> robots = new ArrayList<>();
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "searchRobotFromDB db is not init");
            return robots;
        }
        if (TextUtils.isEmpty(keyword)) {
            return robots;
        }
        keyword = DbHelper.sqliteEscape(keyword);
        if (TextUtils.isEmpty(keyword)) {
            return robots;
        }
        String sql = "select uid, name, portrait_url, user_type from t_robot where  name like '%?%' ESCAPE '/' " +
                "or name_pinyin_initial like '%?%' ESCAPE '/' or name_pinyin_full like '%?%' ESCAPE '/' ";
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        Cursor cursor = db.rawQuery(sql.replace("?", keyword), null);
        while (cursor.moveToNext()) {
            UserBasicInfo info = new UserBasicInfo();
            info.setId(cursor.getString(0));
            final String name = cursor.getString(1);
            info.setName(name);
            info.setPortraitUrl(cursor.getString(2));
            info.setUserType(UserType.valueOf(cursor.getInt(3)));
            SearchUtils.Range range = SearchUtils.rangeOfKeyword(name, keyword);
            if (range != null) {
                info.setMatchStart(range.getStart());
                info.setMatchEnd(range.getEnd() + 1);
            }
            robots.add(info);
        }
        cursor.close();
        return robots;
    }

    /**
     * Asks the server for staff changes since version. A non-empty list is saved through
     * saveDiffStaff. Unless version is -1, each returned staff also gets its IM user-cache entry
     * refreshed with name and avatar. The callback then receives the list.
     */
    private void diffStaff(final long version, final Callback<List<StaffInfo>> callback) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "diffStaff db is not init");
            return;
        }
        // The version goes into the path: version 1500 gives /staffs/diff/1500.
        final String requestUrl = String.format(STAFF_DIFF, version);
        RceLog.i(TAG, "Load testing - STAFF_DIFF - initial:" + requestUrl);
        taskDispatcher.getHttpClientHelper().get(requestUrl, new HttpClientHelper.Callback<InternalStaffList>() {
            @Override
            public void onSuccess(InternalStaffList data) {
                RceLog.i(TAG, "Load testing - STAFF_DIFF - response - onSuccess.");
                List<StaffInfo> staffInfos = data.getStaffInfoList();
                if (staffInfos != null && staffInfos.size() > 0) {
                    saveDiffStaff(staffInfos);
                    RceLog.i(TAG, "Load testing - STAFF_DIFF - storage - onFinish.");
                }
                if (version != -1 && staffInfos != null) {
                    for (StaffInfo info : staffInfos) {
                        String avatarUrl = DefaultPortraitGenerate.generateDefaultAvatar(info);
                        UserInfo userInfo = new UserInfo(info.getUserId(), info.getName(),
                                Uri.parse(avatarUrl));
                        IMTask.IMKitApi.refreshUserInfoCache(userInfo);
                    }
                }
                if (callback != null) {
                    callback.onSuccess(staffInfos);
                }
                // Stored only after the callback, so the timestamp becomes the STAFF version that
                // later Depart_Member_Updated messages compare with their sent time.
                VersionHelper.setVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.STAFF, data.getTimestamp());
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                RceLog.i(TAG, "Load testing - STAFF_DIFF - response - onFail.");
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * Upserts a t_deleted_user row with name and portraits; getDeletedStaffInfoFromDb and
     * getDeletedStaffInfo read these rows back as DELETED staff.
     */
    private void saveDeletedStaff(StaffInfo info) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "saveDeletedStaff db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();
        String sql = "INSERT OR REPLACE INTO t_deleted_user(uid, name, portrait_url, portrait_big_url) VALUES(?, ?, ?, ?)";
        SQLiteStatement statementInsert = db.compileStatement(sql);
        statementInsert.clearBindings();
        statementInsert.bindString(1, info.getUserId());
        statementInsert.bindString(2, info.getName());
        statementInsert.bindString(3, info.getPortraitUrl());
        statementInsert.bindString(4, info.getPortraitBigUrl());
        statementInsert.executeInsert();
        statementInsert.close();

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Applies a change list in one transaction with four reused statements. Deleted staff are
     * written to t_deleted_user and removed from t_staff and t_fav_contact; everyone else is
     * upserted into t_staff.
     */
    private void saveDiffStaff(List<StaffInfo> staffInfos) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "saveDiffStaff db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();
        String sql = "INSERT OR REPLACE INTO t_staff(uid, email, name, mobile, tel, portrait_url, portrait_big_url, depart_id, company_id, duty, version, name_pinyin_initial, name_pinyin_full, " +
                "alias_pinyin_initial, alias_pinyin_full,supervisor_id,user_type, supervisor_name,state, executive_level, " +
                "int_p1, int_p2, vchar_p3, duty_pinyin_initial, duty_pinyin_full, extra, staff_no) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        String sql1 = "INSERT OR REPLACE INTO t_deleted_user(uid, name, portrait_url, portrait_big_url) VALUES(?, ?, ?, ?)";
        String sql2 = "DELETE FROM t_staff WHERE uid = ?";
        String sql3 = "DELETE FROM t_fav_contact WHERE contact_id = ?";
        SQLiteStatement statementInsert = db.compileStatement(sql);
        SQLiteStatement statementInsertDeleted = db.compileStatement(sql1);
        SQLiteStatement statementRemoveStaff = db.compileStatement(sql2);
        SQLiteStatement statementRemoveForFav = db.compileStatement(sql3);

        for (StaffInfo staffInfo : staffInfos) {
            // isDeleted decides the branch for each record, so one response can mix removals and
            // updates.
            if (staffInfo.isDeleted()) {
                statementInsertDeleted.clearBindings();
                statementInsertDeleted.bindString(1, staffInfo.getUserId());
                statementInsertDeleted.bindString(2, staffInfo.getName());
                statementInsertDeleted.bindString(3, staffInfo.getPortraitUrl());
                statementInsertDeleted.bindString(4, staffInfo.getPortraitBigUrl());
                statementInsertDeleted.executeInsert();

                statementRemoveStaff.clearBindings();
                statementRemoveStaff.bindString(1, staffInfo.getUserId());
                statementRemoveStaff.executeUpdateDelete();

                statementRemoveForFav.clearBindings();
                statementRemoveForFav.bindString(1, staffInfo.getUserId());
                statementRemoveForFav.executeUpdateDelete();

            } else {
                // Clearing matters here: staff_no (27) is bound only when present and alias pinyin
                // (14, 15) is never bound, so those parameters are stored as NULL rather than the
                // previous staff's values. The alias column is not in the column list, so the
                // REPLACE leaves it at the table default.
                statementInsert.clearBindings();
                statementInsert.bindString(1, staffInfo.getUserId());
                statementInsert.bindString(2, staffInfo.getEmail());
                statementInsert.bindString(3, staffInfo.getName());
                statementInsert.bindString(4, staffInfo.getMobile());
                statementInsert.bindString(5, staffInfo.getTel());
                statementInsert.bindString(6, staffInfo.getPortraitUrl());
                statementInsert.bindString(7, staffInfo.getPortraitBigUrl());
                // An empty department id becomes "0", as in saveStaffInfoToDb.
                statementInsert.bindString(8, TextUtils.isEmpty(staffInfo.getDepartmentId()) ? "0" : staffInfo.getDepartmentId());
                statementInsert.bindString(9, staffInfo.getCompanyId());
                statementInsert.bindString(10, staffInfo.getDuty());
                statementInsert.bindLong(11, staffInfo.getVersion());
                statementInsert.bindString(12,
                        TextUtils.isEmpty(staffInfo.getName_keyword_initial()) ? SearchUtils.initialSearchableString(staffInfo.getName()) : staffInfo.getName_keyword_initial());
                statementInsert.bindString(13, TextUtils.isEmpty(staffInfo.getName_keyword_full()) ? SearchUtils.fullSearchableString(staffInfo.getName()) : staffInfo.getName_keyword_full());
                statementInsert.bindString(16, TextUtils.isEmpty(staffInfo.getSupervisorId()) ? "" : staffInfo.getSupervisorId());
                statementInsert.bindLong(17, staffInfo.getUserType().getValue());
                statementInsert.bindString(18, TextUtils.isEmpty(staffInfo.getSupervisorName()) ? "" : staffInfo.getSupervisorName());
                statementInsert.bindLong(19, staffInfo.getState().getValue());
                statementInsert.bindLong(20, staffInfo.isExecutive() ? 1 : 0);
                statementInsert.bindLong(21, staffInfo.getExtra1());
                statementInsert.bindLong(22, staffInfo.getExtra2());
                statementInsert.bindString(23, staffInfo.getExtra3());
                statementInsert.bindString(24,
                        TextUtils.isEmpty(staffInfo.getDuty_keyword_initial()) ? SearchUtils.initialSearchableString(staffInfo.getDuty()) : staffInfo.getDuty_keyword_initial());
                statementInsert.bindString(25, TextUtils.isEmpty(staffInfo.getDuty_keyword_full()) ? SearchUtils.fullSearchableString(staffInfo.getDuty()) : staffInfo.getDuty_keyword_full());
                statementInsert.bindString(26, staffInfo.getExtra());
                String staffNo = staffInfo.getStaffNo();
                if (staffNo != null) {
                    statementInsert.bindString(27, staffNo);
                }
                statementInsert.executeInsert();

            }
        }
        statementRemoveStaff.close();
        statementInsertDeleted.close();
        statementRemoveForFav.close();
        statementInsert.close();

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Overwrites an existing local row with the server record and does nothing when
     * getStaffInfoFromDB finds no record. Two statements exist because alias pinyin columns are
     * rewritten only when the record has an alias. With an alias, parameters 23 and 24 hold alias
     * pinyin and uid is 29; without one, staff_no moves to 23 and uid to 27. The alias column
     * itself is left as stored in both cases.
     */
    private void updateStaffInfo(StaffInfo staffInfo) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "updateStaffInfo db is not init");
            return;
        }
        StaffInfo info = getStaffInfoFromDB(staffInfo.getUserId());
        if (info == null) {
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        String sql;
        if (!TextUtils.isEmpty(staffInfo.getAlias())) {
            sql = "UPDATE t_staff SET email = ?, name = ?, mobile = ?, tel = ?, portrait_url = ?, portrait_big_url = ?, depart_id = ?, company_id = ?, duty = ?, " +
                    "version = ?, name_pinyin_initial = ?, name_pinyin_full = ?, " +
                    "supervisor_id = ?, user_type = ?, supervisor_name = ?, state = ?, executive_level = ?, int_p1 = ?, int_p2 = ?, vchar_p3 = ?, duty_pinyin_initial = ?, duty_pinyin_full = ?, alias_pinyin_initial = ?, alias_pinyin_full = ?, staff_no = ?" +
                    ",email_state=?,main_org=?,main_duty=?" +
                    " where uid = ? ";
        } else {
            sql = "UPDATE t_staff SET email = ?, name = ?, mobile = ?, tel = ?, portrait_url = ?, portrait_big_url = ?, depart_id = ?, company_id = ?, duty = ?, " +
                    "version = ?, name_pinyin_initial = ?, name_pinyin_full = ?, " +
                    "supervisor_id = ?, user_type = ?, supervisor_name = ?, state = ?, executive_level = ?, int_p1 = ?, int_p2 = ?, vchar_p3 = ?, duty_pinyin_initial = ?, duty_pinyin_full = ?" +
                    ", staff_no = ?,email_state =?,main_org =?,main_duty =? where uid = ? ";
        }
        db.beginTransaction();
        SQLiteStatement statementUpdate = db.compileStatement(sql);
        statementUpdate.clearBindings();
        statementUpdate.bindString(1, staffInfo.getEmail());
        statementUpdate.bindString(2, staffInfo.getName());
        statementUpdate.bindString(3, staffInfo.getMobile());
        statementUpdate.bindString(4, staffInfo.getTel());
        statementUpdate.bindString(5, staffInfo.getPortraitUrl());
        statementUpdate.bindString(6, staffInfo.getPortraitBigUrl());
        statementUpdate.bindString(7, TextUtils.isEmpty(staffInfo.getDepartmentId()) ? "0" : staffInfo.getDepartmentId());
        statementUpdate.bindString(8, staffInfo.getCompanyId());
        statementUpdate.bindString(9, staffInfo.getDuty());
        statementUpdate.bindLong(10, staffInfo.getVersion());
        statementUpdate.bindString(11,
                TextUtils.isEmpty(staffInfo.getName_keyword_initial()) ? SearchUtils.initialSearchableString(staffInfo.getName()) : staffInfo.getName_keyword_initial());
        statementUpdate.bindString(12, TextUtils.isEmpty(staffInfo.getName_keyword_full()) ? SearchUtils.fullSearchableString(staffInfo.getName()) : staffInfo.getName_keyword_full());
        statementUpdate.bindString(13, TextUtils.isEmpty(staffInfo.getSupervisorId()) ? "" : staffInfo.getSupervisorId());
        statementUpdate.bindLong(14, staffInfo.getUserType().getValue());
        statementUpdate.bindString(15, TextUtils.isEmpty(staffInfo.getSupervisorName()) ? "" : staffInfo.getSupervisorName());
        statementUpdate.bindLong(16, staffInfo.getState().getValue());
        statementUpdate.bindLong(17, staffInfo.isExecutive() ? 1 : 0);
        statementUpdate.bindLong(18, staffInfo.getExtra1());
        statementUpdate.bindLong(19, staffInfo.getExtra2());
        statementUpdate.bindString(20, staffInfo.getExtra3());
        statementUpdate.bindString(21,
                TextUtils.isEmpty(staffInfo.getDuty_keyword_initial()) ? SearchUtils.initialSearchableString(staffInfo.getDuty()) : staffInfo.getDuty_keyword_initial());
        statementUpdate.bindString(22, TextUtils.isEmpty(staffInfo.getDuty_keyword_full()) ? SearchUtils.fullSearchableString(staffInfo.getDuty()) : staffInfo.getDuty_keyword_full());
        if (!TextUtils.isEmpty(staffInfo.getAlias())) {
            statementUpdate.bindString(23, SearchUtils.initialSearchableString(staffInfo.getAlias()));
            statementUpdate.bindString(24, SearchUtils.fullSearchableString(staffInfo.getAlias()));
            statementUpdate.bindString(29, staffInfo.getUserId());
            if (staffInfo.getStaffNo() != null) {
                statementUpdate.bindString(25, staffInfo.getStaffNo());
            }
            statementUpdate.bindLong(26, staffInfo.getEmail_state());
            // main_org is serialised to JSON; when it is absent, an empty string is serialised
            // instead.
            statementUpdate.bindString(27, Utils.obtoJsonStr(staffInfo.getMain_org() == null ? "" : staffInfo.getMain_org()));
            statementUpdate.bindString(28, staffInfo.getMain_duty() == null ? "" : staffInfo.getMain_duty());
        } else {
            statementUpdate.bindString(27, staffInfo.getUserId());
            if (staffInfo.getStaffNo() != null) {
                statementUpdate.bindString(23, staffInfo.getStaffNo());
            }
            statementUpdate.bindLong(24, staffInfo.getEmail_state());
            statementUpdate.bindString(25, Utils.obtoJsonStr(staffInfo.getMain_org() == null ? "" : staffInfo.getMain_org()));
            statementUpdate.bindString(26, staffInfo.getMain_duty() == null ? "" : staffInfo.getMain_duty());
        }

        // A failed update is logged, and the transaction is still marked successful and ended in
        // finally.
        try {
            statementUpdate.executeUpdateDelete();
        } catch (Exception e) {
            Log.e("updateStaffInfo", "exception", e);
        } finally {
            statementUpdate.close();
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Upserts the robot's profile with name pinyin derived from the name, which both robot
     * searches match against.
     */
    private void saveRobotInfoToDB(UserBasicInfo info) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "saveRobotInfoToDB db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();
        String sql = "INSERT OR REPLACE INTO t_robot(uid, name, portrait_url, user_type,name_pinyin_initial,name_pinyin_full) VALUES(?, ?, ?, ?, ?, ?)";
        SQLiteStatement statementInsert = db.compileStatement(sql);
        statementInsert.bindString(1, info.getId());
        statementInsert.bindString(2, info.getName());
        statementInsert.bindString(3, info.getPortraitUrl());
        statementInsert.bindLong(4, info.getUserType().getValue());
        statementInsert.bindString(5, SearchUtils.initialSearchableString(info.getName()));
        statementInsert.bindString(6, SearchUtils.fullSearchableString(info.getName()));
        statementInsert.executeInsert();
        statementInsert.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * POSTs the id list and stores the returned records through saveDiffStaff, so deleted entries
     * go to t_deleted_user and the rest to t_staff, before the list is passed on.
     */
    public void getBatchStaffInfoFromServer(List<String> userIds, final Callback<List<StaffInfo>> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("ids", userIds);
        taskDispatcher.getHttpClientHelper().post(STAFF_BATCH, params, new HttpClientHelper.Callback<InternalStaffList>() {
            @Override
            public void onSuccess(InternalStaffList list) {
                if (list != null && list.getStaffInfoList() != null) {
                    saveDiffStaff(list.getStaffInfoList());
                }
                if (callback != null) {
                    callback.onSuccess(list.getStaffInfoList());
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * Fallback for a NOT_PERMITTED answer from the single-staff endpoint: asks the batch endpoint
     * for this one id and returns its first record. An empty reply produces no callback.
     */
    private void getStaffInfoAsRestricted(final String userId, final SimpleResultCallback<StaffInfo> callback) {
        List<String> userIds = new ArrayList<>();
        userIds.add(userId);
        getBatchStaffInfoFromServer(userIds, new SimpleResultCallback<List<StaffInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<StaffInfo> staffInfos) {
                if (staffInfos != null && staffInfos.size() > 0) {
                    if (callback != null) {
                        callback.onSuccess(staffInfos.get(0));
                    }
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * Finds staff whose vchar_p3 column equals jobNum exactly; an empty value fails with
     * ARGUMENT_ERROR.
     */
    public void searchStaffInfoByExtra3(final String jobNum, final SimpleResultCallback<List<StaffInfo>> callback) {
        if (TextUtils.isEmpty(jobNum)) {
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            }
            return;
        }
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<StaffInfo> list = getContactsByExtra3FromDB(jobNum);
                if (callback != null) {
                    callback.onSuccess(list);
                }
            }
        });
    }

    /**
     * Single quotes in jobNum are doubled before it is embedded in the WHERE clause; column reads
     * go by name.
     */
    private List<StaffInfo> getContactsByExtra3FromDB(String jobNum) {
        List<StaffInfo> infoList = new ArrayList<>();
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getContactsByExtra3FromDB db is not init");
            return infoList;
        }
        if (TextUtils.isEmpty(jobNum)) {
            return infoList;
        }
        String sql1 = "SELECT t_staff.uid,\n" +
                "       t_staff.email,\n" +
                "       t_staff.email_state,\n" +
                "       t_staff.main_org,\n" +
                "       t_staff.main_duty,\n" +
                "       t_staff.name,\n" +
                "       t_staff.mobile,\n" +
                "       t_staff.tel,\n" +
                "       t_staff.portrait_url,\n" +
                "       t_staff.portrait_big_url,\n" +
                "       t_staff.depart_id,\n" +
                "       t_staff.company_id,\n" +
                "       t_staff.duty,\n" +
                "       t_staff.version,\n" +
                "       t_staff.user_type,\n" +
                "       t_depart.depart_path,\n" +
                "       t_depart.manager_id, \n" +
                "       t_depart.name AS depart_name,\n" +
                "       t_staff.alias,\n" +
                "       t_staff.supervisor_id,\n" +
                "       t_staff.supervisor_name,\n" +
                "       t_staff.int_p1,\n" +
                "       t_staff.int_p2,\n" +
                "       t_staff.vchar_p3,\n" +
                "       t_staff.executive_level,\n" +
                "       t_staff.extra\n" +
                "FROM t_staff\n" +
                "LEFT JOIN t_depart ON t_staff.depart_id = t_depart.uid\n" +
                "LEFT JOIN t_fav_contact ON t_staff.uid = t_fav_contact.contact_id \n" +
                "WHERE t_staff.vchar_p3 = '" + jobNum.replace("'", "''") + "'";
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        Cursor cursor = db.rawQuery(sql1, null);
        while (cursor.moveToNext()) {
            StaffInfo info = new StaffInfo();
            info.setId(cursor.getString(cursor.getColumnIndex("uid")));
            info.setEmail(cursor.getString(cursor.getColumnIndex("email")));
            info.setEmail_state(cursor.getInt(cursor.getColumnIndex("email_state")));
            String mainOrgStr = cursor.getString(cursor.getColumnIndex("main_org"));
            if (mainOrgStr != null) {
                info.setMain_org(new Gson().fromJson(mainOrgStr, MainOrg.class));
            }
            info.setMain_duty(cursor.getString(cursor.getColumnIndex("main_duty")));
            info.setName(cursor.getString(cursor.getColumnIndex("name")));
            info.setMobile(cursor.getString(cursor.getColumnIndex("mobile")));
            info.setTel(cursor.getString(cursor.getColumnIndex("tel")));
            info.setPortraitUrl(cursor.getString(cursor.getColumnIndex("portrait_url")));
            info.setPortraitBigUrl(cursor.getString(cursor.getColumnIndex("portrait_big_url")));
            info.setDepartmentId(cursor.getString(cursor.getColumnIndex("depart_id")));
            info.setCompanyId(cursor.getString(cursor.getColumnIndex("company_id")));
            info.setManagerId(cursor.getString(cursor.getColumnIndex("manager_id")));
            info.setDepartmentName(cursor.getString(cursor.getColumnIndex("depart_name")));
            info.setDuty(cursor.getString(cursor.getColumnIndex("duty")));
            info.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
            info.setUserType(UserType.valueOf(cursor.getInt(cursor.getColumnIndex("user_type"))));
            info.setDepartPath(cursor.getString(cursor.getColumnIndex("depart_path")));
            info.setAlias(cursor.getString(cursor.getColumnIndex("alias")));
            info.setSupervisorId(cursor.getString(cursor.getColumnIndex("supervisor_id")));
            info.setSupervisorName(cursor.getString(cursor.getColumnIndex("supervisor_name")));
            info.setExtra1(cursor.getInt(cursor.getColumnIndex("int_p1")));
            info.setExtra2(cursor.getInt(cursor.getColumnIndex("int_p2")));
            info.setExtra3(cursor.getString(cursor.getColumnIndex("vchar_p3")));
            info.setExecutive(cursor.getInt(cursor.getColumnIndex("executive_level")) == 1 ? true : false);
            info.setExtra(cursor.getString(cursor.getColumnIndex("extra")));
            infoList.add(info);
        }
        cursor.close();
        return infoList;
    }

    /**
     * 星标联系人发生变化
     */
    public void onStarContactChanged() {
        // Lets other code send the same notification as the Fav_Contact_Updated push, on the
        // calling thread.
        for (StarContactChangedObserver observer : starContactChangedObservers) {
            observer.onStarContactChanged();
        }
    }

    /**
     * There is no duplicate check: an observer added twice is notified twice, and each remove call
     * takes out one copy.
     */
    public void addStarContactChangedObserver(StarContactChangedObserver observer) {
        starContactChangedObservers.add(observer);
    }

    public void removeStarContactChangedObserver(StarContactChangedObserver observer) {
        starContactChangedObservers.remove(observer);
    }

    public void addStaffChangedObserver(StaffChangedObserver observer) {
        staffChangedObservers.add(observer);
    }

    public void removeStaffChangedObserver(StaffChangedObserver observer) {
        staffChangedObservers.remove(observer);
    }

    /**
     * Delegates to the dispatcher only; t_staff is not written.
     */
    public void updateCurrentUserInfo(StaffInfo staffInfo) {
        taskDispatcher.updateCurrentUserInfo(staffInfo);
    }

    /**
     * 修改手机号 获取验证码
     * @param newPhone
     * @param smsCode
     * @param callback
     */
    public void sendSmsCode(final String newPhone, final String smsCode, final SimpleResultCallback<InternalCommonSimpleModel> callback ){
        // String.format fills the path with smsCode first and newPhone second. callback must not
        // be null, because its OnUiThread methods are called directly.
        String url = String.format(USER_CHANGE_PHONE_SMS_CODE, smsCode, newPhone);
        taskDispatcher.getHttpClientHelper().post(url, new HttpClientHelper.Callback<InternalCommonSimpleModel>() {
            @Override
            public void onSuccess(InternalCommonSimpleModel result) {
                callback.onSuccessOnUiThread(result);
            }
            @Override
            public void onFail(RceErrorCode errorCode) {
                callback.onFailOnUiThread(errorCode);
            }
        });
    }

    /**
     * 修改手机号
     * @param uid
     * @param phone
     * @param code
     * @param callback
     */
    public void changePhone(String uid, String phone, String code,
                            final SimpleResultCallback<GsonResultInfo> callback) {
        // Posts uid, new number and SMS code. On success the server's code and message are logged;
        // a failure passes only the error code on.
        Map<String, Object> params = new HashMap<>();
        params.put("uid", uid);
        params.put("new_phone", phone);
        params.put("sms_code", code);

        taskDispatcher.getHttpClientHelper().post(USER_CHANGE_PHONE, params, new HttpClientHelper.ResultCallback<GsonResultInfo>() {

            @Override
            public void onSuccess(GsonResultInfo gsonResultInfo) {
                RceLog.e("GsonResultInfo", gsonResultInfo.getCode() + "====---" + gsonResultInfo.getMsg());
                callback.onSuccessOnUiThread(gsonResultInfo);
            }

            @Override
            public void onFail(RceErrorCode errorCode, GsonResultInfo analyticInfo) {
                callback.onFailOnUiThread(errorCode);
            }
        });
    }

    /**
     * 绑定邮箱
     */
    public void changeBindEmail(String uid, String email, final SimpleResultCallback<GsonBaseInfo> callback){
        // Posts uid and email; callback must not be null, because its OnUiThread methods are
        // called directly.
        Map<String, Object> params = new HashMap<>();
        params.put("uid", uid);
        params.put("email", email);
        taskDispatcher.getHttpClientHelper().post(USER_BIND_EMAIL, params,  new HttpClientHelper.ResultCallback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo information) {
                RceLog.e("GsonResultInfo", information.getCode() + "====---" + information.getMsg());
                callback.onSuccessOnUiThread(information);
            }

            @Override
            public void onFail(RceErrorCode code, GsonBaseInfo analyticInfo) {
               callback.onFailOnUiThread(code);
            }
        });
    }

    /**
     * Uses DELETE with a parameter map; results go to callback.onSuccess or onFail rather than the
     * OnUiThread variants used by changeBindEmail.
     */
    public void unBindEmail(String uid, String email, final SimpleResultCallback<GsonBaseInfo> callback){
        Map<String, Object> params = new HashMap<>();
        params.put("uid", uid);
        params.put("email", email);
        taskDispatcher.getHttpClientHelper().delete(USER_UNBIND_EMAIL, params, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo information) {
                callback.onSuccess(information);
            }

            @Override
            public void onFail(RceErrorCode code) {
                callback.onFail(code);
            }


        });
    }

    // 再次发送邮件
    public void reSendEmail(String uid, String email, final SimpleResultCallback<GsonBaseInfo> callback){
        // Unlike changeBindEmail, results go to onSuccess and onFail rather than the OnUiThread
        // variants.
        Map<String, Object> params = new HashMap<>();
        params.put("uid", uid);
        params.put("email", email);
        taskDispatcher.getHttpClientHelper().post(USER_SEND_EMAIL, params, new HttpClientHelper.ResultCallback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                callback.onSuccess(gsonBaseInfo);
            }

            @Override
            public void onFail(RceErrorCode errorCode, GsonBaseInfo analyticInfo) {
                callback.onFail(errorCode);
            }
        });
    }

    /**
     * 获取用户的分发组
     * @param staffId
     * @param callback
     */
    public void getDisGroupByStaffId(String staffId, final SimpleResultCallback<List<DistributionGroupInfo>> callback) {
        // Passes on the list held in the response's data field; callback must not be null.
        String url = String.format(STAFF_DISGROUP, staffId);
        taskDispatcher.getHttpClientHelper().get(url, new HttpClientHelper.Callback<InternalGetDisGroupList>() {

            @Override
            public void onSuccess(InternalGetDisGroupList internalGetDisGroupList) {
                callback.onSuccessOnUiThread(internalGetDisGroupList.getData());
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                callback.onFailOnUiThread(errorCode);
            }
        });
    }

    /**
     * 设置用户的分发组
     * @param staffId
     * @param receiverNames
     * @param callback
     */

    public void setDisGroupByStaff(String staffId, List<String> receiverNames, final SimpleResultCallback<GsonBaseInfo> callback){
        // Sends a JSON body of the form {"staff_uid": id, "receiver_names": [names]}. A failure
        // while building it, such as a null receiverNames list, is logged, and the request still
        // goes out with whatever was added so far.
        JSONObject params = new JSONObject();
        try {
            params.put("staff_uid", staffId);
            JSONArray jsonArray = new JSONArray();
            for (String name :receiverNames
                 ) {
                jsonArray.put(name);
            }
            params.put("receiver_names", jsonArray);
        }catch (Exception e){
            RceLog.e("setDisGroupByStaffException", e.getMessage());
        }


        // The body is the JSON text itself, not a parameter map.
        taskDispatcher.getHttpClientHelper().put(STAFF_SET_DISGROUP, params.toString(), new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                callback.onSuccessOnUiThread(gsonBaseInfo);
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                callback.onFailOnUiThread(errorCode);
            }
        });
    }

    /**
     * 创建接龙
     * @param json
     * @param callback
     */
    public void createJieLong(String json, final SimpleResultCallback<InternalCreateJieLong> callback){
        // Posts the caller's JSON unchanged and passes the result object to onSuccessOnUiThread.
        taskDispatcher.getHttpClientHelper().post(CREATE_JIELONG, json, new HttpClientHelper.ResultCallback<InternalCreateJieLong>() {
            @Override
            public void onSuccess(InternalCreateJieLong internalCreateJieLong) {
                callback.onSuccessOnUiThread(internalCreateJieLong);
            }

            @Override
            public void onFail(RceErrorCode errorCode, InternalCreateJieLong analyticInfo) {
                callback.onFailOnUiThread(errorCode);
            }
        });
    }

    /**
     * 更新接龙
     * @param json
     * @param callback
     */
    public void updateJieLong(String json, final SimpleResultCallback<GsonBaseInfo> callback){
        // Expects a JSON object with string fields jielongId, operate_uid and content: the id goes
        // into the URL path and the other two into the PUT body. A missing field makes obj.get
        // return null, so getAsString throws to the caller before any request is made.
        JsonObject obj = new JsonParser().parse(json).getAsJsonObject();
        String jielongId = obj.get("jielongId").getAsString();
        String operate_uid = obj.get("operate_uid").getAsString();
        String updatecontent = obj.get("content").getAsString();
        Map<String, Object> params = new HashMap<>();
        params.put("operate_uid", operate_uid);
        params.put("content", updatecontent);
        String url = String.format(UPDATE_JIELONG, jielongId);
        taskDispatcher.getHttpClientHelper().put(url, params, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                callback.onSuccessOnUiThread(gsonBaseInfo);
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                callback.onFailOnUiThread(errorCode);

            }
        });

    }

    /**
     * 获取接龙
     * @param jielongId
     * @param callback
     */
    public void getJieLong(String jielongId, final SimpleResultCallback<InternalGetJieLong> callback){
        // GET by id; the result is passed on unchanged.
        String url = String.format(GET_JIELONG, jielongId);

        taskDispatcher.getHttpClientHelper().get(url, new HttpClientHelper.Callback<InternalGetJieLong>() {
            @Override
            public void onSuccess(InternalGetJieLong internalGetJieLong) {
                callback.onSuccessOnUiThread(internalGetJieLong);
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                callback.onFailOnUiThread(errorCode);
            }
        });
    }

    /**
     * 删除接龙
     * @param jielongId
     * @param operate_uid
     * @param callback
     */
    public void deleteJieLong(String jielongId,String operate_uid, final SimpleResultCallback<GsonBaseInfo> callback){
        // DELETE whose parameters carry operate_uid and an empty content field.
        String url = String.format(DELETE_JIELONG, jielongId);
        Map<String, Object> params = new HashMap<>();
        params.put("operate_uid", operate_uid);
        params.put("content", "");
        taskDispatcher.getHttpClientHelper().delete(url,params, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                callback.onSuccessOnUiThread(gsonBaseInfo);
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                callback.onFailOnUiThread(errorCode);
            }
        });
    }

    /**
     * Predicate for star-contact lists: return true to keep a StaffInfo.
     */
    public interface Filter {
        boolean filter(StaffInfo staffInfo);
    }

    /**
     * Predicate applied to built search results: return true to keep a row.
     */
    public interface SearchFilter {
        boolean filter(SearchStaffInfo staffInfo);
    }
}
