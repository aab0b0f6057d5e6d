/*
 * Creates and opens a per-user SQLite database for moments with three tables: an ordered timeline
 * of feed ids per user, the feeds themselves keyed by feed id, and the comments keyed by feed and
 * comment id. The nested entry classes hold the table and column names that both the schema
 * strings here and the queries in MomentDbHandler use, so renaming a constant changes both. All
 * tables are created together in onCreate, and onUpgrade alters nothing.
 */
package io.rongcloud.moment.lib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import io.rong.common.RLog;

public class DbHelper extends SQLiteOpenHelper {

    /**
     * Only used as the log tag in onUpgrade; the file name itself is built per user in the
     * constructor.
     */
    private static final String DB_NAME = "moments_db";
    /**
     * Passed to SQLiteOpenHelper; raising it makes the framework call onUpgrade, which only logs.
     */
    private static final int DB_VERSION = 1;

    /**
     * The autoincrementing _ID records insertion order, which getFeedIdsFromDb sorts by to page a
     * user's timeline. No constraint stops the same feed id from being stored twice for one user.
     */
    private static final String CREATE_TABLE_ORDER = "CREATE TABLE IF NOT EXISTS "+ OrderEntry.TABLE_NAME +" (\n" +
            OrderEntry._ID +" INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
            OrderEntry.COLUMN_NAME_SUBSCRIBED_ID + " VARCHAR(36) NOT NULL,\n" +
            OrderEntry.COLUMN_NAME_FEED_ID +" INTEGER NOT NULL);";

    /**
     * feed_id is the primary key, so a replace with an existing id removes the old row and writes
     * a new one.
     */
    private static final String CREATE_TABLE_FEED = "CREATE TABLE IF NOT EXISTS "+ FeedEntry.TABLE_NAME +" (\n" +
            FeedEntry.COLUMN_NAME_FEED_ID +" INTEGER PRIMARY KEY NOT NULL UNIQUE,\n" +
            FeedEntry.COLUMN_NAME_CREATOR_ID +" VARCHAR(36) DEFAULT NULL,\n" +
            FeedEntry.COLUMN_NAME_TYPE +" INTEGER DEFAULT NULL,\n" +
            FeedEntry.COLUMN_NAME_STATUS +" INTEGER DEFAULT NULL,\n" +
            FeedEntry.COLUMN_NAME_CONTENT +" TEXT DEFAULT NULL,\n" +
            FeedEntry.COLUMN_NAME_POSITION +" VARCHAR(32) DEFAULT NULL,\n" +
            FeedEntry.COLUMN_NAME_CREATE_TIME +" INTEGER DEFAULT NULL,\n" +
            FeedEntry.COLUMN_NAME_UPDATE_TIME +" INTEGER DEFAULT NULL,\n" +
            FeedEntry.COLUMN_NAME_MENTION_IDS +" VARCHAR(128) DEFAULT NULL,\n" +
            FeedEntry.COLUMN_NAME_SEARCHABLE +" VARCHAR(256) DEFAULT NULL,\n" +
            FeedEntry.COLUMN_NAME_VISIBLE_SCOPE +" INTEGER DEFAULT NULL,\n" +
            FeedEntry.COLUMN_NAME_SCOPE_IDS +" VARCHAR(256) DEFAULT NULL,\n" +
            FeedEntry.COLUMN_NAME_ORG_IDS +" VARCHAR(128) DEFAULT NULL);";

    /**
     * comment_id is unique on its own and is also part of the composite key with feed_id. A
     * replace with a known comment id therefore overwrites that comment, even under a different
     * feed id.
     */
    private static final String CREATE_TABLE_COMMENT = "CREATE TABLE IF NOT EXISTS "+ CommentEntry.TABLE_NAME +" (\n" +
            CommentEntry.COLUMN_NAME_FEED_ID +" INTEGER NOT NULL,\n" +
            CommentEntry.COLUMN_NAME_REPLY_FROM_ID +" VARCHAR(36) NOT NULL,\n" +
            CommentEntry.COLUMN_NAME_REPLY_TO_ID +" VARCHAR(36),\n" +
            CommentEntry.COLUMN_NAME_COMMENT_ID +" INTEGER NOT NULL UNIQUE,\n" +
            CommentEntry.COLUMN_NAME_COMMENT_CONTENT +" TEXT DEFAULT NULL,\n" +
            CommentEntry.COLUMN_NAME_COMMENT_TYPE +" INTEGER DEFAULT NULL,\n" +
            CommentEntry.COLUMN_NAME_CREATE_TIME +" INTEGER DEFAULT 0,\n" +
            " PRIMARY KEY ("+CommentEntry.COLUMN_NAME_FEED_ID+","+CommentEntry.COLUMN_NAME_COMMENT_ID+"));";

    public DbHelper(Context context,String uid) {
        // Each user id gets its own file; for example, uid "u1" opens "u1_moments_db".
        super(context, uid +"_moments_db", null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // All three CREATE statements run in one transaction, so a failure leaves no half-made
        // schema. IF NOT EXISTS makes a rerun harmless.
        db.beginTransaction();
        try {
            db.execSQL(CREATE_TABLE_ORDER);
            db.execSQL(CREATE_TABLE_FEED);
            db.execSQL(CREATE_TABLE_COMMENT);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        // Only logs the old and new version numbers; no table is altered or dropped.
        RLog.d(DB_NAME,"onUpgrade : "+ i + " -> "+ i1);

    }

    /**
     * Column names for the timeline table. The constant COLUMN_NAME_SUBSCRIBED_ID is stored as the
     * column publisher_uid, and it is the user id that deleteTimeLineDb and getFeedIdsFromDb
     * filter on.
     */
    public static class OrderEntry implements BaseColumns {
        public static final String COLUMN_NAME_SUBSCRIBED_ID = "publisher_uid";
        public static final String COLUMN_NAME_FEED_ID = "feed_id";

        public static final String TABLE_NAME = "t_timeline";
    }

    /**
     * Column names for the feed table. The mention, scope and org id lists are stored here as
     * comma-joined strings by MomentDbHandler.
     */
    public static class FeedEntry implements BaseColumns {
        public static final String COLUMN_NAME_FEED_ID = "feed_id";
        public static final String COLUMN_NAME_CREATOR_ID = "creator_id";
        public static final String COLUMN_NAME_TYPE = "feed_type";
        public static final String COLUMN_NAME_STATUS = "feed_status";
        public static final String COLUMN_NAME_CONTENT = "content";
        public static final String COLUMN_NAME_POSITION = "position";
        public static final String COLUMN_NAME_CREATE_TIME = "create_dt";
        public static final String COLUMN_NAME_UPDATE_TIME = "update_dt";
        public static final String COLUMN_NAME_MENTION_IDS = "mention_ids";
        public static final String COLUMN_NAME_SEARCHABLE = "searchable";
        public static final String COLUMN_NAME_VISIBLE_SCOPE = "visible_scope";
        public static final String COLUMN_NAME_SCOPE_IDS = "scope_ids";
        public static final String COLUMN_NAME_ORG_IDS = "org_ids";
        public static final String TABLE_NAME = "t_feed";
    }

    /**
     * Column names for the comment table; create_dt is the sort key when comments are read back.
     */
    public static class CommentEntry implements BaseColumns {
        public static final String COLUMN_NAME_FEED_ID = "feed_id";
        public static final String COLUMN_NAME_REPLY_FROM_ID = "reply_from_id";
        public static final String COLUMN_NAME_REPLY_TO_ID = "reply_to_id";
        public static final String COLUMN_NAME_COMMENT_ID = "comment_id";
        public static final String COLUMN_NAME_COMMENT_CONTENT = "comment_content";
        public static final String COLUMN_NAME_COMMENT_TYPE = "comment_type";
        public static final String COLUMN_NAME_CREATE_TIME = "create_dt";

        public static final String TABLE_NAME = "t_comment";
    }
}
