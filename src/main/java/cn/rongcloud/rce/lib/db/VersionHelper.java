/*
 * Reads and writes the sync version of each ServiceType in the version table, using the enum name
 * as the key. The synchronous getVersion catches every failure and returns -1, the same value as
 * "never synced". The Handler overload runs that same read on the handler's thread and passes the
 * result to the callback. setVersion writes with INSERT OR REPLACE and lets its exceptions reach
 * the caller.
 */
package cn.rongcloud.rce.lib.db;

import android.database.Cursor;
import android.os.Handler;

import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.db.adapter.SQLiteDatabase;
import cn.rongcloud.rce.lib.db.adapter.SQLiteStatement;
import cn.rongcloud.rce.lib.log.RceLog;

/**
 * 各类同步数据的版本号，存于 t_version(serviceType, version)。
 */
public class VersionHelper {
    private static final String TAG = "VersionHelper";

    /**
     * Only name() is stored, so reordering these constants is harmless. Renaming one, however,
     * leaves its stored row unmatched, and the next read returns -1.
     */
    public enum ServiceType {
        STAFF,
        STAFF_ALIAS,
        STAR_STAFF,
        DEPARTMENT,
        DEPARTMENT_MEMBER
    }

    private VersionHelper() {
    }

    /**
     * @return 本地版本，从未同步过时为 -1
     */
    public static long getVersion(DbHelper dbHelper, ServiceType type) {
        if (dbHelper == null) {
            return -1;
        }
        long version = -1;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // type.name() runs inside the try, so a null type throws there, is caught, is logged,
            // and the method returns -1.
            cursor = db.rawQuery("SELECT version FROM " + DbHelper.TABLE_NAME_VERSION + " WHERE serviceType = ?",
                    new String[]{type.name()});
            // When no row matches, version keeps its starting value of -1; when several rows
            // match, only the first one is read.
            if (cursor.moveToFirst()) {
                version = cursor.getLong(0);
            }
        } catch (Exception e) {
            RceLog.e(TAG, "getVersion " + type + ": " + e);
        } finally {
            // The cursor is closed in finally, so it is released even when the query or the read
            // throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return version;
    }

    /**
     * 在 handler 的线程上读取版本，经 callback.onSuccess 交出。
     */
    public static void getVersion(final DbHelper dbHelper, final ServiceType type, Handler handler,
                                  final SimpleResultCallback<Long> callback) {
        // A null handler throws here in the caller's thread. A null callback still runs the read
        // but drops the result. Errors reach the callback only as onSuccess(-1).
        handler.post(new Runnable() {
            @Override
            public void run() {
                long version = getVersion(dbHelper, type);
                if (callback != null) {
                    callback.onSuccess(version);
                }
            }
        });
    }

    public static void setVersion(DbHelper dbHelper, ServiceType type, long version) {
        if (dbHelper == null) {
            return;
        }
        // The statement is compiled outside the try, so if compiling throws there is nothing to
        // close. Once compiled, it is closed in finally, even if binding or insert fails.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE INTO " + DbHelper.TABLE_NAME_VERSION
                + " (serviceType, version) VALUES (?, ?)");
        try {
            // Binding indexes start at 1. The row overwrites an earlier one only where a
            // uniqueness constraint on serviceType makes OR REPLACE apply.
            statement.bindString(1, type.name());
            statement.bindLong(2, version);
            statement.executeInsert();
        } finally {
            statement.close();
        }
    }
}
