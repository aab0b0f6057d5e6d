/*
 * Gives callers one database type whether the backend is the platform SQLite or SQLCipher. Fields
 * are set only in the constructors, so the backend is fixed for the life of the object. Each
 * method checks androidDb first and otherwise forwards the call to cipherDb. If null is passed to
 * a constructor, both fields are null, and every call then throws NullPointerException on
 * cipherDb. compileStatement wraps the backend statement in the matching SQLiteStatement adapter,
 * so a statement always uses the same backend as its database.
 */
package cn.rongcloud.rce.lib.db.adapter;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * 数据库适配：包装 android 自带的 SQLiteDatabase 或 SQLCipher 的 SQLiteDatabase，二者只有一个非空。
 */
public class SQLiteDatabase {
    private android.database.sqlite.SQLiteDatabase androidDb;
    private net.sqlcipher.database.SQLiteDatabase cipherDb;

    public SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.androidDb = db;
    }

    public SQLiteDatabase(net.sqlcipher.database.SQLiteDatabase db) {
        this.cipherDb = db;
    }

    /**
     * Use this in the usual order: beginTransaction, then the work followed by
     * setTransactionSuccessful inside try, then endTransaction in finally. If
     * setTransactionSuccessful is skipped, endTransaction rolls the changes back.
     */
    public void beginTransaction() {
        if (androidDb != null) {
            androidDb.beginTransaction();
        } else {
            cipherDb.beginTransaction();
        }
    }

    public void setTransactionSuccessful() {
        if (androidDb != null) {
            androidDb.setTransactionSuccessful();
        } else {
            cipherDb.setTransactionSuccessful();
        }
    }

    public void endTransaction() {
        if (androidDb != null) {
            androidDb.endTransaction();
        } else {
            cipherDb.endTransaction();
        }
    }

    public void execSQL(String sql) {
        if (androidDb != null) {
            androidDb.execSQL(sql);
        } else {
            cipherDb.execSQL(sql);
        }
    }

    public void execSQL(String sql, Object[] bindArgs) {
        if (androidDb != null) {
            androidDb.execSQL(sql, bindArgs);
        } else {
            cipherDb.execSQL(sql, bindArgs);
        }
    }

    /**
     * Both backends return an object that is used as android.database.Cursor, so callers cannot
     * tell which backend produced it; the caller must close it.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        if (androidDb != null) {
            return androidDb.rawQuery(sql, selectionArgs);
        } else {
            return cipherDb.rawQuery(sql, selectionArgs);
        }
    }

    /**
     * Each call creates a new wrapper that the caller owns and must close, as
     * VersionHelper.setVersion does in its finally block.
     */
    public SQLiteStatement compileStatement(String sql) {
        if (androidDb != null) {
            return new SQLiteStatement(androidDb.compileStatement(sql));
        } else {
            return new SQLiteStatement(cipherDb.compileStatement(sql));
        }
    }

    /**
     * update and delete return the number of affected rows reported by the backend.
     */
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        if (androidDb != null) {
            return androidDb.update(table, values, whereClause, whereArgs);
        } else {
            return cipherDb.update(table, values, whereClause, whereArgs);
        }
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        if (androidDb != null) {
            return androidDb.delete(table, whereClause, whereArgs);
        } else {
            return cipherDb.delete(table, whereClause, whereArgs);
        }
    }

    /**
     * Reports whether the wrapped backend database is still open.
     */
    public boolean isOpen() {
        return androidDb != null ? androidDb.isOpen() : cipherDb.isOpen();
    }
}
