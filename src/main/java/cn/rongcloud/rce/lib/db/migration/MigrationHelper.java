/*
 * One upgrade step that changes the schema for a single version, called by DbMigrationManager with
 * the open database.
 */
package cn.rongcloud.rce.lib.db.migration;

import cn.rongcloud.rce.lib.db.adapter.SQLiteDatabase;

/**
 * 数据库升级到某一版本的一步。
 */
public interface MigrationHelper {
    void onUpgrade(SQLiteDatabase db);
}
