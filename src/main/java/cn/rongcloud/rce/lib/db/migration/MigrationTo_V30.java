/*
 * Upgrade step that adds a non-null email_state integer column to t_staff, with existing rows
 * defaulting to 0.
 */
package cn.rongcloud.rce.lib.db.migration;

import cn.rongcloud.rce.lib.db.adapter.SQLiteDatabase;

public class MigrationTo_V30 implements MigrationHelper {

    @Override
    public void onUpgrade(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE t_staff ADD COLUMN email_state INTEGER NOT NULL DEFAULT 0");
    }
}
