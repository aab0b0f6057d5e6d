/*
 * Keeps a local SQLite copy of the organization tree (departments, companies and membership rows
 * carrying encoded ancestry paths) in step with the server, and answers queries about it. Sync
 * goes through diffDepartment and diffOrganization. Each fetches the changes since a stored
 * version timestamp, writes them in one transaction and then advances that version. Both are
 * started from onPrepareSyncData, and again after a random delay when an update-status message
 * arrives. Asynchronous readers post to the dispatcher's work handler and reply through callbacks,
 * while the FromDb and value-returning methods query on the caller's thread. Membership paths are
 * strings of "type;;id" nodes joined by ";;;", written by encodePathInfo and expanded by
 * decodePathInfo, which looks up names in the department, company and staff tables.
 */
package cn.rongcloud.rce.lib;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.rce.lib.db.DbHelper;
import cn.rongcloud.rce.lib.db.VersionHelper;
import cn.rongcloud.rce.lib.db.adapter.SQLiteDatabase;
import cn.rongcloud.rce.lib.db.adapter.SQLiteStatement;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.message.UpdateStatusMessage;
import cn.rongcloud.rce.lib.model.BaseOrgMemberInfo;
import cn.rongcloud.rce.lib.model.CompanyInfo;
import cn.rongcloud.rce.lib.model.CompanyType;
import cn.rongcloud.rce.lib.model.DepartmentInfo;
import cn.rongcloud.rce.lib.model.DepartmentMemberDetailInfo;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.MainOrg;
import cn.rongcloud.rce.lib.model.OrganizationMemberInfo;
import cn.rongcloud.rce.lib.model.OrganizationPathInfo;
import cn.rongcloud.rce.lib.model.OrganizationStaffMemberPath;
import cn.rongcloud.rce.lib.model.OrganizationType;
import cn.rongcloud.rce.lib.model.SearchOrganizationInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.UserType;
import cn.rongcloud.rce.lib.model.internal.InternalDepartmentList;
import cn.rongcloud.rce.lib.model.internal.InternalDepartmentMemberListInfo;
import cn.rongcloud.rce.lib.model.internal.InternalDiffOrganizationList;
import cn.rongcloud.rce.lib.model.internal.InternalOrganizationNodeInfo;
import cn.rongcloud.rce.lib.net.HttpClientHelper;
import cn.rongcloud.rce.lib.utils.SearchUtils;

import com.google.gson.Gson;

import io.rong.eventbus.EventBus;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

/**
 * Holds no organization data in memory beyond scheduling handles and sync flags; the data lives in
 * SQLite tables reached through taskDispatcher, the field inherited from ITask that also supplies
 * the work handler and HTTP client. Public asynchronous methods post to the work handler, so their
 * database reads run one after another on that handler's thread. Public methods that return a
 * value directly run on the caller's thread.
 */
public class OrganizationTask extends ITask {

    private static final String TAG = "OrganizationTask";

    /**
     * Separates the nodes of a stored path, root first. decodePathInfo splits on this
     * three-character separator before it splits a node on ORGANIZATION_INFO_SPLIT. The order
     * matters because ";;;" contains ";;": "2;;A;;;2;;B" must first become the nodes "2;;A" and
     * "2;;B", and only then be split into type and id.
     */
    public static final String ORGANIZATION_PATH_SPLIT = ";;;";
    /**
     * Separates a node's numeric type code from its id inside one path node, so "2;;A" reads as
     * type 2 with id A.
     */
    public static final String ORGANIZATION_INFO_SPLIT = ";;";

    /**
     * Filled with a department id; getDepartmentInfoFromServer requests it when the department has
     * no row in t_depart.
     */
    private static final String DEPARTMENTS_INFO = "/departments/%s"; // 获取部门（公司）信息
    /**
     * Filled with the stored DEPARTMENT version; the timestamp in the response becomes the next
     * stored version.
     */
    private static final String DEPARTMENTS_DIFF = "/departments/diff/%s"; // 获取部门的增量变化

    /**
     * Filled with the stored DEPARTMENT_MEMBER version; the response carries changed membership
     * rows and a new timestamp.
     */
    private static final String ORGANIZATION_DIFF = "/organization/diff/%s"; // 获取完整架构的增量变化

    private static final String DEPARTMENTS_TREE = "/departments/tree"; // 获取部门树结构
    /**
     * Used for MemberConstraint.ALL, where the organization id passed to
     * getDepartmentMembersFromServer is not part of the URL.
     */
    private static final String DEPARTMENTS_ROOT_MEMBERS = "/departments/root"; // 获取根目录（自己所属的公司）的直接成员
    /**
     * Used for MemberConstraint.DIRECT and filled with the organization id.
     */
    private static final String DEPARTMENTS_MEMBERS = "/departments/%s/branches"; // 获取子部门与子员工
    /**
     * Filled with the department id first and the user id second.
     */
    private static final String DEPARTMENTS_MEMBER_DETAIL_INFO = "/departments/%s/members/%s"; // 获取对应子成员的详细信息

    /**
     * Chooses which endpoint getDepartmentMembersFromServer requests; both choices send the same
     * offset and limit query parameters.
     */
    private enum MemberConstraint {
        ALL, // departments/root 查看全部
        DIRECT, // departments/departid/branches 部门下的直接成员
    }
    /**
     * Delayed department diff scheduled by the update-status router. It is kept so that a later
     * message can cancel it with removeCallbacks, which leaves at most one pending department diff
     * from the router on the work handler.
     */
    private Runnable departmentRunnable;
    /**
     * Delayed membership diff from the update-status router, cancelled and replaced the same way
     * as departmentRunnable.
     */
    private Runnable memberRunnable;
    /**
     * Index of the first node in a decoded path list: the top company, unless decodePathInfo
     * removed it because an independent company follows.
     */
    private final int ROOT_COMPANY_INDEX = 0;
    private final int INDEPENDENT_COMPANY_INDEX = 1;
    /**
     * Type code that decodePathInfo treats as a company node and resolves through CompanyTask.
     */
    private final int ORGANIZATION_COMPANY_TYPE = 2;
    /**
     * True while diffDepartmentAndOrignation has a combined sync running. onPrepareSyncData starts
     * no new one until the later of the two diffs finishes and clears it.
     */
    private Boolean isSynOriAndDepart = false;
    /**
     * True until the membership diff of the combined sync reports back; the department half reads
     * it to learn whether it finished last.
     */
    private Boolean isSynOri = false;
    /**
     * Counterpart of isSynOri for the department half; the membership half reads it to learn
     * whether it finished last.
     */
    private Boolean isSynDepart=false;
    @Override
    public void onInit(Context context, TaskDispatcher dispatcher) {
        super.onInit(context, dispatcher);
        IMTask.getInstance().addReceiveMessageRouter(new IMTask.ReceiveMessageRouter() {

            @Override
            public boolean onReceived(Message message, int left) {
                if (message.getContent() instanceof UpdateStatusMessage) {
                    UpdateStatusMessage updateStatusMessage = (UpdateStatusMessage) message.getContent();
                    if (updateStatusMessage.getCommandType() == UpdateStatusMessage.CommandType.Depart_Member_Updated) {
                        // One random value is shared by both diffs. nextInt(300) yields 0 to 299,
                        // used as seconds, so a draw of 120 runs each scheduled diff 120000 ms
                        // later. This spreads the requests of many clients that receive the same
                        // broadcast.
                        int randomTimes = new Random().nextInt(300);

                        // The message is still consumed without a database helper, so no other
                        // router sees it.
                        if (taskDispatcher.getDbHelper() == null) {
                            RceLog.e(TAG, "onReceived db is not init");
                            return true;
                        }

                        // Versions are server timestamps saved by earlier diffs. With a stored
                        // version of 1000, a message sent at 1500 schedules a diff, while one sent
                        // at 900 is treated as already covered.
                        long departVersion = VersionHelper.getVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.DEPARTMENT);
                        if (departVersion < message.getSentTime()) {
                            // Removing the pending runnable first merges a burst of messages into
                            // one diff and restarts its random delay.
                            if (departmentRunnable != null) {
                                taskDispatcher.getWorkHandler().removeCallbacks(departmentRunnable);
                            }

                            departmentRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    // The version read when the message arrived is used even if
                                    // another sync advances it before the delay runs out.
                                    diffDepartment(departVersion, new Callback<List<DepartmentInfo>>() {
                                        @Override
                                        public void onSuccess(List<DepartmentInfo> departmentInfoList) {
                                        }

                                        @Override
                                        public void onFail(RceErrorCode errorCode) {
                                            RceLog.e(TAG, "diffDepartment failed errorCode : " + errorCode.getValue());
                                        }
                                    });
                                }
                            };

                            // Both runnables run on the work handler, the same thread that runs
                            // the asynchronous readers.
                            taskDispatcher.getWorkHandler().postDelayed(departmentRunnable, randomTimes * 1000); // 随机0-5分钟
                        }

                        // The membership half is checked against its own version, so one, both or
                        // neither diff may be scheduled.
                        long departMemberVersion = VersionHelper.getVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.DEPARTMENT_MEMBER);
                        if (departMemberVersion < message.getSentTime()) {
                            if (memberRunnable != null) {
                                taskDispatcher.getWorkHandler().removeCallbacks(memberRunnable);
                            }

                            memberRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    // The returned list is discarded because diffOrganization has
                                    // already written it to t_organization_member.
                                    diffOrganization(departMemberVersion, new Callback<List<InternalOrganizationNodeInfo>>() {
                                        @Override
                                        public void onSuccess(List<InternalOrganizationNodeInfo> internalOrganizationNodeInfos) {
                                        }

                                        @Override
                                        public void onFail(RceErrorCode errorCode) {
                                            RceLog.e(TAG, "diffOrganization failed errorCode : " + errorCode.getValue());
                                        }
                                    });
                                }
                            };

                            taskDispatcher.getWorkHandler().postDelayed(memberRunnable, randomTimes * 1000); // 随机0-5分钟
                        }
                    }

                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * 返回需要同步的数据项数量
     */
    @Override
    public int onSyncDataCount(UserType userType) {
        Log.i(TAG, "——————————————————————————————————————onSyncDataCount" + new Date().getTime());
        if (UserType.VISITOR.equals(userType)) {
            return 0;
        } else {
            return 2; // 部门 + 架构。
        }
    }

    /**
     * 开始同步部门与组织架构数据
     */
    @Override
    public void onPrepareSyncData(final UserType userType, final SyncDataResultCallback callback) {
        Log.i(TAG, "——————————————————————————————————————onPrepareSyncData" + new Date().getTime());
        if(!isSynOriAndDepart) {
            diffDepartmentAndOrignation(1,callback);
        }
    }
    /**
     * Runs the membership diff after timeDelayFactor seconds and the department diff after twice
     * that. Each half reports to handleSyncResult and posts a SyncCompleteEvent for its data type.
     * The half that finishes second, having cleared its own flag while the other flag is already
     * false, resets isSynOriAndDepart and makes the final onSyncDataSuccess or onSyncDataFail call
     * with its own outcome.
     */
    public void diffDepartmentAndOrignation( int timeDelayFactor,final SyncDataResultCallback callback){
        isSynOriAndDepart = true;
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "onPrepareSyncData db is not init");
            // Without a database, the department half reports failure through an event and UNKNOWN
            // through handleSyncResult, and neither diff is scheduled.
            EventBus.getDefault().post(new Event.SyncCompleteEvent(Event.SyncCompleteEvent.DataType.DATA_DEPARTMENT, false));
            taskDispatcher.handleSyncResult(callback, OrganizationTask.this, 0L, RceErrorCode.UNKNOWN);
            return;
        }

        // Both versions are read once here, so the delayed runnables diff from the values current
        // at call time and pass those same values to handleSyncResult.
        final long departVersion = VersionHelper.getVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.DEPARTMENT);
        final long departMemberVersion = VersionHelper.getVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.DEPARTMENT_MEMBER);
        // Both flags are raised before either runnable is posted. Whichever half completes first
        // therefore sees the other as pending and leaves the final callback to it.
        isSynDepart = true;
        isSynOri = true;

        //具体启动结束逻辑
        taskDispatcher.getWorkHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isSynDepart= true;
                diffDepartment(departVersion, new Callback<List<DepartmentInfo>>() {
                    @Override
                    public void onSuccess(List<DepartmentInfo> departmentInfoList) {
                        RceLog.d(TAG,"diffDepartment, size = " + departmentInfoList.size());
                        // The dispatcher hears about each half as it completes; the combined
                        // callback hears only from the half that finishes last.
                        taskDispatcher.handleSyncResult(callback, OrganizationTask.this, departVersion, RceErrorCode.SUCCESS);
                        EventBus.getDefault().post(new Event.SyncCompleteEvent(Event.SyncCompleteEvent.DataType.DATA_DEPARTMENT, true));
                        RceLog.d(TAG,"Event.SyncCompleteEvent.DataType.DATA_DEPARTMENT-onSuccess");
                        // Clearing this flag before reading isSynOri is what lets a
                        // later-finishing membership half see the department half as done.
                        isSynDepart = false;
                        if(!isSynOri) {
                            isSynOriAndDepart = false;
                            if (!isSynOriAndDepart) {
                                callback.onSyncDataSuccess(OrganizationTask.this);
                            }
                        }

                    }
                    @Override
                    public void onFail(RceErrorCode errorCode) {
                        // A failed department diff still posts a completion event, carrying false,
                        // so listeners waiting on DATA_DEPARTMENT are released.
                        EventBus.getDefault().post(new Event.SyncCompleteEvent(Event.SyncCompleteEvent.DataType.DATA_DEPARTMENT, false));

                        taskDispatcher.handleSyncResult(callback, OrganizationTask.this, departVersion, errorCode);
                        RceLog.d(TAG,"Event.SyncCompleteEvent.DataType.DATA_DEPARTMENT-onFail");
                        isSynDepart = false;
                        if(!isSynOri) {
                            isSynOriAndDepart = false;
                            if (!isSynOriAndDepart) {
                                callback.onSyncDataFail(OrganizationTask.this, null);
                            }
                        }

                    }
                });
            }
        }, 2*timeDelayFactor * 1000);


        taskDispatcher.getWorkHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isSynOri = true;
                // The membership diff is the first half to run.
                diffOrganization(departMemberVersion, new Callback<List<InternalOrganizationNodeInfo>>() {
                    @Override
                    public void onSuccess(List<InternalOrganizationNodeInfo> internalOrganizationNodeInfoList) {
                        taskDispatcher.handleSyncResult(callback, OrganizationTask.this, departMemberVersion, RceErrorCode.SUCCESS);
                        EventBus.getDefault().post(new Event.SyncCompleteEvent(Event.SyncCompleteEvent.DataType.DATA_ORGANIZATION, true));
                        RceLog.d(TAG,"Event.SyncCompleteEvent.DataType.DATA_ORGANIZATION-onSuccess");

                        // Clearing this flag before reading isSynDepart lets a later-finishing
                        // department half issue the final callback.
                        isSynOri = false;
                        if(!isSynDepart){
                            isSynOriAndDepart = false;
                            if (!isSynOriAndDepart) {
                                callback.onSyncDataSuccess(OrganizationTask.this);
                            }
                        }

                    }
                    @Override
                    public void onFail(RceErrorCode errorCode) {
                        EventBus.getDefault().post(new Event.SyncCompleteEvent(Event.SyncCompleteEvent.DataType.DATA_ORGANIZATION, false));
                        taskDispatcher.handleSyncResult(callback, OrganizationTask.this, departMemberVersion, errorCode);
                        RceLog.d(TAG,"Event.SyncCompleteEvent.DataType.DATA_ORGANIZATION-onFail");

                        isSynOri = false;
                        if(!isSynDepart) {
                            isSynOriAndDepart = false;
                            if (!isSynOriAndDepart) {
                                callback.onSyncDataFail(OrganizationTask.this, null);
                            }
                        }

                    }
                });}

        }, timeDelayFactor * 1000);
    }

    @Override
    public void onLogout() {
        super.onLogout();
    }

    /**
     * Task对外提供静态方法获取实例
     */
    public static OrganizationTask getInstance() {
        Log.i(TAG, "——————————————————————————————————————OrganizationTask" + new Date().getTime());
        return SingleTonHolder.sIns;
    }

    private static class SingleTonHolder {
        private static OrganizationTask sIns = new OrganizationTask();
    }

    /**
     * Private so that getInstance is the only source of an instance.
     */
    private OrganizationTask() {}

    /**
     * 获取指定组织架构下的直属成员（简要信息）
     * @param callback 返回简单信息，仅包含类型与 Id
     */
    public void getBasicDirectOrgMembers(final String organizationId, final SimpleResultCallback<List<BaseOrgMemberInfo>> callback) {
        Log.i(TAG, "——————————————————————————————————————getBasicDirectOrgMembers" + new Date().getTime());
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<BaseOrgMemberInfo> members = getBasicDirectOrgMembersFromDb(organizationId, 0, Integer.MAX_VALUE);
                if (null != callback) {
                    callback.onSuccess(members);
                }
            }
        });
    }

    /**
     * 获取指定组织架构下的直属成员，包括员工与子组织架构，不包括独立公司
     * @param organizationId 公司Id或者部门 Id
     * @param callback 获取成功
     */
    public void getDirectOrganizationMembers(final String organizationId, final SimpleResultCallback<List<OrganizationMemberInfo>> callback) {
        Log.i(TAG, "——————————————————————————————————————getDirectOrganizationMembers" + new Date().getTime());
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<OrganizationMemberInfo> members = getDirectOrganizationMembersFromDb(organizationId, 0, Integer.MAX_VALUE, false);
                if (null != callback) {
                    callback.onSuccess(members);
                }
            }
        });
    }

    /**
     * Loads every descendant of the node whose type is in organizationType, or of all four types
     * when the list is null or empty. The callback receives null when the node itself has no row
     * in t_organization_member.
     */
    public void getAllOrganizationMembers(final String id, final List<OrganizationType> organizationType, final boolean extended,
                                          final SimpleResultCallback<List<OrganizationMemberInfo>> callback) {
        Log.i(TAG, "——————————————————————————————————————getAllOrganizationMembers" + new Date().getTime());
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<OrganizationMemberInfo> members = getAllOrganizationMembersFromDb(
                        id, organizationType, extended);
                if (null != callback) {
                    callback.onSuccess(members);
                }
            }
        });
    }

    /**
     * Counts type 0 rows whose stored path begins with path (LIKE with a trailing %) and whose
     * member id is in ids. A % or _ inside path acts as a LIKE wildcard. An empty ids collection
     * produces IN (''), which counts only rows with an empty member id. Runs on the caller's
     * thread and returns 0 without a database.
     */
    public int countStaffInOrganizationByPath(String path, Collection<String> ids) {
        Log.i(TAG, "——————————————————————————————————————countStaffInOrganizationByPath" + new Date().getTime());
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "countStaffInOrganizationByPath db is not init");
            return 0;
        }
        String sql = "SELECT count(*) as count from t_organization_member \n" +
                "WHERE type = 0 and path LIKE ? and member_id in ('" + TextUtils.join("','", ids) + "')";
        Cursor cursor  =  taskDispatcher.getDbHelper().getReadableDatabase().rawQuery(sql,
                new String[] {path + "%"});

        // count(*) returns exactly one row; the default of 0 only covers an unexpected empty
        // cursor.
        int count = 0;
        if (cursor.moveToNext()) {
            count = cursor.getInt(0);
        }

        cursor.close();
        return count;
    }

    /**
     * Returns at once for a null callback; otherwise it lists every membership row of the given
     * staff member on the work handler.
     */
    public void getStaffPaths(final String organizationId, final SimpleResultCallback<List<OrganizationStaffMemberPath>> callback) {
        Log.i(TAG, "——————————————————————————————————————getStaffPaths" + new Date().getTime());
        if (callback == null) {
            return;
        }
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<OrganizationStaffMemberPath> paths = getStaffPaths(organizationId);
                callback.onSuccess(paths);
            }
        });
    }

    /**
     * Reads the member_count of a department or company from its own table on the caller's thread.
     * Staff rows and unknown ids give 0. For an id with several membership rows, only the first
     * row returned is used.
     */
    public int getDepartOrCompanyTotalCount(String organizationId) {
        Log.i(TAG, "——————————————————————————————————————getDepartOrCompanyTotalCount" + new Date().getTime());
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getDepartOrCompanyTotalCount db is not init");
            return 0;
        }

        // Each join's CASE yields a condition for one type only, so t_depart columns are filled
        // only for type 1 rows and t_company columns only for type 2 rows. For any other row the
        // CASE is NULL, the join matches nothing and those columns stay NULL.
        String sql = "SELECT t_organization_member.type, t_depart.member_count as dmember_count, t_company.member_count as cmember_count FROM \n" +
                "t_organization_member left join t_depart on CASE \n" +
                "                    WHEN t_organization_member.type = 1 THEN t_depart.uid = t_organization_member.member_id\n" +
                "          END  left join t_company on CASE \n" +
                "                    WHEN t_organization_member.type = 2 THEN t_company.uid = t_organization_member.member_id \n"+
                "          END   "+
                "WHERE t_organization_member.member_id = ?";

        Cursor cursor = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery(sql,
                new String[]{organizationId});
        if (cursor.moveToNext()) {
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            int memberCount = 0;
            if (type == OrganizationType.DEPARTMENT.getValue()) {
                memberCount = cursor.getInt(cursor.getColumnIndex("dmember_count"));
            } else if(type == OrganizationType.NORMAL_COMPANY.getValue()) {
                memberCount = cursor.getInt(cursor.getColumnIndex("cmember_count"));
            }

            cursor.close();
            return memberCount;
        }

        cursor.close();
        return 0;
    }

    /**
     * Wraps the private collector below on the work handler. The callback receives null when
     * maxCount is non-zero and the staff count goes over it, and nothing at all when it is null
     * itself.
     */
    public void getStaffPathsInOrganization(final String organizationId, final List<String> includeIds,
                                            final List<String> exceptIds, final int maxCount,
                                            final SimpleResultCallback<List<OrganizationStaffMemberPath>> callback) {
        Log.i(TAG, "——————————————————————————————————————getStaffPathsInOrganization" + new Date().getTime());
        if (callback == null) {
            return;
        }
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<OrganizationStaffMemberPath> paths = getStaffPathsInOrganization(
                        organizationId, includeIds, exceptIds, maxCount);
                callback.onSuccess(paths);
            }
        });
    }

    /**
     * Lists uids of staff with executive_level 1 that have no t_friends row. The LEFT JOIN keeps
     * every such staff member, and the is-null test drops those that a friend row matched.
     */
    public void getAllExecutiveIdsExceptFriends(final SimpleResultCallback<List<String>> callback) {
        Log.i(TAG, "——————————————————————————————————————getAllExecutiveIdsExceptFriends" + new Date().getTime());
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery(
                        "SELECT s.uid FROM t_staff s LEFT JOIN t_friends f ON s.uid=f.uid WHERE s.executive_level=1 AND f.uid is null", null);
                List<String> result = new ArrayList<>();
                while (cursor.moveToNext()) {
                    result.add(cursor.getString(0));
                }
                cursor.close();
                callback.onSuccess(result);
            }
        });
    }

    /**
     * Returns one entry per type 0 row of memberId, so a staff member placed under several parents
     * yields several paths. A NULL path becomes an empty string, and a missing t_staff row reads
     * executive_level as 0, which maps to false.
     */
    private List<OrganizationStaffMemberPath> getStaffPaths(String memberId) {
        Log.i(TAG, "——————————————————————————————————————getStaffPaths" + new Date().getTime());
        List<OrganizationStaffMemberPath> result = new ArrayList<>();
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getStaffPaths db is not init");
            return result;
        }

        StringBuilder sql = new StringBuilder("select member_id, path, t_staff.executive_level from t_organization_member left join t_staff on t_staff.uid = t_organization_member.member_id where type = 0 and member_id = ?");

        Cursor cursor = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery(sql.toString(), new String[]{ memberId });

        while (cursor.moveToNext()) {
            OrganizationStaffMemberPath info = new OrganizationStaffMemberPath();
            info.setId(cursor.getString(0));
            info.setDepartPath(cursor.getString(1) == null ? "" : cursor.getString(1));
            int executive = cursor.getInt(2);
            info.setExecutive(executive == 1);

            result.add(info);
        }

        cursor.close();
        return result;
    }

    /**
     * Returns without work for a null callback; otherwise the raw path strings are delivered from
     * the work handler.
     */
    public void getOrganizationPath(final String organizationId,
                                   final SimpleResultCallback<List<String>> callback) {
        Log.i(TAG, "——————————————————————————————————————getrganizationPath" + new Date().getTime());
        if (callback == null) {
            return;
        }
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<String> paths = getOrganizationPath(organizationId);
                callback.onSuccess(paths);
            }
        });
    }

    /**
     * Returns, on the caller's thread, the encoded path string of every membership row of memberId
     * of any type, undecoded and in database order.
     */
    public List<String> getOrganizationPath(String memberId) {

        Log.i(TAG, "——————————————————————————————————————getOrganizationPath" + new Date().getTime());
        List<String> result = new ArrayList<>();
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getOrganizationPath db is not init");
            return result;
        }

        StringBuilder sql = new StringBuilder("select path from t_organization_member where member_id = ?");

        Cursor cursor = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery(sql.toString(), new String[]{ memberId });

        while (cursor.moveToNext()) {
            result.add(cursor.getString(0));
        }
        cursor.close();
        return result;
    }

    /**
     * Collects staff below organizationId with their paths, in one of two modes. With includeIds,
     * only the listed members are examined and a staff member is kept when its path mentions
     * organizationId. Without includeIds, the direct children are read and child departments are
     * walked recursively. Rows in exceptIds are dropped in both modes. A final query returns every
     * stored path of the collected staff.
     */
    private List<OrganizationStaffMemberPath> getStaffPathsInOrganization(final String organizationId, List<String> includeIds,
                                                                          List<String> exceptIds, int maxCount) {
        Log.i(TAG, "——————————————————————————————————————getStaffPathsInOrganization" + new Date().getTime());
        List<OrganizationStaffMemberPath> result = new ArrayList<>();
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getStaffPathsInOrganization db is not init");
            return result;
        }
        // maxCount 0 means no limit; any other value makes the method return null as soon as the
        // distinct staff count exceeds it.
        boolean checkCount = (maxCount != 0);
        boolean checkInclude = (includeIds != null);
        // A non-null but empty includeIds is read as nothing to load, not as no filter.
        if (checkInclude && includeIds.size() == 0) {
            RceLog.e(TAG, "getStaffPathsInOrganization toLoadStaffIds size is 0");
            return result;
        }
        boolean checkExclude = (exceptIds != null && exceptIds.size() > 0);
        RceLog.d(TAG, "getStaffPathsInOrg - initial");
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();

        String sql;
        // Include mode looks only at the listed ids wherever they sit in the tree. The other mode
        // starts from the direct children (parent_id) of organizationId.
        if (checkInclude) {
            sql = "select member_id, type , path from t_organization_member where member_id in ( '" + TextUtils.join("','", includeIds) + "' )";
        } else {
            sql = "select member_id, type , path from t_organization_member where parent_id=?";
        }

        RceLog.d(TAG, "getStaffPathsInOrg - select all member in org:" + organizationId + " start");
        long t1 = System.currentTimeMillis();
        // Only the parent_id query has a placeholder, so arguments are bound only in that mode.
        Cursor cursor = db.rawQuery(sql, checkInclude ? null : new String[]{String.valueOf(organizationId)});
        // A set, so a staff member reached through several departments counts once toward
        // maxCount.
        HashSet<String> toLoadStaff = new HashSet<>();
        ArrayList<String> toLoadDepartment = new ArrayList<>();
        while (cursor.moveToNext()) {
            String memberId = cursor.getString(0);
            int type = cursor.getInt(1);
            String path = cursor.getString(2);
            if (type == OrganizationType.STAFF.getValue()) {
                boolean add = true;
                if (checkInclude) {
                    // In include mode the organization test is a substring check on the encoded
                    // ancestry string. It passes when organizationId appears in any node of the
                    // staff member's path.
                    add = add && path.contains(organizationId);
                }
                if (add && checkExclude) {
                    add = add && !(exceptIds.contains(memberId));
                }
                if (add) {
                    toLoadStaff.add(memberId);
                }
            } else if (type == OrganizationType.DEPARTMENT.getValue()) {
                // Departments are collected in both modes but walked only when includeIds is null.
                toLoadDepartment.add(memberId);
            }
        }
        cursor.close();
        long cs1 = System.currentTimeMillis() - t1;
        RceLog.d(TAG, "getStaffPathsInOrg - select member only in org end:" + cs1 + ",member count:" + toLoadStaff.size());
        {
            // The direct staff alone already exceed the limit, so the recursion is skipped.
            if (checkCount && toLoadStaff.size() > maxCount) {
                return null;
            }
        }
        t1 = System.currentTimeMillis();

        RceLog.d(TAG, "getStaffPathsInOrg - select member in department start:,department count:" + toLoadDepartment.size());

        // 递归搜索部门
        {
            // 指定了员工列表时无需递归查询部门
            if (!checkInclude) {
                int deepCheckedCount = 0;
                if (checkCount) { // 计算剩余的即可
                    // Each child gets the remaining budget: with maxCount 10 and 4 direct staff,
                    // the first child is limited to 6. A remaining budget of 0 makes the child
                    // call unlimited, but the size check after merging still returns null once the
                    // total passes maxCount.
                    deepCheckedCount = maxCount - toLoadStaff.size();
                }
                for (String departmentId : toLoadDepartment) {
                    // includeIds is null on this path, so every child also runs in parent mode.
                    List<OrganizationStaffMemberPath> staffPathsInOrganization = getStaffPathsInOrganization(departmentId, includeIds, exceptIds, deepCheckedCount);
                    // A child that went over its budget makes the whole result null.
                    if (null == staffPathsInOrganization) {
                        return null;
                    }

                    for (OrganizationStaffMemberPath path : staffPathsInOrganization) {
                        toLoadStaff.add(path.getId());
                    }

                    if (checkCount) {
                        // The merged count is checked again because children may share staff. With
                        // maxCount 10, a total of 8 after the first child leaves 2 for the next,
                        // and reaching 11 returns null.
                        if (toLoadStaff.size() > maxCount) {
                            return null;
                        } else {
                            deepCheckedCount = maxCount - toLoadStaff.size();
                        }
                    }
                }
            }

        }
        long cs2 = System.currentTimeMillis() - t1;
        RceLog.d(TAG, "getStaffPathsInOrg - select all member in org:" + organizationId + " end:" + cs2 + ",member count:" + toLoadStaff.size());

        t1 = System.currentTimeMillis();
        RceLog.d(TAG, "getStaffPathsInOrg - select member in organizationId:" + organizationId + " 's all path  start");
        // Second pass: fetches every type 0 path of the collected ids, so a staff member in two
        // departments yields two entries. An empty set produces IN ( '' ).
        sql = "select member_id, path from t_organization_member where member_id in ( '" + TextUtils.join("','", toLoadStaff) + "' ) and type=0";
        Cursor pathCursor = db.rawQuery(sql, null);
        while(pathCursor.moveToNext()) {
            String memberId = pathCursor.getString(0);
            String path = pathCursor.getString(1);
            OrganizationStaffMemberPath info = new OrganizationStaffMemberPath();
            info.setDepartPath(path);
            info.setId(memberId);
            result.add(info);
        }
        pathCursor.close();

        long cs3 = System.currentTimeMillis() - t1;
        RceLog.d(TAG, "getStaffPathsInOrg - select member in organizationId:" + organizationId + " 's all path  end" + cs3 + ",member count:" + toLoadStaff.size() + ", path count:" + result.size());

        return result;
    }

    /**
     * 获取当前组织架构的详情
     * @param organizationId 公司Id或者部门 Id
     * @param callback 获取成功
     */
    public void getOrganizationInfo(final String organizationId,
                                    final SimpleResultCallback<OrganizationMemberInfo> callback) {
        Log.i(TAG, "——————————————————————————————————————getOrganizationInfo" + new Date().getTime());
        if (callback == null) {
            return;
        }
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                OrganizationMemberInfo info = getOrganizationInfo(organizationId);
                callback.onSuccess(info);
            }
        });
    }

    /**
     * Looks up one department or company by member id, using the first matching membership row, on
     * the caller's thread. Returns null when the database is missing or the id has no row. A staff
     * row produces an object with only id, dates and type set.
     */
    public OrganizationMemberInfo getOrganizationInfo(String organizationId) {
        Log.i(TAG, "——————————————————————————————————————OrganizationMemberInfo" + new Date().getTime());
        RceLog.i(TAG, "Load testing - getOrganizationInfo - 1");
        OrganizationMemberInfo org = null;

        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getOrganizationInfo db is not init");
            return org;
        }
        // For type 1 rows the t_depart join matches the row itself; for every other type the ELSE
        // branch joins the parent department instead. t_company is joined only for type 2 rows.
        String sql = "SELECT t_organization_member.type, member_id, path, t_depart.parent_id as d_parent_id, t_company.parent_id as c_parent_id, t_depart.portrait_url as dportrait_url,t_company.portrait_url as cportrait_url, t_depart.member_count as dmember_count, t_company.member_count as cmember_count,t_depart.name as dname, t_company.name as cname, t_company.type as ctype, t_organization_member.create_dt, t_organization_member.update_dt from t_organization_member left join t_depart on CASE \n" +
                "                    WHEN t_organization_member.type = 1 THEN t_depart.uid = t_organization_member.member_id \n" +
                "                    ELSE t_depart.uid = t_organization_member.parent_id \n" +
                "          END  left join t_company on CASE \n" +
                "                    WHEN t_organization_member.type = 2 THEN t_company.uid = t_organization_member.member_id \n"+
                "          END "+
                " where t_organization_member.member_id = ? ";
        Cursor cursor = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery(sql,
                new String[]{
                        organizationId
                });

        if (cursor.moveToNext()) {
            org = new OrganizationMemberInfo();
            org.setId(cursor.getString(cursor.getColumnIndex("member_id")));
            org.setCreateDate(cursor.getLong(cursor.getColumnIndex("create_dt")));
            org.setUpdateDate(cursor.getLong(cursor.getColumnIndex("update_dt")));
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            // Indexing values() by the stored code requires the code to equal the enum ordinal; a
            // code outside the enum throws ArrayIndexOutOfBoundsException.
            org.setType(OrganizationType.values()[type]);
            if (type == OrganizationType.DEPARTMENT.getValue()) {
                org.setMemberCount(cursor.getInt(cursor.getColumnIndex("dmember_count")));
                org.setParentId(cursor.getString(cursor.getColumnIndex("d_parent_id")));
                org.setName(cursor.getString(cursor.getColumnIndex("dname")));
                org.setPortraitUrl(cursor.getString(cursor.getColumnIndex("dportrait_url")));
                // Department paths drop the top company when an independent company follows it;
                // company paths are decoded with includeRootPath true and keep it.
                org.setPath(decodePathInfo(cursor.getString(cursor.getColumnIndex("path")), false));
            } else if (type == OrganizationType.NORMAL_COMPANY.getValue()) {
                CompanyType companyType = CompanyType.getCompanyType(cursor.getInt(cursor.getColumnIndex("ctype")));
                org.setCompanyType(companyType);
                // Companies share one stored type code and are split by t_company.type: an
                // independent company is reported as INDEPENDENT_COMPANY but still reads the
                // company columns.
                if (companyType == CompanyType.INDEPENDENT) {
                    org.setType(OrganizationType.INDEPENDENT_COMPANY);
                }
                org.setCompanyType(CompanyType.getCompanyType(cursor.getInt(cursor.getColumnIndex("ctype"))));
                org.setMemberCount(cursor.getInt(cursor.getColumnIndex("cmember_count")));
                org.setParentId(cursor.getString(cursor.getColumnIndex("c_parent_id")));
                org.setName(cursor.getString(cursor.getColumnIndex("cname")));
                org.setPortraitUrl(cursor.getString(cursor.getColumnIndex("cportrait_url")));
                org.setPath(decodePathInfo(cursor.getString(cursor.getColumnIndex("path")), true));
            }
        }

        // Executive counts are added only when the current user's cached staff info is not
        // executive, and only for organizations that have members. CacheTask must already hold
        // that staff info.
        boolean myExecutived = CacheTask.getInstance().getMyStaffInfo().isExecutive();

        if (!myExecutived && (org != null)
                && (org.getType().equals(OrganizationType.DEPARTMENT) || org.getType().equals(OrganizationType.NORMAL_COMPANY) || org.getType().equals(OrganizationType.INDEPENDENT_COMPANY))
                && org.getMemberCount() > 0) {
            org.setExecutiveCount(getExecutiveCnt(org.getId()));
        }

        cursor.close();
        RceLog.i(TAG, "Load testing - getOrganizationInfo - 2");
        return org;
    }

    /**
     * Finds every descendant of organizationId by path prefix. It builds the node's own full path
     * from its stored path, type and id, then selects members of the requested types whose path
     * starts with that prefix. Returns null when the node has no membership row.
     */
    private List<OrganizationMemberInfo> getAllOrganizationMembersFromDb(
            String organizationId,
            List<OrganizationType> organizationType,
            boolean extended) {
        Log.i(TAG, "——————————————————————————————————————getAllOrganizationMembersFromDb" + new Date().getTime());
        List<OrganizationMemberInfo> allMembersInfo = new ArrayList<>();
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getAllOrganizationMembersFromDb db is not init");
            return allMembersInfo;
        }
        String path = "";
        SQLiteDatabase database = taskDispatcher.getDbHelper().getReadableDatabase();
        Cursor cursor = database.rawQuery(
                "SELECT path, type FROM t_organization_member WHERE member_id = ?",
                new String[] {organizationId}
        );
        // If the node has several membership rows, the first one returned sets the prefix.
        if (cursor.moveToNext()) {
            String parentPath = cursor.getString(cursor.getColumnIndex("path"));
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            StringBuilder pathSb = new StringBuilder();
            // A root node with an empty path gets the prefix "type;;id" with no leading separator.
            // Otherwise a node D of type t whose own path is "2;;C" gives "2;;C;;;t;;D", and LIKE
            // on that prefix followed by % matches D's descendants.
            if (!TextUtils.isEmpty(parentPath)) {
                pathSb.append(parentPath);
                pathSb.append(ORGANIZATION_PATH_SPLIT);
            }
            pathSb.append(type);
            pathSb.append(ORGANIZATION_INFO_SPLIT);
            pathSb.append(organizationId);
            path = pathSb.toString();
        }
        cursor.close();
        // Null rather than an empty list tells the caller that the node itself is unknown.
        if (TextUtils.isEmpty(path)) {
            RceLog.e(TAG, "Can't find the organization node.");
            return null;
        }
        StringBuilder typeSb = new StringBuilder();
        // With no filter, every row of the four listed types under the prefix is returned.
        if (organizationType == null || organizationType.size() == 0) {
            String deptValue = String.valueOf(OrganizationType.DEPARTMENT.getValue());
            String staffValue = String.valueOf(OrganizationType.STAFF.getValue());
            String companyValue = String.valueOf(OrganizationType.NORMAL_COMPANY.getValue());
            String independentValue = String.valueOf(OrganizationType.INDEPENDENT_COMPANY.getValue());
            typeSb.append(" WHERE type IN (");
            typeSb.append(deptValue);
            typeSb.append(",");
            typeSb.append(staffValue);
            typeSb.append(",");
            typeSb.append(companyValue);
            typeSb.append(",");
            typeSb.append(independentValue);
            typeSb.append(") ");
        } else {
            typeSb.append(" WHERE type IN (");
            // Writes a comma after each code except the last, which gets the closing parenthesis:
            // [DEPARTMENT, STAFF] gives " WHERE type IN (x,y)" with their getValue codes.
            for (int i = 0; i < organizationType.size(); i++) {
                typeSb.append(organizationType.get(i).getValue());
                if (i < organizationType.size() - 1) {
                    typeSb.append(",");
                } else if (i == organizationType.size() - 1) {
                    typeSb.append(")");
                }
            }
        }
        // DISTINCT folds identical rows. t_staff columns are NULL for non-staff members, so their
        // name and portrait come back null and executive reads as 0, i.e. false.
        Cursor all = database.rawQuery(
            "SELECT DISTINCT member_id, parent_id, parent_type, path, t_staff.name as name, t_staff.executive_level as executive,  t_staff.portrait_url as portrait \n" +
                    "FROM t_organization_member LEFT JOIN t_staff ON t_staff.uid = t_organization_member.member_id\n" +
                    typeSb.toString() +
                    " and path like ?",
            new String[]{
                path + "%"
            }
        );
        while (all.moveToNext()) {
            OrganizationMemberInfo memberInfo = new OrganizationMemberInfo();
            memberInfo.setId(all.getString(all.getColumnIndex("member_id")));
            memberInfo.setName(all.getString(all.getColumnIndex("name")));
            memberInfo.setParentId(all.getString(all.getColumnIndex("parent_id")));
            memberInfo.setParentType(all.getInt(all.getColumnIndex("parent_type")));
            memberInfo.setPath(decodePathInfo(all.getString(all.getColumnIndex("path")), false));
            memberInfo.setExecutive(all.getInt(all.getColumnIndex("executive")) == 1);
            memberInfo.setPortraitUrl(all.getString(all.getColumnIndex("portrait")));
            allMembersInfo.add(memberInfo);
        }
        all.close();
        return allMembersInfo;
    }

    /**
     * Counts distinct type 0 members whose path contains orgId anywhere (LIKE %orgId%) and whose
     * id is among the executives UserTask returns. The number is cursor.getCount of the DISTINCT
     * result. An empty executive set produces IN ('').
     */
    protected int getExecutiveCnt(String orgId) {
        Log.i(TAG, "——————————————————————————————————————getExecutiveCnt" + new Date().getTime());
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getExecutiveCnt db is not init");
            return 0;
        }


        String sql = "SELECT DISTINCT member_id from t_organization_member WHERE type=0";
        sql += " AND path Like ?";
        Collection<String> allExeId = UserTask.getInstance().getAllExecutiveIdsFromDb();
        sql += " AND member_id IN ('" + TextUtils.join("','", allExeId) + "')";

        Cursor cur = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery(sql, new String[]{"%" + orgId + "%"});
        int result = cur.getCount();
        cur.close();

        return result;
    }

    /**
     * Reads one page of direct children with relation_type 0, ordered by dorder. limit and offset
     * are bound as strings, which SQLite converts for LIMIT and OFFSET. An empty id or a missing
     * database yields an empty list.
     */
    private List<BaseOrgMemberInfo> getBasicDirectOrgMembersFromDb(String organizationId, int offset, int limit) {
        Log.i(TAG, "——————————————————————————————————————getBasicDirectOrgMembersFromDb" + new Date().getTime());
        List<BaseOrgMemberInfo> orgs = new ArrayList<>();

        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getBasicDirectOrgMembersFromDb db is not init");
            return orgs;
        }

        if (TextUtils.isEmpty(organizationId)) {
            return orgs;
        }
        RceLog.w(TAG, "Load testing - Simplified - getDirectOrgMembersFromDb - 1");
        Cursor cursor = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery (
                "SELECT type, member_id from t_organization_member where parent_id = ? AND relation_type = 0 order by dorder limit ? offset ?",
                new String[]{
                        organizationId,
                        limit + "",
                        offset + ""
                }
        );
        // moveToFirst guards the do-while, so an empty result adds nothing.
        if (cursor.moveToFirst()) {
            do {
                BaseOrgMemberInfo org = new BaseOrgMemberInfo(organizationId);
                org.setType(cursor.getInt(cursor.getColumnIndex("type")));
                org.setId(cursor.getString(cursor.getColumnIndex("member_id")));
                orgs.add(org);
            } while (cursor.moveToNext());
        }

        cursor.close();
        RceLog.w(TAG, "Load testing - Simplified - getDirectOrgMembersFromDb - 2");
        return orgs;
    }

    /**
     * Reads one page of the direct children of organizationId with names, portraits and counts
     * from the joined tables. Staff carry their parent department's name. Departments and
     * companies carry their member count and decoded path. Independent companies are retyped as
     * INDEPENDENT_COMPANY when showDirectChat is true and dropped otherwise.
     */
    private List<OrganizationMemberInfo> getDirectOrganizationMembersFromDb(String organizationId, int offset, int limit, boolean showDirectChat) {
        Log.i(TAG, "——————————————————————————————————————getDirectOrganizationMembersFromDb" + new Date().getTime());
        List<OrganizationMemberInfo> orgs = new ArrayList<>();

        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getDirectOrganizationMembersFromDb db is not init");
            return orgs;
        }

        if (TextUtils.isEmpty(organizationId)) {
            return orgs;
        }
        RceLog.w(TAG, "Load testing - getDirectOrganizationMembersFromDb - 1");
        Cursor cursor = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery(
                "SELECT t_organization_member.type, member_id, path, t_depart.parent_id as d_parent_id, t_company.parent_id as c_parent_id, t_depart.portrait_url as dportrait_url, t_staff.portrait_url as sportrait_url, t_company.portrait_url as cportrait_url, t_depart.member_count as dmember_count, t_company.member_count as cmember_count,t_depart.name as dname, t_staff.name as sname, t_company.name as cname, t_company.type as ctype, t_staff.alias as salias, t_staff.executive_level as executive_level, t_organization_member.create_dt, t_organization_member.update_dt from t_organization_member left join t_depart on CASE \n" +
                "                    WHEN t_organization_member.type = 1 THEN t_depart.uid = t_organization_member.member_id \n" +
                "                    ELSE t_depart.uid = t_organization_member.parent_id \n" +
                "          END  left join t_staff on t_staff.uid = t_organization_member.member_id left join t_company on CASE \n" +
                "                    WHEN t_organization_member.type = 2 THEN t_company.uid = t_organization_member.member_id \n"+
                "          END "+
                " where t_organization_member.parent_id = ? order by t_organization_member.dorder limit ? offset ? ",
                new String[]{
                        organizationId,
                        limit + "",
                        offset + ""
                }
        );

        if (cursor.moveToFirst()) {
            do {
                OrganizationMemberInfo org = new OrganizationMemberInfo();
                org.setId(cursor.getString(cursor.getColumnIndex("member_id")));
                org.setCreateDate(cursor.getLong(cursor.getColumnIndex("create_dt")));
                org.setUpdateDate(cursor.getLong(cursor.getColumnIndex("update_dt")));
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                // Same requirement as getOrganizationInfo: the stored type code must be a valid
                // OrganizationType ordinal.
                org.setType(OrganizationType.values()[type]);
                if (type == OrganizationType.STAFF.getValue()) {
                    // For staff rows the t_depart join takes the ELSE branch on parent_id, so
                    // dname is the parent department's name and d_parent_id is that department's
                    // own parent.
                    org.setDepartmentName(cursor.getString(cursor.getColumnIndex("dname")));
                    org.setParentId(cursor.getString(cursor.getColumnIndex("d_parent_id")));
                    org.setName(cursor.getString(cursor.getColumnIndex("sname")));
                    org.setAlias(cursor.getString(cursor.getColumnIndex("salias")));
                    org.setPortraitUrl(cursor.getString(cursor.getColumnIndex("sportrait_url")));
                    org.setExecutive(cursor.getInt(cursor.getColumnIndex("executive_level")) == 1);

                } else if (type == OrganizationType.DEPARTMENT.getValue()) {
                    org.setMemberCount(cursor.getInt(cursor.getColumnIndex("dmember_count")));
                    org.setParentId(cursor.getString(cursor.getColumnIndex("d_parent_id")));
                    org.setName(cursor.getString(cursor.getColumnIndex("dname")));
                    org.setPortraitUrl(cursor.getString(cursor.getColumnIndex("dportrait_url")));
                    org.setPath(decodePathInfo(cursor.getString(cursor.getColumnIndex("path")), false));
                } else if (type == OrganizationType.NORMAL_COMPANY.getValue()) {
                    CompanyType companyType = CompanyType.getCompanyType(cursor.getInt(cursor.getColumnIndex("ctype")));
                    org.setMemberCount(cursor.getInt(cursor.getColumnIndex("cmember_count")));
                    org.setParentId(cursor.getString(cursor.getColumnIndex("c_parent_id")));
                    org.setName(cursor.getString(cursor.getColumnIndex("cname")));
                    org.setPortraitUrl(cursor.getString(cursor.getColumnIndex("cportrait_url")));
                    org.setPath(decodePathInfo(cursor.getString(cursor.getColumnIndex("path")), false));
                    org.setCompanyType(companyType);
                    if (companyType.equals(CompanyType.INDEPENDENT)) {
                        if (showDirectChat) {
                            org.setType(OrganizationType.INDEPENDENT_COMPANY);
                        } else {
                            // continue inside a do-while jumps to the loop condition, so
                            // moveToNext still runs and this company is simply not added.
                            continue;
                        }
                    }
                }
                orgs.add(org);
            } while (cursor.moveToNext());
        }

        cursor.close();

        // Same executive rule as getOrganizationInfo, costing one extra query per child
        // organization that has members.
        boolean myExecutived = CacheTask.getInstance().getMyStaffInfo().isExecutive();
        if (!myExecutived) {
            for (OrganizationMemberInfo info : orgs) {
                if ((info.getType().equals(OrganizationType.DEPARTMENT) || info.getType().equals(OrganizationType.NORMAL_COMPANY) || info.getType().equals(OrganizationType.INDEPENDENT_COMPANY))) {
                    if (info.getMemberCount() > 0) {
                        info.setExecutiveCount(getExecutiveCnt(info.getId()));
                    }
                }
            }
        }
        RceLog.w(TAG, "Load testing - getDirectOrganizationMembersFromDb - 2");
        return orgs;
    }

    /**
     * 根据企业Id得到企业直属人员信息
     */
    private void getDepartmentMembersFromServer(String organizeId,
                                                MemberConstraint constraint,
                                                int offset,
                                                int limit,
                                                final SimpleResultCallback<List<OrganizationMemberInfo>> callback) {
        Log.i(TAG, "——————————————————————————————————————getDepartmentMembersFromServer" + new Date().getTime());
        // The switch covers both constraints; this initial value only matters for the default
        // branch.
        String path = DEPARTMENTS_ROOT_MEMBERS;
        switch (constraint) {
            case ALL:
                path = DEPARTMENTS_ROOT_MEMBERS;
                break;
            case DIRECT:
                path = String.format(DEPARTMENTS_MEMBERS, organizeId);
                break;
            default:
                break;
        }
        Map<String, String> params = new HashMap<>();
        params.put("offset", offset + "");
        params.put("limit", limit + "");
        taskDispatcher.getHttpClientHelper().get(path, params, new HttpClientHelper.Callback<InternalDepartmentMemberListInfo>() {
            @Override
            public void onSuccess(InternalDepartmentMemberListInfo info) {
                if (null != info) {
                    List<OrganizationMemberInfo> orgs = info.getData();
                    callback.onSuccess(orgs);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                callback.onFail(errorCode);
            }
        });
    }

    /**
     * Returns the cached t_depart row when there is one. Otherwise it fetches from the server,
     * which also stores the result, so the next call is served locally.
     */
    public void getDepartmentInfo(final String departmentId,
                                  final SimpleResultCallback<DepartmentInfo> callback) {
        Log.i(TAG, "——————————————————————————————————————getDepartmentInfo" + new Date().getTime());
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                DepartmentInfo departmentInfo = getDepartmentInfoFromDb(departmentId);
                if (departmentInfo != null) {
                    callback.onSuccess(departmentInfo);
                } else {
                    getDepartmentInfoFromServer(departmentId, callback);
                }
            }
        });
    }

    private void getDepartmentInfoFromServer(String departId,
                                             final SimpleResultCallback<DepartmentInfo> callback) {
        Log.i(TAG, "——————————————————————————————————————getDepartmentInfoFromServer" + new Date().getTime());
        String url = String.format(DEPARTMENTS_INFO, departId);

        taskDispatcher.getHttpClientHelper().get(url, new HttpClientHelper.Callback<DepartmentInfo>() {
            @Override
            public void onSuccess(DepartmentInfo departmentInfo) {
                // Saved before notifying, so a caller that reads the database again finds the row.
                saveDepartmentInfoToDb(departmentInfo);
                callback.onSuccess(departmentInfo);
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                callback.onFail(errorCode);
            }
        });
    }

    /**
     * Upserts one department in its own transaction. An empty parent id is stored as "0", index 14
     * is left unbound (NULL) when extra3 is empty, and the pinyin columns fall back to values
     * SearchUtils derives from the name when the server sent none.
     */
    private void saveDepartmentInfoToDb(DepartmentInfo info) {
        Log.i(TAG, "——————————————————————————————————————saveDepartmentInfoToDb" + new Date().getTime());
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "saveDepartmentInfoToDb db is not init");
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();
        // INSERT OR REPLACE deletes any row that conflicts on a uniqueness constraint before
        // inserting, so repeated saves of the same department don't add rows.
        SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE INTO t_depart (uid, name, parent_id, manager_id, portrait_url, " +
                "depart_path, full_name, company_id, member_count, create_dt, update_dt, int_p1, int_p2, vchar_p3, name_pinyin_initial, name_pinyin_full)  " +
                "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

        statement.bindString(1, info.getId());
        statement.bindString(2, info.getName());
        statement.bindString(3, TextUtils.isEmpty(info.getParentId()) ? "0" : info.getParentId());
        statement.bindString(4, info.getManagerId());
        statement.bindString(5, info.getPortraitUrl());
        statement.bindString(6, info.getDepartPath());
        statement.bindString(7, info.getFullName());
        statement.bindString(8, info.getCompanyId());
        statement.bindLong(9, info.getMemberCount());
        statement.bindLong(10, info.getCreateDt());
        statement.bindLong(11, info.getUpdateDt());
        statement.bindLong(12, info.getExtra1());
        statement.bindLong(13, info.getExtra2());
        if (!TextUtils.isEmpty(info.getExtra3())) {
            statement.bindString(14, info.getExtra3());
        }
        statement.bindString(15, TextUtils.isEmpty(info.getName_keyword_initial()) ? SearchUtils.initialSearchableString(info.getName()) : info.getName_keyword_initial());
        statement.bindString(16, TextUtils.isEmpty(info.getName_keyword_full()) ? SearchUtils.fullSearchableString(info.getName()) : info.getName_keyword_full());
        statement.executeInsert();
        statement.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Returns null when the database is missing or the uid has no row; portrait and pinyin columns
     * are not read.
     */
    private DepartmentInfo getDepartmentInfoFromDb(String departmentId) {
        Log.i(TAG, "——————————————————————————————————————getDepartmentInfoFromDb" + new Date().getTime());
        DepartmentInfo departmentInfo = null;

        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getDepartmentInfoFromDb db is not init");
            return departmentInfo;
        }

        Cursor cursor = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery(
                "SELECT `name`, `parent_id`, `create_dt`, `update_dt`, `manager_id`, `depart_path`, `full_name`, `company_id`, `member_count`, int_p1, int_p2, vchar_p3 FROM t_depart WHERE `uid` = ?",
                new String[]{ departmentId }
        );

        if (cursor.moveToFirst()) {
            departmentInfo = new DepartmentInfo();
            departmentInfo.setId(departmentId);
            departmentInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
            departmentInfo.setParentId(cursor.getString(cursor.getColumnIndex("parent_id")));
            departmentInfo.setCreateDt(cursor.getLong(cursor.getColumnIndex("create_dt")));
            departmentInfo.setUpdateDt(cursor.getLong(cursor.getColumnIndex("update_dt")));
            departmentInfo.setManagerId(cursor.getString(cursor.getColumnIndex("manager_id")));
            departmentInfo.setDepartPath(cursor.getString(cursor.getColumnIndex("depart_path")));
            departmentInfo.setFullName(cursor.getString(cursor.getColumnIndex("full_name")));
            departmentInfo.setCompanyId(cursor.getString(cursor.getColumnIndex("company_id")));
            departmentInfo.setMemberCount(cursor.getInt(cursor.getColumnIndex("member_count")));
            departmentInfo.setExtra1(cursor.getInt(cursor.getColumnIndex("int_p1")));
            departmentInfo.setExtra2(cursor.getInt(cursor.getColumnIndex("int_p2")));
            departmentInfo.setExtra3(cursor.getString(cursor.getColumnIndex("vchar_p3")));
        }
        cursor.close();

        return departmentInfo;
    }


    /**
     * 获取多个
     */
    private List<DepartmentInfo> getDepartmentInfos(String[] departmentIds) {
        Log.i(TAG, "——————————————————————————————————————getDepartmentInfos" + new Date().getTime());
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getDepartmentInfos db is not init");
            return null;
        }
        List<DepartmentInfo> departmentInfos = null;
        if (departmentIds == null
                || departmentIds.length == 0) {
            return null;
        }

        String sql = "SELECT `uid`, `name`, `parent_id`, `create_dt`, `update_dt`, `manager_id`, `depart_path`, `full_name`, `company_id`, `member_count` FROM t_depart WHERE `uid` IN (";
        sql += TextUtils.join(",", Collections.nCopies(departmentIds.length, "?"));
        sql += ")";

        Cursor cursor = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery(
                sql,
                departmentIds
        );

        if (cursor.moveToFirst()) {
            departmentInfos = new ArrayList<>();
            do {
                departmentInfos.add(cursor2DepartmentInfo(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return departmentInfos;
    }

    /**
     * Maps the current cursor row by column name, so the cursor must include every column read
     * here; the cursor's position is left unchanged.
     */
    private DepartmentInfo cursor2DepartmentInfo(Cursor cursor) {
        Log.i(TAG, "——————————————————————————————————————cursor2DepartmentInfo" + new Date().getTime());
        DepartmentInfo departmentInfo = new DepartmentInfo();
        departmentInfo.setId(cursor.getString(cursor.getColumnIndex("uid")));
        departmentInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
        departmentInfo.setParentId(cursor.getString(cursor.getColumnIndex("parent_id")));
        departmentInfo.setCreateDt(cursor.getLong(cursor.getColumnIndex("create_dt")));
        departmentInfo.setUpdateDt(cursor.getLong(cursor.getColumnIndex("update_dt")));
        departmentInfo.setManagerId(cursor.getString(cursor.getColumnIndex("manager_id")));
        departmentInfo.setDepartPath(cursor.getString(cursor.getColumnIndex("depart_path")));
        departmentInfo.setFullName(cursor.getString(cursor.getColumnIndex("full_name")));
        departmentInfo.setCompanyId(cursor.getString(cursor.getColumnIndex("company_id")));
        return departmentInfo;
    }


    /**
     * Sends the request without posting to the work handler and without caching; both outcomes go
     * straight to the callback.
     */
    public void getDepartmentUserMemberDetailInfo(final String deptId, final String userId,
                                                  final SimpleResultCallback<DepartmentMemberDetailInfo> callback) {
        Log.i(TAG, "——————————————————————————————————————getDepartmentUserMemberDetailInfo" + new Date().getTime());
        String url = String.format(DEPARTMENTS_MEMBER_DETAIL_INFO, deptId, userId);
        taskDispatcher.getHttpClientHelper().get(url, new HttpClientHelper.Callback<DepartmentMemberDetailInfo>() {
            @Override
            public void onSuccess(DepartmentMemberDetailInfo info) {
                callback.onSuccess(info);
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                callback.onFail(errorCode);
            }
        });
    }

    /**
     * 获取成员在指定公司下的组织架构信息
     * @param userId 成员 Id
     * @param companyInfo 公司的基本信息
     */
    public void getOrganizationInfoUnderCompany(final String userId,
                                                final CompanyInfo companyInfo,
                                                final SimpleResultCallback<List<OrganizationMemberInfo>> callback) {
        Log.i(TAG, "——————————————————————————————————————getOrganizationInfoUnderCompany" + new Date().getTime());
        if (callback == null) {
            return;
        }

        // Arguments are checked on the caller's thread, so ARGUMENT_ERROR arrives synchronously,
        // before any work is posted.
        if (TextUtils.isEmpty(userId)
                || companyInfo == null) {
            callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            return;
        }

        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                // Paths are decoded without the root, so for an independent company the first node
                // is that company itself, and comparing it with companyInfo's id selects its
                // memberships.
                List<OrganizationMemberInfo> allDepartInfo = getAllOrganizationInfoFromDb(userId, false);
                List<OrganizationMemberInfo> laterDepart = new ArrayList<>();
                for (OrganizationMemberInfo memberInfo : allDepartInfo) {
                    if (memberInfo.getPath() != null
                            && memberInfo.getPath().size() > 0
                            && memberInfo.getPath().get(0).getId().equals(companyInfo.getId())) {
                        laterDepart.add(memberInfo);
                    }
                }
                callback.onSuccess(laterDepart);
            }
        });
    }

    /**
     * Returns without work for a null callback; otherwise it groups the user's memberships by
     * company on the work handler.
     */
    public void getOrganizationInfoWithCompany(final String userId,
                                               final SimpleResultCallback<HashMap<CompanyInfo, List<OrganizationMemberInfo>>> callback) {
        Log.i(TAG, "——————————————————————————————————————getOrganizationInfoWithCompany" + new Date().getTime());
        if (callback == null) {
            return;
        }
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                HashMap<CompanyInfo, List<OrganizationMemberInfo>> hashTable = getOrganizationInfoWithCompany(userId);
                callback.onSuccess(hashTable);
            }
        });
    }

    /**
     * Groups the member's memberships by the first node of each decoded path and skips memberships
     * whose path is empty. The CompanyInfo built here carries only id and name, so entries merge
     * into one list only when CompanyInfo's equals and hashCode treat such objects as equal.
     */
    private HashMap<CompanyInfo, List<OrganizationMemberInfo>> getOrganizationInfoWithCompany(String memberId) {
        Log.i(TAG, "——————————————————————————————————————getOrganizationInfoWithCompany" + new Date().getTime());
        HashMap<CompanyInfo, List<OrganizationMemberInfo>> hashTable = new HashMap<>();
        List<OrganizationMemberInfo> organization = getInstance().getAllOrganizationInfoFromDb(memberId, false);
        for (OrganizationMemberInfo member : organization) {
            List<OrganizationPathInfo> pathInfo = member.getPath();
            if (pathInfo == null
                    || pathInfo.size() <= 0) {
                continue;
            }
            CompanyInfo company = new CompanyInfo();
            OrganizationPathInfo chiefOrg = pathInfo.get(ROOT_COMPANY_INDEX);
            company.setId(chiefOrg.getId());
            company.setName(chiefOrg.getName());
            if (hashTable.get(company) == null) {
                hashTable.put(company, new ArrayList<OrganizationMemberInfo>());
            }
            hashTable.get(company).add(member);
        }
        return hashTable;
    }

    /**
     * 根据公司的信息筛选出该公司的组织架构
     */
    public List<OrganizationMemberInfo> getOrganizationInfoUnderCompany(String userId, CompanyInfo companyInfo) {
        Log.i(TAG, "——————————————————————————————————————getOrganizationInfoUnderCompany" + new Date().getTime());
        List<OrganizationMemberInfo> allOrgInfo = getInstance().getAllOrganizationInfoFromDb(userId, false);

        if (allOrgInfo == null
                || allOrgInfo.size() == 0) {
            return allOrgInfo;
        }

        List<OrganizationMemberInfo> laterDepart = new ArrayList<>();

        for (OrganizationMemberInfo memberInfo : allOrgInfo) {
            if (memberInfo.getPath() != null
                    && memberInfo.getPath().size() > 0
                    && memberInfo.getPath().get(ROOT_COMPANY_INDEX).getId().equals(companyInfo.getId())) {
                laterDepart.add(memberInfo);
            }
        }
        return laterDepart;
    }

    /**
     * 获取与指定成员有关的组织架构树
     */
    public void getAllOrganizationInfo(final String userId,
                                       final boolean showRootPath,
                                       final SimpleResultCallback<List<OrganizationMemberInfo>> callback) {
        Log.i(TAG, "——————————————————————————————————————getAllOrganizationInfo" + new Date().getTime());
        if (callback == null) {
            return;
        }
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<OrganizationMemberInfo> organization = getAllOrganizationInfoFromDb(userId, showRootPath);
                callback.onSuccess(organization);
            }
        });
    }

    /**
     * Returns one entry per membership row of memberId, each typed as staff, department, normal
     * company or independent company and carrying its decoded path. includeRootPath decides
     * whether decodePathInfo keeps the top company in front of an independent company.
     */
    public List<OrganizationMemberInfo> getAllOrganizationInfoFromDb(String memberId, boolean includeRootPath) {
        Log.i(TAG, "——————————————————————————————————————getAllOrganizationInfoFromDb" + new Date().getTime());
        List<OrganizationMemberInfo> allOrg = new ArrayList<>();
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getAllOrganizationInfoFromDb db is not init");
            return allOrg;
        }
        // Each join applies only to its matching type. For staff rows the t_depart columns are
        // therefore NULL here, unlike getDirectOrganizationMembersFromDb, which joins the parent
        // department.
        Cursor cur = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery("SELECT t_organization_member.type, member_id, path, t_depart.parent_id as d_parent_id, t_company.parent_id as c_parent_id, t_depart.portrait_url as dportrait_url, t_staff.portrait_url as sportrait_url, t_company.portrait_url as cportrait_url, t_depart.member_count as dmember_count, t_company.member_count as cmember_count,t_depart.name as dname, t_staff.name as sname, t_company.name as cname, t_company.type as ctype, t_staff.alias as salias, t_staff.executive_level as executive_level, t_organization_member.create_dt, t_organization_member.update_dt from t_organization_member left join t_depart on CASE \n" +
                "                    WHEN t_organization_member.type = 1 THEN t_depart.uid = t_organization_member.member_id \n" +
                "          END " +
                " left join t_staff on CASE \n" +
                "                     WHEN t_organization_member.type = 0 THEN t_staff.uid = t_organization_member.member_id \n" +
                "          END " +
                " left join t_company on CASE \n" +
                "                    WHEN t_organization_member.type = 2 THEN t_company.uid = t_organization_member.member_id \n" +
                "          END " +
                "  " +
                "WHERE member_id = ? ", new String[]{
                        memberId
                }
        );

        if (cur.moveToFirst()) {
            // Replaces the empty list with one sized to the row count.
            allOrg = new ArrayList<>(cur.getCount());
            do {
                OrganizationMemberInfo organization = new OrganizationMemberInfo();
                organization.setId(cur.getString(cur.getColumnIndex("member_id")));
                organization.setCreateDate(cur.getLong(cur.getColumnIndex("create_dt")));
                organization.setUpdateDate(cur.getLong(cur.getColumnIndex("update_dt")));
                organization.setPath(decodePathInfo(cur.getString(cur.getColumnIndex("path")), includeRootPath));
                int type = cur.getInt(cur.getColumnIndex("type"));
                if (type == OrganizationType.STAFF.getValue()) {
                    organization.setDepartmentName(cur.getString(cur.getColumnIndex("dname")));
                    organization.setParentId(cur.getString(cur.getColumnIndex("d_parent_id")));
                    organization.setName(cur.getString(cur.getColumnIndex("sname")));
                    organization.setAlias(cur.getString(cur.getColumnIndex("salias")));
                    organization.setPortraitUrl(cur.getString(cur.getColumnIndex("sportrait_url")));
                    organization.setExecutive(cur.getInt(cur.getColumnIndex("executive_level")) == 1);
                    organization.setType(OrganizationType.STAFF);
                } else if (type == OrganizationType.DEPARTMENT.getValue()) {
                    organization.setMemberCount(cur.getInt(cur.getColumnIndex("dmember_count")));
                    organization.setParentId(cur.getString(cur.getColumnIndex("d_parent_id")));
                    organization.setName(cur.getString(cur.getColumnIndex("dname")));
                    organization.setPortraitUrl(cur.getString(cur.getColumnIndex("dportrait_url")));
                    organization.setType(OrganizationType.DEPARTMENT);
                } else {
                    CompanyType companyType = CompanyType.getCompanyType(cur.getInt(cur.getColumnIndex("ctype")));
                    if (companyType.equals(CompanyType.INDEPENDENT)) {
                        organization.setType(OrganizationType.INDEPENDENT_COMPANY);
                    } else {
                        organization.setType(OrganizationType.NORMAL_COMPANY);
                    }
                    organization.setCompanyType(CompanyType.getCompanyType(cur.getInt(cur.getColumnIndex("ctype"))));
                    organization.setMemberCount(cur.getInt(cur.getColumnIndex("cmember_count")));
                    organization.setParentId(cur.getString(cur.getColumnIndex("c_parent_id")));
                    organization.setName(cur.getString(cur.getColumnIndex("cname")));
                    organization.setPortraitUrl(cur.getString(cur.getColumnIndex("cportrait_url")));
                }
                allOrg.add(organization);
            } while (cur.moveToNext());
        }
        cur.close();
        return allOrg;
    }

    /**
     * 根据Id来搜索用户，从DB获取
     */
    public List<StaffInfo> getStaffInfoWithMainPathFromDb(List<String> userIds) {
        Log.i(TAG, "——————————————————————————————————————getStaffInfoWithMainPathFromDb" + new Date().getTime());
        List<StaffInfo> allUser = new ArrayList<>();
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getStaffInfoWithMainPathFromDb db is not init");
            return allUser;
        }

        String sql1 = "SELECT t_staff.uid,       t_staff.email,\n" +
                "       t_staff.name,\n" +
                "       t_staff.mobile,\n" +
                "       t_staff.tel,\n" +
                "       t_staff.portrait_url,\n" +
                "       t_staff.duty,\n" +
                "       t_staff.version,\n" +
                "       t_staff.executive_level,\n" +
                "       t_staff.email_state,\n" +
                "       t_staff.main_org,\n" +
                "       t_staff.main_duty,\n" +
                "       t_staff.company_id\n" +
                "FROM t_staff WHERE uid in ('";

        sql1 += TextUtils.join("','", userIds);
        sql1 += "')";

        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        Cursor userCursor = db.rawQuery(sql1, null);

        // Columns are read by position, so they must stay in the SELECT order: 0 for uid through
        // 12 for company_id.
        while (userCursor.moveToNext()) {
            StaffInfo user = new StaffInfo();
            user.setId(userCursor.getString(0));
            user.setEmail(userCursor.getString(1));
            user.setName(userCursor.getString(2));
            user.setMobile(userCursor.getString(3));
            user.setTel(userCursor.getString(4));
            user.setPortraitUrl(userCursor.getString(5));
            user.setDuty(userCursor.getString(6));
            user.setVersion(userCursor.getInt(7));
            int executive = userCursor.getInt(8);
            user.setExecutive(executive == 1);
            user.setEmail_state(userCursor.getInt(9));
            String mainOrgStr = userCursor.getString(10);
            // main_org holds JSON that Gson parses into MainOrg; a NULL column leaves the field
            // unset.
            if (mainOrgStr != null) {
                user.setMain_org(new Gson().fromJson(mainOrgStr, MainOrg.class));
            }
            user.setMain_duty(userCursor.getString(11));
            user.setCompanyId(userCursor.getString(12));
            allUser.add(user);
        }

        userCursor.close();

        String sql2 = "select member_id, path from t_organization_member where type = 0 and member_id in " +
                "  ('" + TextUtils.join("','", userIds)  + "') ";
        // Ascending create_dt plus the empty-path test makes the oldest matching path win, because
        // later rows for a user whose path is already set are passed over.
        Cursor pathCursor = db.rawQuery(sql2 + " order by create_dt asc", null);
        while (pathCursor.moveToNext()) {
            String memberId = pathCursor.getString(0);
            String path = pathCursor.getString(1);
            for (StaffInfo user : allUser) {
                if (user.getUserId().equals(memberId)
                        && (TextUtils.isEmpty(user.getDepartPath()))
                        && path.contains(user.getCompanyId())) {
                    user.setDepartPath(path);
                    break;
                }
            }
        }

        pathCursor.close();
        return allUser;
    }

    /**
     * 根据该成员 id 与成员的组织架构类型找到其主组织架构路径信息
     */
    public void getOrganizationChiefPath(final String userId,
                                         final OrganizationType type,
                                         final SimpleResultCallback<List<OrganizationPathInfo>> callback) {
        Log.i(TAG, "——————————————————————————————————————getOrganizationChiefPath" + new Date().getTime());
        if (callback == null) {
            return;
        }
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                final List<OrganizationMemberInfo> organizationMemberInfoList = getAllOrganizationInfoFromDb(userId, false);
                if (organizationMemberInfoList.size() == 0) {
                    callback.onFail(RceErrorCode.EAB_DEPART_NOT_FOUND);
                } else if (organizationMemberInfoList.size() <= 1
                        || !type.equals(OrganizationType.STAFF)) {
                    callback.onSuccess(organizationMemberInfoList.get(ROOT_COMPANY_INDEX).getPath());
                } else {
                    // With several staff memberships, the path chosen is the first whose root node
                    // is the staff member's company, and it is delivered from onSuccessOnUiThread.
                    UserTask.getInstance().getStaffInfo(userId, new SimpleResultCallback<StaffInfo>() {
                        @Override
                        public void onSuccessOnUiThread(StaffInfo staffInfo){
                            if (staffInfo == null) return;
                            for (OrganizationMemberInfo info : organizationMemberInfoList) {
                                List<OrganizationPathInfo> pathInfo = info.getPath();
                                if (pathInfo.size() <= 0
                                        || !pathInfo.get(ROOT_COMPANY_INDEX).getId().equals(staffInfo.getCompanyId())) {
                                    continue;
                                }
                                callback.onSuccess(info.getPath());
                                return;
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds a quoted IN list by concatenation: {a, b} gives "('a','b')" in the set's iteration
     * order, and an empty collection gives an empty string.
     */
    private String getSqlArray(Collection<String> ids) {
        String inClause = "";
        for (String id : ids) {
            inClause += inClause.isEmpty() ? "('" : "','";
            inClause += id;
        }
        if (!inClause.isEmpty()) {
            inClause += "')";
        }
        return inClause;
    }

    /**
     * Largest number of ids placed in one IN list; getOrgMemberInfoFromDb splits larger sets into
     * chunks of this size.
     */
    private final int maxSQLParmCount = 10000;

    /**
     * Loads uid and parent_id for the given department ids into orgs and puts each parent not
     * loaded yet into parentIds for the next round. Sets over maxSQLParmCount are split: 25000 ids
     * become a chunk of 10000 plus a recursive call on the remaining 15000, which splits again
     * into 10000 and 5000. The split removes the chunked ids from orgIds itself.
     */
    private void getOrgMemberInfoFromDb(SQLiteDatabase db, Set<String> orgIds, Map<String, OrganizationMemberInfo> orgs, Set<String> parentIds) {
        if (orgIds.isEmpty()) {
            return;
        }
        if (orgIds.size() <= maxSQLParmCount) {
            final String sql = "SELECT uid, parent_id FROM t_depart WHERE uid in " + getSqlArray(orgIds);
            final Cursor cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                final OrganizationMemberInfo org = new OrganizationMemberInfo();
                org.setId(cursor.getString(0));
                org.setParentId(cursor.getString(1));
                orgs.put(org.getId(), org);
                final String parentId = org.getParentId();
                // Parents already in orgs are not requested again. A root's parent stored as "0"
                // is not empty, so it is queried in the next round and ends the walk unless a
                // department with that uid exists.
                if ((parentId != null) && (!parentId.isEmpty()) && (!orgs.containsKey(parentId))) {
                    parentIds.add(parentId);
                }
            }
            cursor.close();
        } else {
            Set<String> subOrgIds = new HashSet<>();
            int counter = 0;
            final Iterator<String> iter = orgIds.iterator();
            while ((counter < maxSQLParmCount) && iter.hasNext()) {
                subOrgIds.add(iter.next());
                iter.remove();
                counter++;
            }
            getOrgMemberInfoFromDb(db, subOrgIds, orgs, parentIds);
            getOrgMemberInfoFromDb(db, orgIds, orgs, parentIds);
        }
    }

    /**
     * Recomputes depart_path for the given departments and all their ancestors from parent_id
     * links, in two phases. First it loads the ancestry level by level, then it walks each
     * department up to its root and updates the row. Works on the db passed in, inside
     * diffDepartment's transaction.
     */
    private void buildAndSaveDepartTree(SQLiteDatabase db, Set<String> orgIds) {
        Log.i(TAG, "——————————————————————————————————————buildAndSaveDepartTree" + new Date().getTime());
        final Map<String, OrganizationMemberInfo> orgs = new HashMap<>();
        // Each round loads the current ids and gathers parents that are not yet loaded. The loop
        // ends when a round adds none, leaving orgs holding the given departments and every
        // ancestor found in t_depart.
        do {
            final Set<String> parentIds = new HashSet<>();
            getOrgMemberInfoFromDb(db, orgIds, orgs, parentIds);
            if (parentIds.isEmpty()) {
                break;
            }
            orgIds = parentIds;
        } while (true);

        if (orgs.isEmpty()) {
            return;
        }
        final SQLiteStatement stmt = db.compileStatement("UPDATE t_depart SET depart_path = ? WHERE uid = ?");
        // Every loaded department, ancestors included, gets its path rewritten.
        for (OrganizationMemberInfo depart : orgs.values()) {
            String path = "";
            OrganizationMemberInfo currDepart = depart;
            do {
                // Prepending while walking up puts the root first and leaves a trailing separator:
                // with A above B above C, C gets "A;;;B;;;C;;;". The walk stops at an empty parent
                // id or at a parent that is not in orgs.
                path = currDepart.getId() + ORGANIZATION_PATH_SPLIT + path;
                final String parentId = currDepart.getParentId();
                if ((parentId == null) || (parentId.isEmpty())) {
                    currDepart = null;
                } else {
                    currDepart = orgs.get(parentId);
                }
            } while (currDepart != null);
            stmt.clearBindings();
            stmt.bindString(1, path);
            stmt.bindString(2, depart.getId());
            stmt.executeUpdateDelete();
        }
        stmt.close();
    }

    /**
     * Fetches membership changes since version and saves them. It then stores the response
     * timestamp as the new DEPARTMENT_MEMBER version, even when no rows came back. The callback
     * receives the raw list, which may be null or empty.
     */
    private void diffOrganization(final long version, final Callback<List<InternalOrganizationNodeInfo>> callback) {
        Log.i(TAG, "——————————————————————————————————————diffOrganization" + new Date().getTime());
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "diffOrganization db is not init");
            return;
        }

        String path = String.format(ORGANIZATION_DIFF, version);
        RceLog.i(TAG, "Load testing - ORGANIZATION_DIFF - initial:" + path);
        taskDispatcher.getHttpClientHelper().get(path, new HttpClientHelper.Callback<InternalDiffOrganizationList>() {
            @Override
            public void onSuccess(InternalDiffOrganizationList diffList) {
                RceLog.i(TAG, "Load testing - ORGANIZATION_DIFF - response - onSuccess.");
                List<InternalOrganizationNodeInfo> departMembers = diffList.getDeptMemberList();

                if (departMembers != null && departMembers.size() > 0) {
                    saveOrganizationMemberInfoToDb(departMembers);
                    RceLog.i(TAG, "Load testing - ORGANIZATION_DIFF - storage - onFinish.");
                }

                // The version advances only after the rows have been written, so the changes are
                // requested again until they are stored.
                VersionHelper.setVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.DEPARTMENT_MEMBER, diffList.getTimestamp());

                if (callback != null) {
                    callback.onSuccess(departMembers);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {

                RceLog.i(TAG, "Load testing - ORGANIZATION_DIFF - response - onFail.");
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }


    /**
     * Applies membership changes in one transaction. DELETED rows remove the matching member and
     * parent pair; all others are upserted with their path encoded by encodePathInfo. An empty
     * parent id becomes "0" in both branches, so a delete finds a row that was inserted without a
     * parent.
     */
    private void saveOrganizationMemberInfoToDb(List<InternalOrganizationNodeInfo> departMembers) {
        Log.i(TAG, "——————————————————————————————————————saveOrganizationMemberInfoToDb" + new Date().getTime());
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "saveOrganizationMemberInfoToDb db is not init");
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        Log.i(TAG,"——————————————————————————————————————saveOrganizationMemberInfoToDb---" + "INSERT OR REPLACE INTO t_organization_member (parent_id, type, member_id, dorder, create_dt, update_dt, path, parent_type, relation_type)  VALUES(?, ?, ?, ?, ?, ?, ?,?,? )");

        SQLiteStatement insertStatement = db.compileStatement("INSERT OR REPLACE INTO t_organization_member (parent_id, type, member_id, dorder, create_dt, update_dt, path, parent_type, relation_type)  VALUES(?, ?, ?, ?, ?, ?, ?,?,? )");
        SQLiteStatement deleteStatement = db.compileStatement("DELETE FROM t_organization_member WHERE member_id = ? and parent_id = ?");

        // Both statements are compiled before the transaction begins and closed before it is
        // marked successful, so the whole batch commits together.
        db.beginTransaction();

        for (int i = 0; i < departMembers.size(); i++) {
            InternalOrganizationNodeInfo departMember = departMembers.get(i);
            if (departMember.getMemberState().equals(InternalOrganizationNodeInfo.MemberState.DELETED)) {
                deleteStatement.clearBindings();
                deleteStatement.bindString(1, departMember.getMemberUid());
                deleteStatement.bindString(2,
                        TextUtils.isEmpty(departMember.getParentUid())
                                ? "0"
                                : departMember.getParentUid()
                );
                deleteStatement.executeUpdateDelete();
            } else {
                insertStatement.clearBindings();
                insertStatement.bindString(1,
                        TextUtils.isEmpty(departMember.getParentUid())
                                ? "0"
                                : departMember.getParentUid()
                );

                insertStatement.bindLong(2, departMember.getMemberType().getValue());
                insertStatement.bindString(3, departMember.getMemberUid());
                insertStatement.bindLong(4, departMember.getOrder());
                insertStatement.bindLong(5, departMember.getCreateDt());
                insertStatement.bindLong(6, departMember.getUpdateDt());
                // The path is written with enum ordinals by encodePathInfo, the format
                // decodePathInfo and the LIKE prefix queries read back.
                insertStatement.bindString(7, encodePathInfo(departMember.getPath()));
                insertStatement.bindLong(8, departMember.getParentType().getValue());
                insertStatement.bindLong(9, departMember.getRelationType());
                insertStatement.executeInsert();
            }
        }

        insertStatement.close();
        deleteStatement.close();
        db.setTransactionSuccessful();
        db.endTransaction();
        Log.i(TAG, "——————————————————————————————————————saveOrganizationMemberInfoToDb" + new Date().getTime());
    }

    /**
     * Department counterpart of diffOrganization. It saves the changed departments, then moves the
     * DEPARTMENT version to the response timestamp even when the list is null or empty.
     */
    public void diffDepartment(final long version, final Callback<List<DepartmentInfo>> callback) {
        Log.i(TAG, "——————————————————————————————————————diffDepartment" + new Date().getTime());
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "diffDepartment db is not init");
            return;
        }

        String path = String.format(DEPARTMENTS_DIFF, version);
        RceLog.i(TAG, "Load testing - DEPARTMENTS_DIFF - initial:" + path);
        taskDispatcher.getHttpClientHelper().get(path, new HttpClientHelper.Callback<InternalDepartmentList>() {
            @Override
            public void onSuccess(InternalDepartmentList diffList) {
                RceLog.i(TAG, "Load testing - DEPARTMENTS_DIFF - response - onSuccess.");
                List<DepartmentInfo> departments = diffList.getData();

                if (departments != null && departments.size() > 0) {
                    // The private overload writes the rows and rebuilds depart_path inside one
                    // transaction.
                    diffDepartment(version, departments);
                    RceLog.i(TAG, "Load testing - DEPARTMENTS_DIFF - storage - onFinish.");
                }

                VersionHelper.setVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.DEPARTMENT, diffList.getTimestamp());

                if (callback != null) {
                    callback.onSuccess(departments);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                RceLog.i(TAG, "Load testing - DEPARTMENTS_DIFF - response - onFail.");
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * Writes department changes in one transaction: state 2 deletes the uid, and every other state
     * upserts the row with its version. The ids of upserted rows then go to buildAndSaveDepartTree
     * in the same transaction. It replaces the depart_path just bound from the server with one
     * rebuilt from parent links, for those departments and all their ancestors.
     */
    private void diffDepartment(long version, List<DepartmentInfo> departmentInfoList) {
        Log.i(TAG, "——————————————————————————————————————diffDepartmentList<DepartmentInfo> departmentInfoList" + new Date().getTime());
        RceLog.e("diffDepartmentList<DepartmentInfo> departmentInfoList-", "" + new Date().getTime());
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "diffDepartment db is not init");
            return;
        }
        Set<String> departIds = new HashSet<>();

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        SQLiteStatement insertStatement = db.compileStatement("INSERT OR REPLACE INTO t_depart (uid, name, parent_id, manager_id, portrait_url, " +
                "depart_path, full_name, company_id, member_count, create_dt, update_dt, version, int_p1, int_p2, vchar_p3, name_pinyin_initial, name_pinyin_full)  " +
                "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        SQLiteStatement deleteStatement = db.compileStatement("DELETE FROM t_depart WHERE uid = ?");
        db.beginTransaction();

        for (DepartmentInfo departmentInfo : departmentInfoList) {
            if (departmentInfo.getState() == 2) {
                deleteStatement.clearBindings();
                deleteStatement.bindString(1, departmentInfo.getId());
                deleteStatement.executeUpdateDelete();
            }
            else {
                departIds.add(departmentInfo.getId());
                insertStatement.clearBindings();
                insertStatement.bindString(1, departmentInfo.getId());
                insertStatement.bindString(2, departmentInfo.getName());
                // An empty parent id is stored as "0", the same marker the membership table uses.
                insertStatement.bindString(3, TextUtils.isEmpty(departmentInfo.getParentId()) ? "0" : departmentInfo.getParentId());
                insertStatement.bindString(4, departmentInfo.getManagerId());
                insertStatement.bindString(5, departmentInfo.getPortraitUrl());
                insertStatement.bindString(6, departmentInfo.getDepartPath());
                insertStatement.bindString(7, departmentInfo.getFullName());
                insertStatement.bindString(8, departmentInfo.getCompanyId());
                insertStatement.bindLong(9, departmentInfo.getMemberCount());
                insertStatement.bindLong(10, departmentInfo.getCreateDt());
                insertStatement.bindLong(11, departmentInfo.getUpdateDt());
                insertStatement.bindLong(12, departmentInfo.getVersion());
                insertStatement.bindLong(13, departmentInfo.getExtra1());
                insertStatement.bindLong(14, departmentInfo.getExtra2());
                // Index 15 stays NULL when extra3 is empty; the clearBindings call above keeps the
                // previous row's value from carrying over.
                if (!TextUtils.isEmpty(departmentInfo.getExtra3())) {
                    insertStatement.bindString(15, departmentInfo.getExtra3());
                }
                insertStatement.bindString(16, TextUtils.isEmpty(departmentInfo.getName_keyword_initial()) ? SearchUtils.initialSearchableString(departmentInfo.getName()) : departmentInfo.getName_keyword_initial());
                insertStatement.bindString(17, TextUtils.isEmpty(departmentInfo.getName_keyword_full()) ? SearchUtils.fullSearchableString(departmentInfo.getName()) : departmentInfo.getName_keyword_full());
                insertStatement.executeInsert();
            }
        }
        RceLog.e("diffDepartmentList<DepartmentInfo> departmentInfoList-", "" + new Date().getTime());
        // Skipped when the batch held only deletions, so no tree rebuild runs for removals.
        if (!departIds.isEmpty()) {
            buildAndSaveDepartTree(db, departIds);
        }
        RceLog.e("_diffDepartmentList<DepartmentInfo> departmentInfoList-", "" + new Date().getTime());
        deleteStatement.close();
        insertStatement.close();
        // The transaction commits the upserts, deletions and rebuilt paths together.
        db.setTransactionSuccessful();
        db.endTransaction();
        RceLog.e("_diffDepartmentList<DepartmentInfo> departmentInfoList-", "" + new Date().getTime());
        Log.i(TAG, "——————————————————————————————————————wuboenddiffDepartmentList<DepartmentInfo> departmentInfoList" + new Date().getTime());
    }

    /**
     * An empty keyword with a callback fails synchronously with ARGUMENT_ERROR. Otherwise the
     * search runs on the work handler with limit and offset of -1, which means no LIMIT clause and
     * company matches included.
     */
    public void searchOrganization(final String keyword, final SimpleResultCallback<List<SearchOrganizationInfo>> callback) {
        Log.i(TAG, "——————————————————————————————————————searchOrganization" + new Date().getTime());
        if (TextUtils.isEmpty(keyword) && (callback != null)) {
            callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            return;
        }
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    List<SearchOrganizationInfo> organizationInfo = searchOrganizationFromDb(keyword, -1, -1);
                    callback.onSuccess(organizationInfo);
                }
            }
        });
    }

    /**
     * Paged form. A limit of -1 drops the LIMIT clause, and only offsets of 0 or less include
     * company matches.
     */
    public void searchOrganization(final String keyword, final int limit, final int offset,
                                   final SimpleResultCallback<List<SearchOrganizationInfo>> callback) {
        Log.i(TAG, "——————————————————————————————————————searchOrganization" + new Date().getTime());
        if (TextUtils.isEmpty(keyword) && (callback != null)) {
            callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            return;
        }
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    List<SearchOrganizationInfo> organizationInfo = searchOrganizationFromDb(keyword, limit, offset);
                    callback.onSuccess(organizationInfo);
                }
            }
        });
    }

    /**
     * Delivers the combined department and company count as an int through the raw Callback, from
     * the work handler.
     */
    public void searchOrganizationTotalCount(final String keyword, final boolean isCounted, final Callback callback) {
        Log.i(TAG, "——————————————————————————————————————searchOrganizationTotalCount" + new Date().getTime());
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                int ret = searchTotalOrganizationFromDb(keyword, isCounted);
                callback.onSuccess(ret);
            }
        });
    }

    /**
     * Counts departments whose name, initials or full pinyin match keyword, plus matching
     * companies from CompanyTask. Returns 0 without a database, or when the keyword is empty
     * before or after escaping.
     */
    private int searchTotalOrganizationFromDb(String keyword, boolean isCounted) {
        Log.i(TAG, "——————————————————————————————————————searchTotalOrganizationFromDb" + new Date().getTime());
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "searchOrganizationFromDb db is not init");
            return 0;
        }

        if (TextUtils.isEmpty(keyword)) {
            return 0;
        }

        // The keyword is escaped for LIKE with '/' as the escape character, matching the ESCAPE
        // '/' clauses in the queries.
        keyword = DbHelper.sqliteEscape(keyword);
        if (TextUtils.isEmpty(keyword)) {
            return 0;
        }

        // isCounted limits departments to those with members. The LEFT JOIN yields one row per
        // membership row, so a department listed under several parents is counted once per row.
        String baseSql = isCounted ?
                "SELECT count(*) FROM t_depart left join t_organization_member  on t_depart.uid = t_organization_member.member_id" +
                        " WHERE t_depart.member_count > 0 AND (t_depart.name LIKE ? ESCAPE '/' OR t_depart.name_pinyin_initial LIKE ? ESCAPE '/' OR t_depart.name_pinyin_full LIKE ? ESCAPE '/');" :
                "SELECT count(*) FROM t_depart left join t_organization_member  on t_depart.uid = t_organization_member.member_id" +
                        " WHERE (t_depart.name LIKE ? ESCAPE '/' OR t_depart.name_pinyin_initial LIKE ? ESCAPE '/' OR t_depart.name_pinyin_full LIKE ? ESCAPE '/');";

        // Three patterns: name and initials must contain the keyword, and the full-pinyin column
        // must contain it directly after a literal $.
        String containsPattern = "%" + keyword + "%";
        Cursor cur = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery(baseSql,
                new String[]{containsPattern, containsPattern, "%$" + keyword + "%"});

        // count(*) always returns one row, so position 0 exists.
        cur.moveToPosition(0);
        int resultCount = (int) cur.getLong(0);

        cur.close();

        // CompanyTask counts company matches with the already escaped keyword, and its total is
        // added here.
        resultCount += CompanyTask.getInstance().searchTotalCompanyFromDb(keyword, isCounted);
        return resultCount;
    }


    /**
     * Searches companies through CompanyTask and departments in t_depart by name, initials or full
     * pinyin. Each department result carries its member count, match range, executive count and
     * decoded path from the joined membership row. A department with several membership rows
     * appears once per row, and one with no row gets an empty path.
     */
    private List<SearchOrganizationInfo> searchOrganizationFromDb(String keyword, int limit, int offset) {
        Log.i(TAG, "——————————————————————————————————————searchOrganizationFromDb" + new Date().getTime());
        List<SearchOrganizationInfo> organizationInfo = new ArrayList<>();
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "searchOrganizationFromDb db is not init");
            return organizationInfo;
        }

        List<SearchOrganizationInfo> companyInfo = CompanyTask.getInstance().searchCompanyFromDb(keyword, false, limit, offset);
        // Company matches are added only when offset is 0 or less, i.e. on the first page or in
        // the unpaged search; later pages hold departments only.
        if(offset <= 0) {
            organizationInfo.addAll(companyInfo);
        }

        if (TextUtils.isEmpty(keyword)) {
            return organizationInfo;
        }

        String escapedKeyword = DbHelper.sqliteEscape(keyword);
        if (TextUtils.isEmpty(escapedKeyword)) {
            return organizationInfo;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();

        String baseSql = "SELECT t_depart.uid, t_depart.name, t_depart.member_count, t_depart.portrait_url, REPLACE(t_depart.name_pinyin_full,'|','') as full, t_organization_member.path FROM t_depart left join t_organization_member  on t_depart.uid = t_organization_member.member_id" +
                " WHERE (t_depart.name LIKE ? ESCAPE '/' OR t_depart.name_pinyin_initial LIKE ? ESCAPE '/' OR t_depart.name_pinyin_full LIKE ? ESCAPE '/')";

        // Orders by full pinyin with '|' removed and then by uid, so paging sees the rows in a
        // fixed order.
        baseSql = baseSql + " ORDER BY full ASC, t_depart.uid ASC";

        if(limit != -1) {
            // limit 20 with offset 40 appends " Limit 20 Offset 40"; -1 leaves the query
            // unlimited.
            baseSql = baseSql + " Limit " + limit + " Offset " + offset;
        }

        String containsPattern = "%" + escapedKeyword + "%";
        Cursor cur = db.rawQuery(baseSql,
                new String[]{containsPattern, containsPattern, "%$" + escapedKeyword + "%"});

        while (cur.moveToNext()) {
            SearchOrganizationInfo info = new SearchOrganizationInfo();
            info.setId(cur.getString(0));
            String name = cur.getString(1);
            info.setName(name);
            info.setCount(cur.getInt(2));
            info.setPortraitUrl(cur.getString(3));
            info.setNamePinYinFull(cur.getString(4));
            if (null != name) {
                // The match range uses the unescaped keyword; end + 1 turns the inclusive end into
                // the exclusive end that is stored.
                SearchUtils.Range range = SearchUtils.rangeOfKeyword(name, keyword);
                if (range != null) {
                    info.setNameMatchStart(range.getStart());
                    info.setNameMatchEnd(range.getEnd() + 1);
                }
            }
            info.setOrganizationType(OrganizationType.DEPARTMENT);
            // Costs one executive-count query per result row.
            info.setExcutiveCount(getExecutiveCnt(info.getId()));
            info.setPath(decodePathInfo(cur.getString(5), false));
            organizationInfo.add(info);
        }

        cur.close();

        // The whole list, companies included, is re-sorted by full pinyin ignoring case and then
        // by id, so companies end up mixed in among departments.
        Collections.sort(organizationInfo, new Comparator<SearchOrganizationInfo>() {
            @Override
            public int compare(SearchOrganizationInfo item1, SearchOrganizationInfo item2) {
                int cmpResult = String.CASE_INSENSITIVE_ORDER.compare(item1.getNamePinYinFull(), item2.getNamePinYinFull());
                if (cmpResult == 0) {
                    cmpResult = item1.getId().compareTo(item2.getId());
                }
                return cmpResult;
            }
        });

        return organizationInfo;
    }

    /**
     * Inverse of decodePathInfo: each node becomes "ordinal;;id", joined with ";;;" and with no
     * trailing separator, and null or empty input gives "". Two nodes whose types have ordinals p
     * and q encode as "p;;X;;;q;;Y". The enum ordinal is what gets written, so stored paths read
     * differently if OrganizationType is reordered.
     */
    public String encodePathInfo(List<OrganizationPathInfo> pathInfo) {
        Log.i(TAG, "——————————————————————————————————————encodePathInfo" + new Date().getTime());
        StringBuilder sb = new StringBuilder();
        if (pathInfo != null
                && pathInfo.size() > 0) {
            for (int i = 0; i < pathInfo.size(); i++) {
                OrganizationPathInfo info = pathInfo.get(i);
                sb.append(info.getType().ordinal());
                sb.append(ORGANIZATION_INFO_SPLIT);
                sb.append(info.getId());
                if (i < pathInfo.size() - 1) {
                    sb.append(ORGANIZATION_PATH_SPLIT);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Turns a stored path back into nodes, root first. Each node's type code picks where its name
     * comes from: CompanyTask for companies, t_depart for departments, UserTask for everything
     * else. An empty or null path gives an empty list.
     */
    public List<OrganizationPathInfo> decodePathInfo(String path, boolean includeRootPath) {
        Log.i(TAG, "——————————————————————————————————————decodePathInfo" + new Date().getTime());
        List<OrganizationPathInfo> pathInfo = new ArrayList<>();
        if(TextUtils.isEmpty(path)) {
            return pathInfo;
        }
        String[] eachOrgInfo = path.split(ORGANIZATION_PATH_SPLIT);
        boolean isRemoved = false;
        for (String info : eachOrgInfo) {
            OrganizationPathInfo pInfo = new OrganizationPathInfo();
            String[] chiefInfo = info.split(ORGANIZATION_INFO_SPLIT);
            int type;
            try {
                // A node whose type isn't a number is logged and skipped.
                type = Integer.parseInt(chiefInfo[0]);
            } catch (NumberFormatException e) {
                RceLog.e(TAG, e.getMessage());
                continue;
            }
            // A node with no id part is skipped.
            if (chiefInfo.length == 1) {
                continue;
            }
            pInfo.setId(chiefInfo[1]);
            if (type == ORGANIZATION_COMPANY_TYPE) {
                CompanyInfo companyInfo = CompanyTask.getInstance().getCompanyInfoFromDb(pInfo.getId());
                if (companyInfo != null) {
                    pInfo.setName(companyInfo.getName());
                    if (companyInfo.getCompanyType().equals(CompanyType.INDEPENDENT)) {
                        pInfo.setType(OrganizationType.INDEPENDENT_COMPANY);
                        if ((pathInfo.size() > 0) && !includeRootPath && !isRemoved) {
                            pathInfo.remove(ROOT_COMPANY_INDEX);
                            isRemoved = true;
                        }
                    } else {
                        pInfo.setType(OrganizationType.NORMAL_COMPANY);
                    }
                }
            } else if (type == OrganizationType.DEPARTMENT.getValue()) {
                DepartmentInfo departmentInfo = getDepartmentInfoFromDb(pInfo.getId());
                if (departmentInfo != null) {
                    pInfo.setName(departmentInfo.getName());
                }
                pInfo.setType(OrganizationType.DEPARTMENT);
            } else { // staff
                StaffInfo userDetailInfo = UserTask.getInstance().getStaffInfoFromDB(pInfo.getId());
                if (userDetailInfo != null) {
                    pInfo.setName(userDetailInfo.getName());
                }
                pInfo.setType(OrganizationType.STAFF);
            }
            pathInfo.add(pInfo);
        }
        return pathInfo;
    }

    /**
     * Returns the ids of departments whose member_count is 0, sorted by the TreeSet; the set is
     * empty when there is no database.
     */
    public Set<String> getZeroMemberDeptSet() {
        Log.i(TAG, "——————————————————————————————————————getZeroMemberDeptSet" + new Date().getTime());
        Set<String> zeroDeptSet = new TreeSet<>();
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getZeroMemberDeptSet db is not init");
            return zeroDeptSet;
        }
        Cursor cursor = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery(
                "SELECT uid FROM t_depart WHERE member_count = 0", null
        );
        while (cursor.moveToNext()) {
            zeroDeptSet.add(cursor.getString(0));
        }
        cursor.close();
        return zeroDeptSet;
    }
}
