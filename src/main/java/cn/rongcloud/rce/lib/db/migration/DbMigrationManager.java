/*
 * Brings the database schema from oldVersion up to newVersion by running the registered steps in
 * ascending order, so each step sees the schema left by the one before it. When oldVersion is
 * greater than or equal to newVersion, the loop runs zero times.
 */
package cn.rongcloud.rce.lib.db.migration;

import cn.rongcloud.rce.lib.db.adapter.SQLiteDatabase;
import cn.rongcloud.rce.lib.log.RceLog;

/**
 * 依次执行 (oldVersion, newVersion] 之间每个版本的升级步骤 MigrationTo_V{n}；没有对应步骤的版本跳过。
 */
public class DbMigrationManager {
    private static final String TAG = "DbMigrationManager";

    private DbMigrationManager() {
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // For example, old 29 and new 31 runs V30 and then V31; old 30 runs only V31; old 31 to
        // new 33 runs nothing, because no step is registered for 32 or 33.
        for (int version = oldVersion + 1; version <= newVersion; version++) {
            MigrationHelper helper = getMigration(version);
            if (helper != null) {
                RceLog.d(TAG, "migrate to v" + version);
                helper.onUpgrade(db);
            }
        }
    }

    /**
     * A new schema version needs a new case here, or its step is silently skipped. Each lookup
     * creates a new helper instance.
     */
    private static MigrationHelper getMigration(int version) {
        switch (version) {
            case 30:
                return new MigrationTo_V30();
            case 31:
                return new MigrationTo_V31();
            default:
                return null;
        }
    }
}
