/*
 * Upgrade step that creates the keyword search-record table and adds new columns to the staff, pin
 * message, outbox, inbox and comment tables. The statements run in order through the adapter
 * database, and each ALTER adds one column with a default, so existing rows get 0 or NULL without
 * being rewritten.
 */
package cn.rongcloud.rce.lib.db.migration;

import cn.rongcloud.rce.lib.db.adapter.SQLiteDatabase;

public class MigrationTo_V31 implements MigrationHelper {

    /**
     * IF NOT EXISTS lets this statement run even when the table is already there; key_word is
     * UNIQUE, so a keyword can have only one row.
     */
    private static final String TABLE_PIN_SEARCH_HISTORY_RECORD =
            "CREATE TABLE IF NOT EXISTS t_pin_search_record (\n" +
                    "  'key_word' VARCHAR(256) UNIQUE,\n" +
                    "  'create_time' INTEGER NOT NULL DEFAULT 0\n" +
                    "  );";

    @Override
    public void onUpgrade(SQLiteDatabase db) {
        db.execSQL(TABLE_PIN_SEARCH_HISTORY_RECORD);
        // Unlike the CREATE above, these ALTER statements have no guard for columns that already
        // exist, so this step depends on being run only once per database.
        db.execSQL("ALTER TABLE t_staff ADD COLUMN main_org " + "VARCHAR DEFAULT NULL");
        db.execSQL("ALTER TABLE t_staff ADD COLUMN main_duty " + "VARCHAR DEFAULT NULL");
        // The same four columns (send_see, pin_type, urgent_status and pin_path) are added to
        // t_pin_message, t_pin_outbox and t_pin_inbox, each with the same types and defaults.
        db.execSQL("ALTER TABLE t_pin_message ADD COLUMN send_see " + "INTEGER NOT NULL DEFAULT 0");
        db.execSQL("ALTER TABLE t_pin_message ADD COLUMN pin_type " + "INTEGER NOT NULL DEFAULT 0");
        db.execSQL("ALTER TABLE t_pin_message ADD COLUMN urgent_status " + "INTEGER NOT NULL DEFAULT 0");
        db.execSQL("ALTER TABLE t_pin_message ADD COLUMN pin_path " + "VARCHAR(256) NULL DEFAULT NULL");
        db.execSQL("ALTER TABLE t_pin_outbox ADD COLUMN send_see " + "INTEGER NOT NULL DEFAULT 0");
        db.execSQL("ALTER TABLE t_pin_outbox ADD COLUMN pin_type " + "INTEGER NOT NULL DEFAULT 0");
        db.execSQL("ALTER TABLE t_pin_outbox ADD COLUMN urgent_status " + "INTEGER NOT NULL DEFAULT 0");
        db.execSQL("ALTER TABLE t_pin_outbox ADD COLUMN pin_path " + "VARCHAR(256) NULL DEFAULT NULL");
        db.execSQL("ALTER TABLE t_pin_inbox ADD COLUMN send_see " + "INTEGER NOT NULL DEFAULT 0");
        db.execSQL("ALTER TABLE t_pin_inbox ADD COLUMN pin_type " + "INTEGER NOT NULL DEFAULT 0");
        db.execSQL("ALTER TABLE t_pin_inbox ADD COLUMN urgent_status " + "INTEGER NOT NULL DEFAULT 0");
        db.execSQL("ALTER TABLE t_pin_inbox ADD COLUMN pin_path " + "VARCHAR(256) NULL DEFAULT NULL");
        // SQLite requires a non-null default when ALTER adds a NOT NULL column, which is why every
        // integer column in this step declares DEFAULT 0.
        db.execSQL("ALTER TABLE t_pin_comment ADD COLUMN comment_type " + "INTEGER NOT NULL DEFAULT 0");
    }
}
