/*
 * Stores and reads a user's moments in the SQLite database opened by DbHelper: the timeline table
 * keeps each user's ordered feed ids, the feed table one row per feed, and the comment table each
 * feed's comments. Batch saves run in transactions that, on any exception, only log it and roll
 * the batch back. Reads query one id at a time and then attach each feed's comments through
 * getCommentsFromDb. The helper sits in a static field, so an instance must be constructed before
 * any method is called, and closeDb cuts off every instance until a new one is made.
 */
package io.rongcloud.moment.lib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import io.rong.common.RLog;
import io.rongcloud.moment.lib.model.CommentBean;
import io.rongcloud.moment.lib.model.CommentType;
import io.rongcloud.moment.lib.model.FeedBean;
import io.rongcloud.moment.lib.model.FeedIdData;
import io.rongcloud.moment.lib.model.FeedStatus;
import io.rongcloud.moment.lib.model.FeedType;
import io.rongcloud.moment.lib.model.TimeLineData;

import java.util.ArrayList;
import java.util.List;

public class MomentDbHandler {
    private final static String TAG = MomentDbHandler.class.getSimpleName();
    /**
     * Shared by all instances. Each constructor replaces it, so the user id of the most recent
     * construction decides which database every instance reads and writes.
     */
    private static DbHelper dbHelper;

    public MomentDbHandler(Context context, String userId) {
        // Uses the application context so the helper keeps no reference to a shorter-lived caller
        // context.
        dbHelper = new DbHelper(context.getApplicationContext(), userId);
    }

    /**
     * Closes the shared database and clears the field. Any instance method called afterwards
     * dereferences null until a new MomentDbHandler is constructed, while calling closeDb twice
     * does nothing thanks to the null check.
     */
    public static void closeDb() {
        if (null != dbHelper) {
            dbHelper.close();
            dbHelper = null;
        }
    }

    /**
     * Appends one timeline row per feed id in list order. Rows are never deduplicated, so saving
     * the same ids again duplicates them unless deleteTimeLineDb ran first. If an insert throws,
     * the exception is logged, setTransactionSuccessful is skipped, and the whole batch rolls
     * back.
     */
    public void saveTimeLineToDb(String UserId, TimeLineData timeLineData) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            List<Long> ids = timeLineData.getFeedIds();
            for (Long id : ids) {
                ContentValues values = new ContentValues();
                values.put(DbHelper.OrderEntry.COLUMN_NAME_SUBSCRIBED_ID, UserId);
                values.put(DbHelper.OrderEntry.COLUMN_NAME_FEED_ID, id);
                db.insert(DbHelper.OrderEntry.TABLE_NAME, null, values);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            RLog.e(TAG, "saveTimeLineToDb - " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Writes or overwrites each changed feed in one transaction, then refreshes the comments of
     * normal feeds. Feeds whose status is NO_CHANGE are skipped entirely.
     */
    public void saveFeedsToDb(List<FeedBean> feedBeans) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (FeedBean bean : feedBeans) {
                if (FeedStatus.NO_CHANGE == bean.getFeedStatus())
                    continue;
                ContentValues values = new ContentValues();
                values.put(DbHelper.FeedEntry.COLUMN_NAME_FEED_ID, bean.getFeedId());
                // A deleted feed is replaced by a row holding only its id and status. Because
                // replace removes the old row first, every other column goes back to NULL, unlike
                // deleteFeedFromDb, which keeps them.
                if (FeedStatus.DELETED == bean.getFeedStatus()) {
                    values.put(DbHelper.FeedEntry.COLUMN_NAME_STATUS, bean.getFeedStatus().getValue());
                    db.replace(DbHelper.FeedEntry.TABLE_NAME, null, values);
                    continue;
                }
                // Null-checked fields are left out of the values. Since replace writes a fresh
                // row, they end up NULL rather than keeping an earlier stored value.
                if (bean.getFeedStatus() != null)
                    values.put(DbHelper.FeedEntry.COLUMN_NAME_STATUS, bean.getFeedStatus().getValue());
                values.put(DbHelper.FeedEntry.COLUMN_NAME_CREATOR_ID, bean.getCreatorId());
                if (bean.getFeedType() != null)
                    values.put(DbHelper.FeedEntry.COLUMN_NAME_TYPE, bean.getFeedType().getValue());
                values.put(DbHelper.FeedEntry.COLUMN_NAME_CONTENT, bean.getJsonContent());
                if (bean.getPoi() != null)
                    values.put(DbHelper.FeedEntry.COLUMN_NAME_POSITION, bean.getPoi());
                values.put(DbHelper.FeedEntry.COLUMN_NAME_CREATE_TIME, bean.getCreateTime());
                values.put(DbHelper.FeedEntry.COLUMN_NAME_UPDATE_TIME, bean.getUpdateTime());
                if (bean.getMentions() != null)
                    values.put(DbHelper.FeedEntry.COLUMN_NAME_MENTION_IDS, convertListToString(bean.getMentions()));
                if (bean.getSearchableKey() != null)
                    values.put(DbHelper.FeedEntry.COLUMN_NAME_SEARCHABLE, bean.getSearchableKey());
                values.put(DbHelper.FeedEntry.COLUMN_NAME_VISIBLE_SCOPE, bean.getVisibleScope());
                if (bean.getScopeIds() != null)
                    values.put(DbHelper.FeedEntry.COLUMN_NAME_SCOPE_IDS, convertListToString(bean.getScopeIds()));
                if (bean.getOrgIds() != null)
                    values.put(DbHelper.FeedEntry.COLUMN_NAME_ORG_IDS, convertListToString(bean.getOrgIds()));

                // Inserts a new feed, or overwrites the one with the same feed_id primary key.
                db.replace(DbHelper.FeedEntry.TABLE_NAME, null, values);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            RLog.e(TAG, "saveFeedIntoDb - " + e.getMessage());
        } finally {
            db.endTransaction();
        }
        // This second pass runs after the feed transaction has ended, even if it rolled back, and
        // each comment deletion and save commits on its own. Only NORMAL feeds are touched, so a
        // feed with a null status gets no comment changes either.
        for (FeedBean bean : feedBeans) {
            if (bean.getFeedStatus() != FeedStatus.NORMAL)
                continue;
            // Old comments are cleared first, so the stored set becomes exactly the bean's list; a
            // null or empty list leaves the feed with no stored comments.
            deleteCommentsFromDb(bean.getFeedId());

            List<CommentBean> comments = bean.getComments();
            if (comments != null && comments.size() > 0) {
                for (CommentBean commentBean : comments) {
                    // Each comment is stamped with the owning feed's id, overwriting whatever it
                    // held, because feed_id is part of the comment key.
                    commentBean.setFeedId(bean.getFeedId());
                }
                saveCommentsToDb(comments);
            }
        }
    }

    /**
     * Replaces comments by key. Null or empty input returns at once without opening the database.
     */
    public void saveCommentsToDb(List<CommentBean> commentBeans) {
        if (null == commentBeans || commentBeans.size() <= 0)
            return;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (CommentBean bean : commentBeans) {
                // A COMMENT-type entry with null or empty text is not stored; other types are
                // stored even with no content.
                if ((CommentType.COMMENT.equals(bean.getCommentType())) && TextUtils.isEmpty(bean.getCommentContent()))
                    continue;
                ContentValues values = new ContentValues();
                values.put(DbHelper.CommentEntry.COLUMN_NAME_FEED_ID, bean.getFeedId());
                values.put(DbHelper.CommentEntry.COLUMN_NAME_REPLY_FROM_ID, bean.getReplyFromId());
                values.put(DbHelper.CommentEntry.COLUMN_NAME_REPLY_TO_ID, bean.getReplyToId());
                values.put(DbHelper.CommentEntry.COLUMN_NAME_COMMENT_ID, bean.getCommentId());
                values.put(DbHelper.CommentEntry.COLUMN_NAME_COMMENT_CONTENT, bean.getCommentContent());
                // A bean whose comment type is null throws here. The catch logs it, and the whole
                // batch rolls back, not just that comment.
                values.put(DbHelper.CommentEntry.COLUMN_NAME_COMMENT_TYPE, bean.getCommentType().getValue());
                values.put(DbHelper.CommentEntry.COLUMN_NAME_CREATE_TIME, bean.getCreateTime());
                db.replace(DbHelper.CommentEntry.TABLE_NAME, null, values);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            RLog.e(TAG, "saveCommentsToDb - " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns exactly one bean per requested id, in request order, because feed_id is the primary
     * key and a missing row yields a placeholder. For example, ids [7, 8] with only 7 stored give
     * [feed 7 read from the table, a bean with id 8 and times 0].
     */
    public List<FeedBean> getFeedsByIds(List<Long> ids) {

        List<FeedBean> feedBeans = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] projection = {
                DbHelper.FeedEntry.COLUMN_NAME_FEED_ID,
                DbHelper.FeedEntry.COLUMN_NAME_CREATOR_ID,
                DbHelper.FeedEntry.COLUMN_NAME_TYPE,
                DbHelper.FeedEntry.COLUMN_NAME_STATUS,
                DbHelper.FeedEntry.COLUMN_NAME_CONTENT,
                DbHelper.FeedEntry.COLUMN_NAME_POSITION,
                DbHelper.FeedEntry.COLUMN_NAME_CREATE_TIME,
                DbHelper.FeedEntry.COLUMN_NAME_UPDATE_TIME,
                DbHelper.FeedEntry.COLUMN_NAME_MENTION_IDS,
                DbHelper.FeedEntry.COLUMN_NAME_SEARCHABLE,
                DbHelper.FeedEntry.COLUMN_NAME_VISIBLE_SCOPE,
                DbHelper.FeedEntry.COLUMN_NAME_SCOPE_IDS,
                DbHelper.FeedEntry.COLUMN_NAME_ORG_IDS,
        };


        for (Long id : ids) {
            Cursor cursor = db.query(
                    DbHelper.FeedEntry.TABLE_NAME,
                    projection,
                    DbHelper.FeedEntry.COLUMN_NAME_FEED_ID + " = ?",
                    new String[]{String.valueOf(id)},
                    null,
                    null,
                    null
            );
            // The placeholder carries just the id and zero create and update times.
            if (cursor.getCount() == 0) {
                FeedBean feedBean = new FeedBean();
                feedBean.setFeedId(id);
                feedBean.setCreateTime(0L);
                feedBean.setUpdateTime(0L);
                feedBeans.add(feedBean);
            }
            while (cursor.moveToNext()) {
                FeedBean feedBean = new FeedBean();
                feedBean.setFeedId(cursor.getLong(cursor.getColumnIndexOrThrow(DbHelper.FeedEntry.COLUMN_NAME_FEED_ID)));
                feedBean.setCreatorId(cursor.getString(cursor.getColumnIndexOrThrow(DbHelper.FeedEntry.COLUMN_NAME_CREATOR_ID)));
                feedBean.setFeedType(FeedType.getFeedType(cursor.getInt(cursor.getColumnIndexOrThrow(DbHelper.FeedEntry.COLUMN_NAME_TYPE))));
                feedBean.setFeedStatus(FeedStatus.getFeedStatus(cursor.getInt(cursor.getColumnIndexOrThrow(DbHelper.FeedEntry.COLUMN_NAME_STATUS))));
                feedBean.setJsonContent(cursor.getString(cursor.getColumnIndexOrThrow(DbHelper.FeedEntry.COLUMN_NAME_CONTENT)));
                feedBean.setPoi(cursor.getString(cursor.getColumnIndexOrThrow(DbHelper.FeedEntry.COLUMN_NAME_POSITION)));
                feedBean.setCreateTime(cursor.getLong(cursor.getColumnIndexOrThrow(DbHelper.FeedEntry.COLUMN_NAME_CREATE_TIME)));
                feedBean.setUpdateTime(cursor.getLong(cursor.getColumnIndexOrThrow(DbHelper.FeedEntry.COLUMN_NAME_UPDATE_TIME)));
                feedBean.setMentions(convertStringsToList(cursor.getString(cursor.getColumnIndexOrThrow(DbHelper.FeedEntry.COLUMN_NAME_MENTION_IDS))));
                feedBean.setSearchableKey(cursor.getString(cursor.getColumnIndexOrThrow(DbHelper.FeedEntry.COLUMN_NAME_SEARCHABLE)));
                feedBean.setVisibleScope(cursor.getInt(cursor.getColumnIndexOrThrow(DbHelper.FeedEntry.COLUMN_NAME_VISIBLE_SCOPE)));
                feedBean.setScopeIds(convertStringsToList(cursor.getString(cursor.getColumnIndexOrThrow(DbHelper.FeedEntry.COLUMN_NAME_SCOPE_IDS))));
                feedBean.setOrgIds(convertStringsToList(cursor.getString(cursor.getColumnIndexOrThrow(DbHelper.FeedEntry.COLUMN_NAME_ORG_IDS))));
                feedBeans.add(feedBean);
            }
            cursor.close();
        }
        // Comments are attached only after all feed queries are done, with one query per feed,
        // placeholders included.
        for (FeedBean feed : feedBeans) {
            if (null == feed) continue;
            feed.setComments(getCommentsFromDb(feed.getFeedId()));
        }

        return feedBeans;
    }

    /**
     * Loads one page of the user's timeline: feed ids come from getFeedIdsFromDb in insertion
     * order, then each feed row is read. Unlike getFeedsByIds, ids with no feed row are dropped,
     * so the result can be shorter than pageSize. Rows of any status, deleted ones included, are
     * returned.
     */
    public List<FeedBean> getFeedsFromDb(String UserId, int offset, int pageSize) {

        List<Long> feedIds = getFeedIdsFromDb(UserId, offset, pageSize);

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] projection = {
                DbHelper.FeedEntry.COLUMN_NAME_FEED_ID,
                DbHelper.FeedEntry.COLUMN_NAME_CREATOR_ID,
                DbHelper.FeedEntry.COLUMN_NAME_TYPE,
                DbHelper.FeedEntry.COLUMN_NAME_STATUS,
                DbHelper.FeedEntry.COLUMN_NAME_CONTENT,
                DbHelper.FeedEntry.COLUMN_NAME_POSITION,
                DbHelper.FeedEntry.COLUMN_NAME_CREATE_TIME,
                DbHelper.FeedEntry.COLUMN_NAME_UPDATE_TIME,
                DbHelper.FeedEntry.COLUMN_NAME_MENTION_IDS,
                DbHelper.FeedEntry.COLUMN_NAME_SEARCHABLE,
                DbHelper.FeedEntry.COLUMN_NAME_VISIBLE_SCOPE,
                DbHelper.FeedEntry.COLUMN_NAME_SCOPE_IDS,
                DbHelper.FeedEntry.COLUMN_NAME_ORG_IDS,
        };

        List<FeedBean> beans = new ArrayList<>();
        for (Long feedId : feedIds) {
            Cursor cursor = db.query(
                    DbHelper.FeedEntry.TABLE_NAME,
                    projection,
                    DbHelper.FeedEntry.COLUMN_NAME_FEED_ID + " = ?",
                    new String[]{Long.toString(feedId)},
                    null,
                    null,
                    null
            );
            // At most one row matches, since feed_id is the primary key.
            while (cursor.moveToNext()) {
                FeedBean feedBean = new FeedBean();
                feedBean.setFeedId(cursor.getLong(cursor.getColumnIndexOrThrow(DbHelper.FeedEntry.COLUMN_NAME_FEED_ID)));
                feedBean.setCreatorId(cursor.getString(cursor.getColumnIndexOrThrow(DbHelper.FeedEntry.COLUMN_NAME_CREATOR_ID)));
                feedBean.setFeedType(FeedType.getFeedType(cursor.getInt(cursor.getColumnIndexOrThrow(DbHelper.FeedEntry.COLUMN_NAME_TYPE))));
                feedBean.setFeedStatus(FeedStatus.getFeedStatus(cursor.getInt(cursor.getColumnIndexOrThrow(DbHelper.FeedEntry.COLUMN_NAME_STATUS))));
                feedBean.setJsonContent(cursor.getString(cursor.getColumnIndexOrThrow(DbHelper.FeedEntry.COLUMN_NAME_CONTENT)));
                feedBean.setPoi(cursor.getString(cursor.getColumnIndexOrThrow(DbHelper.FeedEntry.COLUMN_NAME_POSITION)));
                feedBean.setCreateTime(cursor.getLong(cursor.getColumnIndexOrThrow(DbHelper.FeedEntry.COLUMN_NAME_CREATE_TIME)));
                feedBean.setUpdateTime(cursor.getLong(cursor.getColumnIndexOrThrow(DbHelper.FeedEntry.COLUMN_NAME_UPDATE_TIME)));
                feedBean.setMentions(convertStringsToList(cursor.getString(cursor.getColumnIndexOrThrow(DbHelper.FeedEntry.COLUMN_NAME_MENTION_IDS))));
                feedBean.setSearchableKey(cursor.getString(cursor.getColumnIndexOrThrow(DbHelper.FeedEntry.COLUMN_NAME_SEARCHABLE)));
                feedBean.setVisibleScope(cursor.getInt(cursor.getColumnIndexOrThrow(DbHelper.FeedEntry.COLUMN_NAME_VISIBLE_SCOPE)));
                feedBean.setScopeIds(convertStringsToList(cursor.getString(cursor.getColumnIndexOrThrow(DbHelper.FeedEntry.COLUMN_NAME_SCOPE_IDS))));
                feedBean.setOrgIds(convertStringsToList(cursor.getString(cursor.getColumnIndexOrThrow(DbHelper.FeedEntry.COLUMN_NAME_ORG_IDS))));
                beans.add(feedBean);
            }
            cursor.close();
        }
        // Each returned feed gets its comments through a separate query, ordered by creation time.
        for (FeedBean feed : beans) {
            feed.setComments(getCommentsFromDb(feed.getFeedId()));
        }

        return beans;
    }

    /**
     * Returns one feed's comments sorted by create_dt ascending, or an empty list when it has
     * none. The feed id is set from the argument rather than read from the cursor.
     */
    public List<CommentBean> getCommentsFromDb(long feedId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] projection = {
                DbHelper.CommentEntry.COLUMN_NAME_FEED_ID,
                DbHelper.CommentEntry.COLUMN_NAME_REPLY_FROM_ID,
                DbHelper.CommentEntry.COLUMN_NAME_REPLY_TO_ID,
                DbHelper.CommentEntry.COLUMN_NAME_COMMENT_ID,
                DbHelper.CommentEntry.COLUMN_NAME_COMMENT_CONTENT,
                DbHelper.CommentEntry.COLUMN_NAME_COMMENT_TYPE,
                DbHelper.CommentEntry.COLUMN_NAME_CREATE_TIME,
        };

        Cursor cursor = db.query(
                DbHelper.CommentEntry.TABLE_NAME,
                projection,
                DbHelper.CommentEntry.COLUMN_NAME_FEED_ID + " = ?",
                new String[]{String.valueOf(feedId)},
                null,
                null,
                DbHelper.CommentEntry.COLUMN_NAME_CREATE_TIME + " ASC"
        );

        List<CommentBean> commentsBeans = new ArrayList<>();
        while (cursor.moveToNext()) {
            CommentBean commentsBean = new CommentBean();
            commentsBean.setFeedId(feedId);
            commentsBean.setReplyFromId(cursor.getString(cursor.getColumnIndexOrThrow(DbHelper.CommentEntry.COLUMN_NAME_REPLY_FROM_ID)));
            commentsBean.setReplyToId(cursor.getString(cursor.getColumnIndexOrThrow(DbHelper.CommentEntry.COLUMN_NAME_REPLY_TO_ID)));
            commentsBean.setCommentId(cursor.getLong(cursor.getColumnIndexOrThrow(DbHelper.CommentEntry.COLUMN_NAME_COMMENT_ID)));
            commentsBean.setCommentContent(cursor.getString(cursor.getColumnIndexOrThrow(DbHelper.CommentEntry.COLUMN_NAME_COMMENT_CONTENT)));
            commentsBean.setCommentType(CommentType.getCommentType(cursor.getInt(cursor.getColumnIndexOrThrow(DbHelper.CommentEntry.COLUMN_NAME_COMMENT_TYPE))));
            commentsBean.setCreateTime(cursor.getLong(cursor.getColumnIndexOrThrow(DbHelper.CommentEntry.COLUMN_NAME_CREATE_TIME)));
            commentsBeans.add(commentsBean);
        }
        cursor.close();
        return commentsBeans;
    }

    /**
     * Returns create times parallel to ids, with 0 for an id that has no feed row. For example,
     * ids [5, 9] where only 5 is stored with create time 100 give [100, 0].
     */
    public List<Long> getCreateTimeFromDb(List<Long> ids) {

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] projection = {
                DbHelper.FeedEntry.COLUMN_NAME_CREATE_TIME
        };
        List<Long> times = new ArrayList<>();

        for (Long id : ids) {
            Cursor cursor = db.query(
                    DbHelper.FeedEntry.TABLE_NAME,
                    projection,
                    DbHelper.FeedEntry.COLUMN_NAME_FEED_ID + " = ? ",
                    new String[]{String.valueOf(id)},
                    null,
                    null,
                    null
            );
            if (cursor.getCount() == 0) {
                times.add(0L);
            } else {
                // The first row is the only one, as feed_id is the primary key.
                cursor.moveToNext();
                times.add(cursor.getLong(
                        cursor.getColumnIndexOrThrow(DbHelper.FeedEntry.COLUMN_NAME_CREATE_TIME)
                ));
            }
            cursor.close();
        }

        return times;
    }

    /**
     * Works like getCreateTimeFromDb, but pairs each id with its update time, using 0 when the
     * feed is not stored.
     */
    public List<FeedIdData> getUpdateTimeFromDb(List<Long> ids) {

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] projection = {
                DbHelper.FeedEntry.COLUMN_NAME_UPDATE_TIME
        };
        List<FeedIdData> times = new ArrayList<>();

        for (Long id : ids) {
            Cursor cursor = db.query(
                    DbHelper.FeedEntry.TABLE_NAME,
                    projection,
                    DbHelper.FeedEntry.COLUMN_NAME_FEED_ID + " = ? ",
                    new String[]{String.valueOf(id)},
                    null,
                    null,
                    null
            );
            if (cursor.getCount() == 0) {
                times.add(new FeedIdData(id, 0));
            } else {
                cursor.moveToNext();
                Long updateTime = cursor.getLong(
                        cursor.getColumnIndexOrThrow(DbHelper.FeedEntry.COLUMN_NAME_UPDATE_TIME)
                );
                times.add(new FeedIdData(id, updateTime));
            }
            cursor.close();
        }

        return times;
    }

    public void deleteTimeLineDb(String UserId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The user id is matched exactly, so only that user's rows are removed.
        String selection = DbHelper.OrderEntry.COLUMN_NAME_SUBSCRIBED_ID + " = ?";
        String[] selectionArgs = {UserId};
        db.delete(DbHelper.OrderEntry.TABLE_NAME, selection, selectionArgs);
    }

    /**
     * Marks a feed deleted without removing its row, keeping its other columns, and then removes
     * its comments. The two writes are separate rather than one transaction, and an unknown id
     * updates nothing.
     */
    public void deleteFeedFromDb(Long feedId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DbHelper.FeedEntry.COLUMN_NAME_STATUS, FeedStatus.DELETED.getValue());
        // LIKE with a digit-only argument and no wildcard compares the id as text, so it selects
        // just that feed.
        String selection = DbHelper.FeedEntry.COLUMN_NAME_FEED_ID + " LIKE ?";
        String[] selectionArgs = {String.valueOf(feedId)};
        db.update(DbHelper.FeedEntry.TABLE_NAME, values, selection, selectionArgs);
        deleteCommentsFromDb(feedId);
    }

    /**
     * Removes every comment stored under the feed. saveFeedsToDb calls it before rewriting a
     * normal feed's comments.
     */
    public void deleteCommentsFromDb(Long feedId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String selection = DbHelper.CommentEntry.COLUMN_NAME_FEED_ID + " LIKE ?";
        String[] selectionArgs = {String.valueOf(feedId)};
        db.delete(DbHelper.CommentEntry.TABLE_NAME, selection, selectionArgs);
    }

    /**
     * comment_id is unique in the table, so at most one row is removed, whichever feed it belongs
     * to.
     */
    public void deleteCommentFromDb(Long commentId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String selection = DbHelper.CommentEntry.COLUMN_NAME_COMMENT_ID + " LIKE ?";
        String[] selectionArgs = {String.valueOf(commentId)};
        db.delete(DbHelper.CommentEntry.TABLE_NAME, selection, selectionArgs);
    }

    /**
     * Pages a user's timeline in insertion order. The limit uses SQLite's "offset,count" form:
     * offset 20 and pageSize 10 give "20,10", which is the 21st to 30th rows. Rows of other users
     * are excluded by the user id filter.
     */
    public List<Long> getFeedIdsFromDb(String UserId, int offset, int pageSize) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] projection = {
                DbHelper.OrderEntry.COLUMN_NAME_FEED_ID
        };

        Cursor cursor = db.query(
                DbHelper.OrderEntry.TABLE_NAME,
                projection,
                DbHelper.OrderEntry.COLUMN_NAME_SUBSCRIBED_ID + " = ?",
                new String[]{UserId},
                null,
                null,
                DbHelper.OrderEntry._ID + " ASC",
                offset + "," + pageSize
        );
        List<Long> itemIds = new ArrayList<>();
        while (cursor.moveToNext()) {
            long itemId = cursor.getLong(
                    cursor.getColumnIndexOrThrow(DbHelper.OrderEntry.COLUMN_NAME_FEED_ID));
            itemIds.add(itemId);
        }
        cursor.close();
        return itemIds;
    }

    /**
     * Puts a comma after every element, so [a, b] becomes "a,b," and an empty list becomes an
     * empty string. An element that itself holds a comma would come back split in two.
     */
    private String convertListToString(List<String> data) {
        StringBuilder builder = new StringBuilder();
        for (String s : data) {
            builder.append(s).append(",");
        }
        return builder.toString();
    }

    /**
     * Null or empty text gives an empty list. split drops trailing empty strings, so "a,b," reads
     * back as [a, b].
     */
    private List<String> convertStringsToList(String string) {
        List<String> ids = new ArrayList<>();
        if (!TextUtils.isEmpty(string)) {
            String[] sids = string.split(",");
            for (int i = 0; i < sids.length; i++) {
                ids.add(sids[i]);
            }
        }
        return ids;
    }
}
