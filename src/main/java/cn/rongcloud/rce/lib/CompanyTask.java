/*
 * Singleton that keeps the local company table in step with the server and answers company lookups
 * and searches from it. The full list is fetched on data preparation for non-visitor users and
 * again whenever a company-updated status command arrives. That full fetch replaces the whole
 * table inside one transaction, while single-company and per-staff fetches only upsert their rows.
 * Lookups read the database first and fall back to the network; the per-staff lookup does the
 * reverse. Name search matches the raw name and two pinyin forms that are computed and stored
 * alongside each row on every save.
 */
package cn.rongcloud.rce.lib;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import cn.rongcloud.rce.lib.db.DbHelper;
import cn.rongcloud.rce.lib.db.adapter.SQLiteDatabase;
import cn.rongcloud.rce.lib.db.adapter.SQLiteStatement;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.message.UpdateStatusMessage;
import cn.rongcloud.rce.lib.model.CompanyInfo;
import cn.rongcloud.rce.lib.model.CompanyType;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.OrganizationType;
import cn.rongcloud.rce.lib.model.SearchOrganizationInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.UserType;
import cn.rongcloud.rce.lib.net.HttpClientHelper;
import cn.rongcloud.rce.lib.utils.SearchUtils;

import io.rong.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 公司：登录后把可见的公司同步到 t_company，提供公司资料、所属公司与按名称搜索。
 */
public class CompanyTask extends ITask {
    private static final String COMPANIES = "/companies";
    private static final String COMPANY_INFO = "/companies/%s";
    private static final String STAFF_COMPANIES = "/staffs/%s/companies";
    /**
     * Column order here fixes both the cursor indices 0 to 14 in queryCompanies and the bind
     * positions 1 to 15 in saveCompanies. Reordering it means changing both.
     */
    private static final String COLUMNS = "uid, name, full_name, address, version, portrait_url, email, phone, "
            + "member_count, parent_id, group_id, group_manager_id, level, hidden, type";

    /**
     * Holder idiom: the instance is created lazily on first getInstance, with thread safety from
     * class initialization.
     */
    private static class SingleTonHolder {
        private static CompanyTask sIns = new CompanyTask();
    }

    public static CompanyTask getInstance() {
        return SingleTonHolder.sIns;
    }

    private CompanyTask() {
    }

    @Override
    protected void onInit(Context context, TaskDispatcher dispatcher) {
        super.onInit(context, dispatcher);
        // Any Company_Updated status command triggers a full resync, not a per-company patch.
        onUpdateStatus(UpdateStatusMessage.CommandType.Company_Updated, new Runnable() {
            @Override
            public void run() {
                syncCompanies();
            }
        });
    }

    @Override
    public void onPrepareSyncData(UserType userType, SyncDataResultCallback callback) {
        // Visitors never fill the company table, so every lookup and search below finds nothing
        // for them.
        if (!UserType.VISITOR.equals(userType)) {
            syncCompanies();
        }
    }

    /**
     * 取全部可见公司，替换本地缓存，然后发布 StaffCompanyUpdateEvent。
     */
    private void syncCompanies() {
        taskDispatcher.getHttpClientHelper().get(COMPANIES, new HttpClientHelper.Callback<List<CompanyInfo>>() {
            @Override
            public void onSuccess(List<CompanyInfo> companies) {
                // A null response leaves the cache as it was and posts no event. An empty list
                // still clears the table.
                if (companies != null) {
                    saveCompanies(companies, true);
                    EventBus.getDefault().post(new Event.StaffCompanyUpdateEvent());
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                RceLog.e(TAG, "sync companies failed: " + errorCode);
            }
        });
    }

    /**
     * 顶级公司（没有上级的公司）。
     */
    public void getAllRootCompaniesFromDb(final SimpleResultCallback<List<CompanyInfo>> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                // A company counts as top-level if parent_id is NULL, empty, or "0". Any of the
                // three forms may be stored.
                List<CompanyInfo> list = queryCompanies("parent_id IS NULL OR parent_id = '' OR parent_id = '0'", null);
                if (callback != null) {
                    callback.onSuccess(list);
                }
            }
        });
    }

    /**
     * 公司资料：本地有时直接返回，否则从服务器取并写入本地。
     */
    public void getCompanyInfo(final String companyId, final SimpleResultCallback<CompanyInfo> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                // The database is checked before the id is validated. A null id makes
                // getCompanyInfoFromDb return null and then fails with ARGUMENT_ERROR, and ""
                // fails the same way unless a row with an empty uid exists.
                CompanyInfo info = getCompanyInfoFromDb(companyId);
                if (info != null) {
                    if (callback != null) {
                        callback.onSuccess(info);
                    }
                    return;
                }
                if (TextUtils.isEmpty(companyId)) {
                    if (callback != null) {
                        callback.onFail(RceErrorCode.ARGUMENT_ERROR);
                    }
                    return;
                }
                taskDispatcher.getHttpClientHelper().get(String.format(COMPANY_INFO, companyId), new HttpClientHelper.Callback<CompanyInfo>() {
                    @Override
                    public void onSuccess(CompanyInfo result) {
                        if (result != null) {
                            List<CompanyInfo> list = new ArrayList<>();
                            list.add(result);
                            // Upsert only (replaceAll false), so other cached companies stay.
                            saveCompanies(list, false);
                        }
                        if (callback != null) {
                            // A null server result is still passed on as a success.
                            callback.onSuccess(result);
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
        });
    }

    /**
     * 本地的公司资料，没有时为 null。
     */
    public CompanyInfo getCompanyInfoFromDb(String companyId) {
        // Guards the bound argument, because a null selection argument cannot be bound.
        if (companyId == null) {
            return null;
        }
        List<CompanyInfo> list = queryCompanies("uid = ?", new String[]{companyId});
        // If several rows shared a uid, the one with the lowest _id would win. INSERT OR REPLACE
        // normally prevents duplicates.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * 某员工所在的全部公司：问服务器，失败时用本地记录的员工所属公司。
     */
    public void getStaffCompanyInfos(final String staffId, final SimpleResultCallback<List<CompanyInfo>> callback) {
        taskDispatcher.getHttpClientHelper().get(String.format(STAFF_COMPANIES, staffId), new HttpClientHelper.Callback<List<CompanyInfo>>() {
            @Override
            public void onSuccess(List<CompanyInfo> result) {
                // Server first. A null body is treated as an empty list, which is saved (a no-op)
                // and reported as success.
                List<CompanyInfo> list = result == null ? new ArrayList<CompanyInfo>() : result;
                saveCompanies(list, false);
                if (callback != null) {
                    callback.onSuccess(list);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                List<CompanyInfo> list = new ArrayList<>();
                // The offline fallback gives at most one company, the one named by the staff
                // record's companyId, and only if the staff and company are both cached.
                if (UserTask.getInstance().taskDispatcher != null && taskDispatcher.getDbHelper() != null) {
                    StaffInfo staff = UserTask.getInstance().getStaffInfoFromDB(staffId);
                    CompanyInfo company = staff == null ? null : getCompanyInfoFromDb(staff.getCompanyId());
                    if (company != null) {
                        list.add(company);
                    }
                }
                if (callback != null) {
                    // With nothing cached, the original network error is passed through unchanged.
                    if (list.isEmpty()) {
                        callback.onFail(errorCode);
                    } else {
                        callback.onSuccess(list);
                    }
                }
            }
        });
    }

    /**
     * 没有成员的公司 id（组织架构中不显示）。
     */
    public Set<String> getZeroMemberCompanySet() {
        Set<String> set = new HashSet<>();
        // No database yet (for example before login) gives an empty set, not null.
        if (taskDispatcher.getDbHelper() == null) {
            return set;
        }
        Cursor cursor = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery(
                "SELECT uid FROM " + DbHelper.TABLE_NAME_COMPANY + " WHERE member_count = 0", null);
        while (cursor.moveToNext()) {
            set.add(cursor.getString(0));
        }
        cursor.close();
        return set;
    }

    /**
     * 按名称（原文、首字母、全拼）搜索公司。
     *
     * @param isCounted 只要有成员的公司
     * @param limit     -1 表示不限
     */
    public List<SearchOrganizationInfo> searchCompanyFromDb(String keyword, boolean isCounted, int limit, int offset) {
        List<SearchOrganizationInfo> result = new ArrayList<>();
        // Empty or null keywords return nothing instead of matching every row.
        if (taskDispatcher.getDbHelper() == null || TextUtils.isEmpty(keyword)) {
            return result;
        }
        String escaped = DbHelper.sqliteEscape(keyword);
        String sql = "SELECT uid, name, member_count, portrait_url, type, name_pinyin_full FROM " + DbHelper.TABLE_NAME_COMPANY
                + " WHERE " + (isCounted ? "member_count > 0 AND " : "")
                + "(name LIKE ? ESCAPE '/' OR name_pinyin_initial LIKE ? ESCAPE '/' OR name_pinyin_full LIKE ? ESCAPE '/') "
                + "ORDER BY name_pinyin_full ASC, uid ASC";
        // The third pattern only matches where '$' comes right before the keyword in
        // name_pinyin_full.
        String[] args = new String[]{"%" + escaped + "%", "%" + escaped + "%", "%$" + escaped + "%"};
        if (limit != -1) {
            sql += " LIMIT ? OFFSET ?";
            // Paging values are bound after the three patterns. For limit 20, offset 40 the args
            // end with "20", "40"; limit -1 returns every row and ignores offset.
            args = new String[]{args[0], args[1], args[2], String.valueOf(limit), String.valueOf(offset)};
        }
        Cursor cursor = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery(sql, args);
        while (cursor.moveToNext()) {
            SearchOrganizationInfo info = new SearchOrganizationInfo();
            info.setId(cursor.getString(0));
            info.setName(cursor.getString(1));
            info.setCount(cursor.getInt(2));
            info.setPortraitUrl(cursor.getString(3));
            // Only type INDEPENDENT maps to an independent company; every other type value becomes
            // a normal company.
            info.setOrganizationType(CompanyType.getCompanyType(cursor.getInt(4)) == CompanyType.INDEPENDENT
                    ? OrganizationType.INDEPENDENT_COMPANY : OrganizationType.NORMAL_COMPANY);
            info.setNamePinYinFull(cursor.getString(5));
            SearchUtils.Range range = SearchUtils.rangeOfKeyword(info.getName(), keyword);
            if (range != null) {
                info.setNameMatchStart(range.getStart());
                // The stored end is one past rangeOfKeyword's end. A range of 2..3 is stored as
                // start 2, end 4.
                info.setNameMatchEnd(range.getEnd() + 1);
            }
            result.add(info);
        }
        cursor.close();
        return result;
    }

    /**
     * 符合关键字的公司数。keyword 已按 DbHelper.sqliteEscape 转义（调用方先转义）。
     */
    public int searchTotalCompanyFromDb(String keyword, boolean isCounted) {
        if (taskDispatcher.getDbHelper() == null || TextUtils.isEmpty(keyword)) {
            return 0;
        }
        // The patterns and member filter match searchCompanyFromDb, without paging. The keyword is
        // used as given.
        Cursor cursor = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM " + DbHelper.TABLE_NAME_COMPANY + " WHERE " + (isCounted ? "member_count > 0 AND " : "")
                        + "(name LIKE ? ESCAPE '/' OR name_pinyin_initial LIKE ? ESCAPE '/' OR name_pinyin_full LIKE ? ESCAPE '/')",
                new String[]{"%" + keyword + "%", "%" + keyword + "%", "%$" + keyword + "%"});
        // COUNT(*) always yields one row; the moveToFirst check only guards an odd cursor.
        int count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return count;
    }

    /**
     * where is pasted into the SQL verbatim, so callers may only pass fixed fragments. Values go
     * through args. Rows come back in insertion (_id) order.
     */
    private List<CompanyInfo> queryCompanies(String where, String[] args) {
        List<CompanyInfo> list = new ArrayList<>();
        if (taskDispatcher.getDbHelper() == null) {
            return list;
        }
        Cursor cursor = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery(
                "SELECT " + COLUMNS + " FROM " + DbHelper.TABLE_NAME_COMPANY + " WHERE " + where + " ORDER BY _id", args);
        while (cursor.moveToNext()) {
            CompanyInfo info = new CompanyInfo();
            info.setId(cursor.getString(0));
            info.setName(cursor.getString(1));
            info.setFullName(cursor.getString(2));
            info.setAddress(cursor.getString(3));
            info.setVersion(cursor.getLong(4));
            info.setPortraitUrl(cursor.getString(5));
            info.setEmail(cursor.getString(6));
            info.setPhone(cursor.getString(7));
            info.setMemberCount(cursor.getInt(8));
            info.setParentId(cursor.getString(9));
            info.setGroupId(cursor.getString(10));
            info.setGroupManagerId(cursor.getString(11));
            info.setLevel(cursor.getInt(12));
            info.setHidden(cursor.getInt(13));
            info.setType(cursor.getInt(14));
            list.add(info);
        }
        cursor.close();
        return list;
    }

    /**
     * @param replaceAll 为 true 时先清空本地（服务器给的是完整列表）
     */
    private void saveCompanies(List<CompanyInfo> companies, boolean replaceAll) {
        if (taskDispatcher.getDbHelper() == null) {
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        // Delete and inserts commit together. If any bind throws, endTransaction runs without
        // success, rolls back, and keeps the previous rows.
        db.beginTransaction();
        try {
            if (replaceAll) {
                db.execSQL("DELETE FROM " + DbHelper.TABLE_NAME_COMPANY);
            }
            // 17 placeholders: the 15 COLUMNS plus the two pinyin search columns.
            SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE INTO " + DbHelper.TABLE_NAME_COMPANY
                    + " (" + COLUMNS + ", name_pinyin_initial, name_pinyin_full) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            for (CompanyInfo info : companies) {
                // Rows without an id are skipped rather than stored under a null key.
                if (info == null || info.getId() == null) {
                    continue;
                }
                // One compiled statement is reused for every row, so old bindings are cleared
                // before each row.
                statement.clearBindings();
                statement.bindString(1, info.getId());
                statement.bindString(2, info.getName());
                statement.bindString(3, info.getFullName());
                statement.bindString(4, info.getAddress());
                statement.bindLong(5, info.getVersion());
                statement.bindString(6, info.getPortraitUrl());
                statement.bindString(7, info.getEmail());
                statement.bindString(8, info.getPhone());
                statement.bindLong(9, info.getMemberCount());
                statement.bindString(10, info.getParentId());
                statement.bindString(11, info.getGroupId());
                statement.bindString(12, info.getGroupManagerId());
                statement.bindLong(13, info.getLevel());
                statement.bindLong(14, info.getHidden());
                statement.bindLong(15, info.getCompanyType().getValue());
                // The server's pinyin keys are used when given; otherwise they are computed from
                // the name so search still works.
                statement.bindString(16, TextUtils.isEmpty(info.getName_keyword_initial())
                        ? SearchUtils.initialSearchableString(info.getName()) : info.getName_keyword_initial());
                statement.bindString(17, TextUtils.isEmpty(info.getName_keyword_full())
                        ? SearchUtils.fullSearchableString(info.getName()) : info.getName_keyword_full());
                // INSERT OR REPLACE turns a row whose key already exists into an update, so
                // repeated saves do not duplicate companies.
                statement.executeInsert();
            }
            statement.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
