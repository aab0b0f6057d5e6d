/*
 * Hooks that let a caller add its own work after the database is created or upgraded, and supply
 * the database key.
 */
package cn.rongcloud.rce.lib.db;

import cn.rongcloud.rce.lib.db.adapter.SQLiteDatabase;

/**
 * DbHelper 的回调：建库、升级之后的附加处理，以及数据库密钥（返回 null 时使用内置密钥）。
 */
public interface DbHelperCallback {
    void onCreate(SQLiteDatabase db);

    void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    String onQueryPassword();
}
