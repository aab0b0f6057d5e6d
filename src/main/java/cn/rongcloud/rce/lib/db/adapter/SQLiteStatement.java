/*
 * Adapter for compiled statements with the same design as the database adapter: the constructor
 * sets one backend field, and every call forwards to it, checking the platform statement first.
 * The bind methods set parameters by 1-based position, and the execute methods run the statement
 * with the values bound so far.
 */
package cn.rongcloud.rce.lib.db.adapter;

/**
 * 预编译语句适配：包装 android 或 SQLCipher 的 SQLiteStatement。绑定 null 字符串时绑定 NULL。
 */
public class SQLiteStatement {
    private android.database.sqlite.SQLiteStatement androidStatement;
    private net.sqlcipher.database.SQLiteStatement cipherStatement;

    public SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.androidStatement = statement;
    }

    public SQLiteStatement(net.sqlcipher.database.SQLiteStatement statement) {
        this.cipherStatement = statement;
    }

    /**
     * A null value goes to bindNull because the platform bindString throws
     * IllegalArgumentException for null, so callers can pass nullable strings directly.
     */
    public void bindString(int index, String value) {
        if (value == null) {
            bindNull(index);
        } else if (androidStatement != null) {
            androidStatement.bindString(index, value);
        } else {
            cipherStatement.bindString(index, value);
        }
    }

    /**
     * Numbers have no null case, so this forwards straight to the backend.
     */
    public void bindLong(int index, long value) {
        if (androidStatement != null) {
            androidStatement.bindLong(index, value);
        } else {
            cipherStatement.bindLong(index, value);
        }
    }

    public void bindDouble(int index, double value) {
        if (androidStatement != null) {
            androidStatement.bindDouble(index, value);
        } else {
            cipherStatement.bindDouble(index, value);
        }
    }

    public void bindNull(int index) {
        if (androidStatement != null) {
            androidStatement.bindNull(index);
        } else {
            cipherStatement.bindNull(index);
        }
    }

    /**
     * Clearing the bindings lets one compiled statement be reused in a loop: bind, execute, clear,
     * and repeat.
     */
    public void clearBindings() {
        if (androidStatement != null) {
            androidStatement.clearBindings();
        } else {
            cipherStatement.clearBindings();
        }
    }

    /**
     * Returns the row id of the inserted row; the platform backend returns -1 when the insert
     * fails.
     */
    public long executeInsert() {
        return androidStatement != null ? androidStatement.executeInsert() : cipherStatement.executeInsert();
    }

    /**
     * Returns the number of rows the statement changed.
     */
    public int executeUpdateDelete() {
        return androidStatement != null ? androidStatement.executeUpdateDelete() : cipherStatement.executeUpdateDelete();
    }

    /**
     * Returns the first column of the first result row; on the platform backend an empty result
     * throws SQLiteDoneException.
     */
    public long simpleQueryForLong() {
        return androidStatement != null ? androidStatement.simpleQueryForLong() : cipherStatement.simpleQueryForLong();
    }

    /**
     * Closes the backend statement; the wrapper must not be used after this call.
     */
    public void close() {
        if (androidStatement != null) {
            androidStatement.close();
        } else {
            cipherStatement.close();
        }
    }
}
