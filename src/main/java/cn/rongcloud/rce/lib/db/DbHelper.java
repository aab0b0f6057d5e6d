/*
 * Defines the per-user database schema (company, departments, staff, groups, pin messages, call
 * logs, friends, robots, search history, public services and more) as CREATE statements and opens
 * it through the adapter's SQLiteOpenHelper. The constructor builds the file name from the user
 * id. When the SQLCipher helper class is on the classpath, it also passes that name and the
 * password from getCipherPassword to migrationToCipher. onCreate creates every table and the
 * organization-member index, then calls the optional callback, all in one transaction. onUpgrade
 * runs DbMigrationManager and then the callback, also in one transaction. The first database
 * returned by getWritableDatabase is cached and also served for reads.
 */
package cn.rongcloud.rce.lib.db;

import android.content.Context;

import cn.rongcloud.rce.lib.db.adapter.SQLiteDatabase;
import cn.rongcloud.rce.lib.db.adapter.SQLiteOpenHelper;
import cn.rongcloud.rce.lib.db.migration.DbMigrationManager;
import cn.rongcloud.rce.lib.log.RceLog;

import java.io.IOException;

/**
 * 用于处理所有db相关的操作
 *
 */
@SuppressWarnings("unused")
public class DbHelper extends SQLiteOpenHelper {
    /**
     * Suffix of every database file name. getDatabaseName prefixes it with the user id and an
     * underscore, so each user id gets its own file.
     */
    private static final String DB_NAME = "rce_db";
    // XXX: Database version has been updated, please update migration.
    private static final int DB_VERSION = 31;
    public static final String TABLE_NAME_COMPANY = "t_company";
    /**
     * Company rows: `_id` is the local autoincrement key and `uid` is the unique external id.
     * Because of IF NOT EXISTS, running this against a file that already has the table changes
     * nothing.
     */
    private static final String TABLE_COMPANY = "CREATE TABLE IF NOT EXISTS  " + DbHelper.TABLE_NAME_COMPANY + " (\n" +
            "  `_id` INTEGER primary key autoincrement ,\n" +
            "  `uid` VARCHAR(36) NOT NULL UNIQUE,\n" +
            "  `name` VARCHAR(64) NULL DEFAULT NULL ,\n" +
            "  `full_name` VARCHAR(64) NULL DEFAULT NULL ,\n" +
            "  `address` VARCHAR(128) NULL DEFAULT NULL ,\n" +
            "  `version` INTEGER NOT NULL DEFAULT 0, \n" +
            "  `portrait_url` VARCHAR(256) NULL DEFAULT NULL ,\n" +
            "  `email` VARCHAR(64) NULL DEFAULT NULL,\n" +
            "  `phone` VARCHAR(16) NULL DEFAULT NULL ,\n" +
            "  `member_count` INTEGER  NOT NULL DEFAULT 0,\n" +
            "  `parent_id` VARCHAR(36) NULL DEFAULT NULL ,\n" +
            "  `group_id` VARCHAR(36) NULL DEFAULT NULL ,\n" +
            "  `group_manager_id` VARCHAR(36) NULL DEFAULT NULL ,\n" +
            "  `level` INTEGER NULL DEFAULT NULL, \n" +
            "  `hidden` INTEGER NULL DEFAULT NULL, \n" +
            "  `int_p1` INTEGER NOT NULL DEFAULT 0 ,\n" +
            "  `int_p2` INTEGER NOT NULL DEFAULT 0 ,\n" +
            "  `vchar_p3` VARCHAR(36) NULL DEFAULT NULL, \n" +
            "  `type` INTEGER NOT NULL DEFAULT 0, \n" +
            "  `name_pinyin_initial` VARCHAR(160) DEFAULT NULL, \n" +
            "  `name_pinyin_full` VARCHAR(256) DEFAULT NULL \n" +
            "  );";

    public static final String TABLE_NAME_SETTING = "t_setting";
    /**
     * One row per setting_type because of the UNIQUE constraint. A plain second insert for the
     * same type fails unless the statement picks a conflict action such as REPLACE.
     */
    private static final String TABLE_SETTING = "CREATE TABLE IF NOT EXISTS " + DbHelper.TABLE_NAME_SETTING + " (\n" +
            "  `_id` INTEGER primary key autoincrement ,\n" +
            "  `setting_type` VARCHAR(36) NOT NULL UNIQUE,\n" +
            "  `value` VARCHAR DEFAULT NULL,\n" +
            "  `extra` VARCHAR DEFAULT NULL \n" +
            "  );";

    public static final String TABLE_NAME_DEPARTMENT = "t_depart";
    /**
     * Unlike the company table, `name` is required here, and `parent_id` falls back to 0 when an
     * insert leaves it out.
     */
    private static final String TABLE_DEPARTMENT = "CREATE TABLE IF NOT EXISTS " + DbHelper.TABLE_NAME_DEPARTMENT + " (\n" +
            "  `_id` INTEGER primary key autoincrement ,\n" +
            "  `uid` VARCHAR(36) NOT NULL UNIQUE ,\n" +
            "  `name` VARCHAR(16) NOT NULL ,\n" +
            "  `parent_id` VARCHAR(36) NOT NULL DEFAULT 0,\n" +
            "  `manager_id` VARCHAR(36) DEFAULT NULL ,\n" +
            "  `portrait_url` VARCHAR(256) NULL DEFAULT NULL ,\n" +
            "  `depart_path` VARCHAR(128) NULL DEFAULT NULL ,\n" +
            "  `full_name` VARCHAR(64) NULL DEFAULT NULL ,\n" +
            "  `company_id` VARCHAR(36) NULL DEFAULT NULL ,\n" +
            "  `member_count` INTEGER NOT NULL DEFAULT 0 ,\n" +
            "  `create_dt` INTEGER NOT NULL DEFAULT 0 ,\n" +
            "  `update_dt` INTEGER NOT NULL DEFAULT 0 ,\n" +
            "  `version` INTEGER NOT NULL DEFAULT 0 ,\n" +
            "  `int_p1` INTEGER NOT NULL DEFAULT 0 ,\n" +
            "  `int_p2` INTEGER NOT NULL DEFAULT 0 ,\n" +
            "  `vchar_p3` VARCHAR(36) NULL DEFAULT NULL, \n" +
            "  `name_pinyin_initial` VARCHAR(160) NULL DEFAULT NULL, \n" +
            "  `name_pinyin_full` VARCHAR(256) NULL DEFAULT NULL \n" +
            "  );";

    public static final String TABLE_NAME_ORGANIZATION_MEMBER = "t_organization_member";
    /**
     * Links a member id to a parent id. unique(parent_id, member_id) lets one member sit under
     * several parents but only once under each parent.
     */
    private static final String TABLE_ORGANIZATION_MEMBER = "CREATE TABLE IF NOT EXISTS " + DbHelper.TABLE_NAME_ORGANIZATION_MEMBER + " (\n" +
            "  `_id` INTEGER primary key autoincrement,\n" +
            "  `parent_id` VARCHAR(36) NOT NULL,\n" +
            "  `parent_type` TINYINT(4) NOT NULL DEFAULT 0,\n" +
            "  `type` TINYINT(4) NOT NULL DEFAULT 0,\n" +
            "  `member_id` VARCHAR(36) NULL DEFAULT NULL,\n" +
            "  `dorder` INTEGER NULL DEFAULT 0,\n" +
            "  `path`  VARCHAR(128) NULL DEFAULT NULL ,\n" +
            "  `create_dt` INTEGER NOT NULL DEFAULT 0 ,\n" +
            "  `update_dt` INTEGER NOT NULL DEFAULT 0, \n" +
            "   `relation_type` INTEGER NOT NULL DEFAULT 0, \n" +
            "    unique(parent_id, member_id)" +
            "   );";

    /**
     * The composite unique key above leads with parent_id, so it cannot serve lookups by member_id
     * alone; this index covers them. It must run after the table exists, which is the order
     * onCreate keeps.
     */
    private static final String INDEX_ORGANIZATION_MEMBER = "CREATE INDEX IF NOT EXISTS `index_organization_member_id` ON "
            + DbHelper.TABLE_NAME_ORGANIZATION_MEMBER + "(`member_id`);";

    public static final String TABLE_NAME_GROUP = "t_group";
    /**
     * Omitted values take the defaults shown, for example max_count 10000 and is_mute, is_verify
     * and group_status 0. `uid` is unique, so each group id is stored once.
     */
    private static final String TABLE_GROUP = "CREATE TABLE IF NOT EXISTS " + DbHelper.TABLE_NAME_GROUP + " (\n" +
            "  `_id` INTEGER primary key autoincrement,\n" +
            "  `uid` VARCHAR(36) NOT NULL UNIQUE ,\n" +
            "  `name` VARCHAR(32) NULL DEFAULT NULL ,\n" +
            "  `portrait_url` VARCHAR(256) NULL DEFAULT NULL ,\n" +
            "  `type` TINYINT(4) NULL DEFAULT NULL ,\n" +
            "  `depart_id` VARCHAR(36) NULL DEFAULT NULL ,\n" +
            "  `manager_id` VARCHAR(36) NULL DEFAULT NULL ,\n" +
            "  `creator_id` VARCHAR(36) NULL DEFAULT NULL ,\n" +
            "  `notice` TEXT NULL DEFAULT NULL ,\n" +
            "  `notice_update_dt` INTEGER NOT NULL DEFAULT 0 ,\n" +
            "  `member_count` INTEGER  NOT NULL DEFAULT 0,\n" +
            "  `max_count` INTEGER NOT NULL DEFAULT 10000,\n" +
            "  `company_id` VARCHAR(36) NULL ,\n" +
            "  `pinyin_initial` VARCHAR(160) NULL, \n" +
            "  `pinyin_full` VARCHAR(256) NULL, \n" +
            "  `version` INTEGER NOT NULL DEFAULT 0, \n" +
            "  `is_mute` TINYINT(2) NOT NULL DEFAULT 0, \n" +
            "  `is_verify` TINYINT(2) NOT NULL DEFAULT 0, \n" +
            "  `group_status` TINYINT(2) NOT NULL DEFAULT 0, \n" +
            "  `permission_invite_member` INTEGER NOT NULL DEFAULT 0, \n" +
            "  `permission_publish_notice` INTEGER NOT NULL DEFAULT 0 \n" +
            "  );";

    public static final String TABLE_NAME_STAFF = "t_staff";
    /**
     * Staff rows keyed by the unique `uid`. The name, alias and duty columns each have pinyin
     * initial/full companions stored beside them.
     */
    private static final String TABLE_STAFF = "CREATE TABLE IF NOT EXISTS " + DbHelper.TABLE_NAME_STAFF + " (\n" +
            "  `_id` INTEGER primary key autoincrement ,\n" +
            "  `uid` VARCHAR(36) NOT NULL UNIQUE,\n" +
            "  `email` VARCHAR(64) NULL DEFAULT NULL,\n" +
            "  `name` VARCHAR(16) NULL DEFAULT NULL ,\n" +
            "  `mobile` VARCHAR(16) NULL DEFAULT NULL ,\n" +
            "  `tel` VARCHAR(16) NULL ,\n" +
            "  `alias` VARCHAR(16) NULL ,\n" +
            "  `portrait_url` VARCHAR(256) NULL DEFAULT NULL ,\n" +
            "  `portrait_big_url` VARCHAR(256) NULL DEFAULT NULL ,\n" +
            "  `depart_id` VARCHAR(36) NULL DEFAULT NULL ,\n" +
            "  `company_id` VARCHAR(36) NULL DEFAULT NULL ,\n" +
            "  `duty` VARCHAR(16) NULL ,\n" +
            "  `version` INTEGER NOT NULL DEFAULT 0, \n" +
            "  `name_pinyin_initial` VARCHAR(160) NULL, \n" +
            "  `name_pinyin_full` VARCHAR(256) NULL, \n" +
            "  `alias_pinyin_initial` VARCHAR(160) NULL, \n" +
            "  `alias_pinyin_full` VARCHAR(256) NULL ,\n" +
            "  `supervisor_id` VARCHAR(36) NULL ,\n" +
            "  `user_type` INTEGER NOT NULL DEFAULT 0 ,\n" +
            "  `supervisor_name` VARCHAR(16) NULL DEFAULT NULL ,\n" +
            "  `state` INTEGER NOT NULL DEFAULT 0, \n" +
            "  `executive_level` INTEGER NOT NULL DEFAULT 0, \n" +
            "  `int_p1` INTEGER NOT NULL DEFAULT 0, \n" +
            "  `int_p2` INTEGER NOT NULL DEFAULT 0, \n" +
            "  `vchar_p3` VARCHAR(36) NULL DEFAULT NULL, \n" +
            "  `duty_pinyin_initial` VARCHAR(160) DEFAULT NULL, \n" +
            "  `duty_pinyin_full` VARCHAR(256) DEFAULT NULL, \n" +
            "  `extra` TEXT NULL DEFAULT NULL, \n" +
            "  `staff_no` VARCHAR(36) DEFAULT NULL, \n" +
            "  `email_state` INTEGER NOT NULL DEFAULT 0,\n" +
            "  `main_org` VARCHAR DEFAULT NULL, \n" +
            "  `main_duty` VARCHAR DEFAULT NULL \n" +
            "  );";

    private static final String INDEX_STAFF = "CREATE INDEX `index_staff_uid` ON t_staff(`uid`);";

    public static final String TABLE_NAME_GROUP_MEMBER = "t_group_member";
    /**
     * unique(group_id, staff_id) allows a staff id in many groups but only one row per group. Both
     * columns are nullable.
     */
    private static final String TABLE_GROUP_MEMBER = "CREATE TABLE IF NOT EXISTS " + DbHelper.TABLE_NAME_GROUP_MEMBER + " (\n" +
            "  `_id` INTEGER primary key autoincrement ,\n" +
            "  `group_id` VARCHAR(36) NULL DEFAULT NULL ,\n" +
            "  `staff_id` VARCHAR(36) NULL DEFAULT NULL ,\n" +
            "  `gorder` INTEGER NULL DEFAULT 0 ,\n" +
            "  `galias` VARCHAR(16) NULL DEFAULT NULL ,\n" +
            "  `create_dt` INTEGER NOT NULL DEFAULT 0 ,\n" +
            "  `update_dt` INTEGER NOT NULL DEFAULT 0 ,\n" +
            "  `status` TINYINT(4) NULL DEFAULT NULL, \n" +
            "  `mute_status` TINYINT(2) NOT NULL DEFAULT 0, \n" +
            "   unique(group_id, staff_id)" +
            "   );";

    public static final String TABLE_NAME_FAV_GROUP = "t_fav_group";
    /**
     * One row per group_id because of the UNIQUE constraint; the timestamps default to 0.
     */
    private static final String TABLE_FAV_GROUP = "CREATE TABLE IF NOT EXISTS " + DbHelper.TABLE_NAME_FAV_GROUP + " (\n" +
            "  `_id` INTEGER primary key autoincrement,\n" +
            "  `group_id` VARCHAR(36) NOT NULL UNIQUE,\n" +
            "  `create_dt` INTEGER NOT NULL DEFAULT 0 ,\n" +
            "  `update_dt` INTEGER NOT NULL DEFAULT 0 " +
            "  );";

    public static final String TABLE_NAME_FAV_CONTACT = "t_fav_contact";
    /**
     * One row per contact_id, with the same timestamp defaults as the favourite-group table.
     */
    private static final String TABLE_FAV_CONTACT = "CREATE TABLE IF NOT EXISTS " + DbHelper.TABLE_NAME_FAV_CONTACT + " (\n" +
            "  `_id` INTEGER primary key autoincrement ,\n" +
            "  `contact_id` VARCHAR(36) NOT NULL UNIQUE,\n" +
            "  `create_dt` INTEGER NOT NULL DEFAULT 0 ,\n" +
            "  `update_dt` INTEGER NOT NULL DEFAULT 0 \n" +
            "   );";

    public static final String TABLE_NAME_VERSION = "t_version";
    /**
     * Holds one integer version per serviceType string. The UNIQUE constraint keeps a single row
     * per type, so updating a version means replacing or updating that row.
     */
    private static final String TABLE_VERSION = "CREATE TABLE IF NOT EXISTS " + DbHelper.TABLE_NAME_VERSION + " (\n" +
            "  `_id` INTEGER primary key autoincrement ,\n" +
            "  `serviceType` VARCHAR(36) NOT NULL UNIQUE,\n" +
            "  `version` INTEGER NOT NULL DEFAULT 0 \n" +
            "  );";

    public static final String TABLE_NAME_CONVERSATION = "t_conversation";
    /**
     * Rows are keyed by the pair (cid, type), so the same cid can have separate settings under
     * different types. top and dnd default to 0 and bg is optional.
     */
    private static final String TABLE_CONVERSATION = "CREATE TABLE IF NOT EXISTS " + DbHelper.TABLE_NAME_CONVERSATION + " (\n" +
            "  `_id` INTEGER primary key autoincrement ,\n" +
            "  `cid` VARCHAR(36) NOT NULL, \n" +
            "  `type` INTEGER NOT NULL DEFAULT 0, \n" +
            "  `top` INTEGER NOT NULL DEFAULT 0, \n" +
            "  `dnd` INTEGER NOT NULL DEFAULT 0, \n" +
            "  `bg` VARCHAR(256) NULL, \n" +
            "   unique(cid, type)" +
            "   );";

    public static final String TABLE_NAME_PIN_MESSAGE = "t_pin_message";
    /**
     * Uses a text `uid` primary key and no `_id` column. The inbox and outbox tables below repeat
     * this exact column list.
     */
    private static final String TABLE_PIN_MESSAGE = "CREATE TABLE IF NOT EXISTS " + DbHelper.TABLE_NAME_PIN_MESSAGE + " (\n" +
            "  `uid` VARCHAR(36) primary key ,\n" +
            "  `creator_uid` INTEGER NOT NULL DEFAULT 0 ,\n" +
            "  `title` VARCHAR(256) NULL ,\n" +
            "  `type` TINYINT(2) NULL DEFAULT 0 ,\n" +
            "  `content` TEXT NULL DEFAULT NULL ,\n" +
            "  `create_dt` INTEGER NULL DEFAULT 0,\n" +
            "  `send_dt` INTEGER NULL DEFAULT 0 ,\n" +
            "  `confirm_dt` INTEGER NULL DEFAULT 0,\n" +
            "  `delayed` TINYINT(2) NOT NULL DEFAULT NULL ,\n" +
            "  `confirmed` TINYINT(2) NOT NULL DEFAULT NULL ,\n" +
            "  `delayed_send_dt` INTEGER NULL DEFAULT NULL ,\n" +
            "  `delayed_sending_dt` INTEGER NOT NULL DEFAULT 0 ,\n" +
            "  `send_sms` TINYINT(2) NOT NULL DEFAULT NULL ,\n" +
            "  `un_read_comment_count` INTEGER NULL DEFAULT NULL ,\n" +
            "  `comment_count` INTEGER NULL DEFAULT NULL ,\n" +
            "  `attachment_count` INTEGER NULL DEFAULT NULL ,\n" +
            "  `un_confirm_count` INTEGER NULL DEFAULT NULL, \n" +
            "  `send_see` INTEGER NOT NULL DEFAULT 0, \n" +
            "  `pin_type` INTEGER NOT NULL DEFAULT 0, \n" +
            "  `urgent_status` INTEGER NOT NULL DEFAULT 0, \n" +
            "  `pin_path` VARCHAR(256) NULL DEFAULT NULL \n" +
            "  );";

    public static final String TABLE_NAME_PIN_INBOX = "t_pin_inbox";
    /**
     * Same columns and key as the pin message table, stored separately for the inbox.
     */
    private static final String TABLE_PIN_INBOX = "CREATE TABLE IF NOT EXISTS " + DbHelper.TABLE_NAME_PIN_INBOX + " (\n" +
            "  `uid` VARCHAR(36) primary key ,\n" +
            "  `creator_uid` INTEGER NOT NULL DEFAULT 0 ,\n" +
            "  `title` VARCHAR(256) NULL,\n" +
            "  `type` TINYINT(2) NULL DEFAULT 0 ,\n" +
            "  `content` TEXT NULL DEFAULT NULL ,\n" +
            "  `create_dt` INTEGER NULL DEFAULT 0,\n" +
            "  `send_dt` INTEGER NULL DEFAULT 0 ,\n" +
            "  `confirm_dt` INTEGER NULL DEFAULT 0,\n" +
            "  `delayed` TINYINT(2) NOT NULL DEFAULT NULL ,\n" +
            "  `confirmed` TINYINT(2) NOT NULL DEFAULT NULL ,\n" +
            "  `delayed_send_dt` INTEGER NULL DEFAULT NULL ,\n" +
            "  `delayed_sending_dt` INTEGER NOT NULL DEFAULT 0 ,\n" +
            "  `send_sms` TINYINT(2) NOT NULL DEFAULT NULL ,\n" +
            "  `un_read_comment_count` INTEGER NULL DEFAULT NULL ,\n" +
            "  `comment_count` INTEGER NULL DEFAULT NULL ,\n" +
            "  `attachment_count` INTEGER NULL DEFAULT NULL ,\n" +
            "  `un_confirm_count` INTEGER NULL DEFAULT NULL, \n" +
            "  `send_see` INTEGER NOT NULL DEFAULT 0, \n" +
            "  `pin_type` INTEGER NOT NULL DEFAULT 0, \n" +
            "  `urgent_status` INTEGER NOT NULL DEFAULT 0, \n" +
            "  `pin_path` VARCHAR(256) NULL DEFAULT NULL \n" +
            "  );";

    public static final String TABLE_NAME_PIN_OUTBOX = "t_pin_outbox";
    /**
     * Same columns and key as the pin message table, stored separately for the outbox.
     */
    private static final String TABLE_PIN_OUTBOX = "CREATE TABLE IF NOT EXISTS " + DbHelper.TABLE_NAME_PIN_OUTBOX + " (\n" +
            "  `uid` VARCHAR(36) primary key ,\n" +
            "  `creator_uid` INTEGER NOT NULL DEFAULT 0 ,\n" +
            "  `title` VARCHAR(256) NULL ,\n" +
            "  `type` TINYINT(2) NULL DEFAULT 0 ,\n" +
            "  `content` TEXT NULL DEFAULT NULL ,\n" +
            "  `create_dt` INTEGER NULL DEFAULT 0,\n" +
            "  `send_dt` INTEGER NULL DEFAULT 0 ,\n" +
            "  `confirm_dt` INTEGER NULL DEFAULT 0,\n" +
            "  `delayed` TINYINT(2) NOT NULL DEFAULT NULL ,\n" +
            "  `confirmed` TINYINT(2) NOT NULL DEFAULT NULL ,\n" +
            "  `delayed_send_dt` INTEGER NULL DEFAULT NULL ,\n" +
            "  `delayed_sending_dt` INTEGER NOT NULL DEFAULT 0 ,\n" +
            "  `send_sms` TINYINT(2) NOT NULL DEFAULT NULL ,\n" +
            "  `un_read_comment_count` INTEGER NULL DEFAULT NULL ,\n" +
            "  `comment_count` INTEGER NULL DEFAULT NULL ,\n" +
            "  `attachment_count` INTEGER NULL DEFAULT NULL ,\n" +
            "  `un_confirm_count` INTEGER NULL DEFAULT NULL ,\n" +
            "  `send_see` INTEGER NOT NULL DEFAULT 0, \n" +
            "  `pin_type` INTEGER NOT NULL DEFAULT 0, \n" +
            "  `urgent_status` INTEGER NOT NULL DEFAULT 0, \n" +
            "  `pin_path` VARCHAR(256) NULL DEFAULT NULL \n" +
            "  );";

    public static final String TABLE_NAME_PIN_RECEIVER = "t_pin_receiver";
    /**
     * No primary key. The unique pair (user_id, pin_uid) keeps one confirmation record per
     * receiver per pin.
     */
    private static final String TABLE_PIN_RECEIVER = "CREATE TABLE IF NOT EXISTS " + DbHelper.TABLE_NAME_PIN_RECEIVER + " (\n" +
            "  `user_id` VARCHAR(36) ,\n" +
            "  `pin_uid` VARCHAR(36) NOT NULL,\n" +
            "  `confirmed` TINYINT(2) NOT NULL DEFAULT NULL ,\n" +
            "  `confirm_dt` INTEGER NULL DEFAULT 0 ,\n" +
            "   unique(user_id, pin_uid)" +
            "   );";

    public static final String TABLE_NAME_PIN_COMMENT = "t_pin_comment";
    /**
     * Each comment has its own text `uid` key and points at its pin through pin_uid.
     * parent_comment_id is optional.
     */
    private static final String TABLE_PIN_COMMENT = "CREATE TABLE IF NOT EXISTS " + DbHelper.TABLE_NAME_PIN_COMMENT + " (\n" +
            "  `uid` VARCHAR(36) primary key ,\n" +
            "  `user_id` VARCHAR(36) NOT NULL ,\n" +
            "  `pin_uid` VARCHAR(36) NOT NULL ,\n" +
            "  `parent_comment_id` VARCHAR(36) DEFAULT NULL ,\n" +
            "  `content` TEXT NULL DEFAULT NULL ,\n" +
            "  `comment_type` INTEGER NOT NULL DEFAULT 0 ,\n" +
            "  `create_dt` INTEGER NULL DEFAULT 0 \n" +
            "  );";

    public static final String TABLE_NAME_PIN_ATTACHMENT = "t_pin_attachment";
    /**
     * Attachments are keyed by their own `uid` and tied to a pin through pin_uid. name, saved_name
     * and url allow up to 1000 characters.
     */
    private static final String TABLE_PIN_ATTACHMENT = "CREATE TABLE IF NOT EXISTS " + DbHelper.TABLE_NAME_PIN_ATTACHMENT + " (\n" +
            "  `uid` VARCHAR(36) primary key ,\n" +
            "  `pin_uid` VARCHAR(36) NOT NULL ,\n" +
            "  `name` VARCHAR(1000) NULL ,\n" +
            "  `saved_name` VARCHAR(1000) NULL ,\n" +
            "  `mime_type` VARCHAR(256) NULL ,\n" +
            "  `size` BIGINT(20) NULL DEFAULT NULL ,\n" +
            "  `url` VARCHAR(1000) NULL ,\n" +
            "  `create_dt` INTEGER NULL DEFAULT 0 \n" +
            "  );";
    public static final String TABLE_NAME_FRIEND_REQUEST = "t_friend_request";
    /**
     * Friend requests keyed by the unique `uid`; state and read_state default to 0.
     */
    private static final String TABLE_FRIEND_REQUEST = "CREATE TABLE IF NOT EXISTS " + DbHelper.TABLE_NAME_FRIEND_REQUEST + "(\n" +
            "  `_id` INTEGER primary key autoincrement ,\n" +
            "  `uid` VARCHAR(36) NOT NULL UNIQUE, \n" +
            "  `requestId` VARCHAR(36) NULL DEFAULT NULL,\n" +
            "  `content` VARCHAR(128) NULL DEFAULT NULL,\n" +
            "  `state` INTEGER NOT NULL DEFAULT 0, \n" +
            "  `read_state` INTEGER NOT NULL DEFAULT 0, \n" +
            "  `create_dt` INTEGER NOT NULL DEFAULT 0 ,\n" +
            "  `update_dt` INTEGER NOT NULL DEFAULT 0 \n" +
            "   );";
    public static final String TABLE_NAME_FRIENDS = "t_friends";
    /**
     * One row per friend uid. forder and is_both_friend default to 0.
     */
    private static final String TABLE_FRIENDS = "CREATE TABLE IF NOT EXISTS " + DbHelper.TABLE_NAME_FRIENDS + "(\n" +
            "  `_id` INTEGER primary key autoincrement ,\n" +
            "   `uid` VARCHAR(36) NOT NULL UNIQUE, \n" +
            "  `create_dt` INTEGER NOT NULL DEFAULT 0 ,\n" +
            "  `update_dt` INTEGER NOT NULL DEFAULT 0 ,\n" +
            "  `forder` INTEGER NULL DEFAULT 0 ,\n" +
            "  `is_both_friend` INTEGER NOT NULL DEFAULT 0 " +
            "   );";

    // 办公电话
    @SuppressWarnings("SpellCheckingInspection")
    public static final String TABLE_NAME_CALL_LOG = "t_call_log";
    /**
     * `uid` is unique and has no declared length, and detail_id is nullable. Each uid therefore
     * has one summary row here.
     */
    private static final String TABLE_CALL_LOG = "CREATE TABLE IF NOT EXISTS " + DbHelper.TABLE_NAME_CALL_LOG + " (\n" +
            "  `_id` INTEGER primary key autoincrement ,\n" +
            "  `uid` VARCHAR NOT NULL UNIQUE,\n" +
            "  `initiator` VARCHAR(36) DEFAULT NULL,\n" +
            "  `participant_ids` VARCHAR DEFAULT NULL,\n" +
            "  `participant_numbers` VARCHAR DEFAULT NULL,\n" +
            "  `portrait_url` VARCHAR(256) DEFAULT NULL ,\n" +
            "  `detail_id` INTEGER \n" +
            "  );";

    @SuppressWarnings("SpellCheckingInspection")
    public static final String TABLE_NAME_CALL_LOG_DETAIL = "t_call_log_detail";
    /**
     * `uid` is not unique here, so several detail rows may share one uid. Type, status, start time
     * and duration all default to 0.
     */
    private static final String TABLE_CALL_LOG_DETAIL = "CREATE TABLE IF NOT EXISTS " + DbHelper.TABLE_NAME_CALL_LOG_DETAIL + " (\n" +
            "  `_id` INTEGER primary key autoincrement ,\n" +
            "  `uid` VARCHAR NOT NULL, \n" +
            "  `call_type`  INTEGER NOT NULL DEFAULT 0 ,\n" +
            "  `call_status`  INTEGER NOT NULL DEFAULT 0 ,\n" +
            "  `start_time` INTEGER NOT NULL DEFAULT 0 ,\n" +
            "  `duration` INTEGER NOT NULL DEFAULT 0 \n" +
            "  );";


    public static final String TABLE_NAME_ROBOT = "t_robot";
    /**
     * Robot accounts keyed by the unique `uid`, with pinyin columns for the name and a user_type
     * that defaults to 0.
     */
    private static final String TABLE_ROBOT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_ROBOT + " (\n" +
            "  `_id` INTEGER primary key autoincrement ,\n" +
            "  `uid` VARCHAR(36) NOT NULL UNIQUE,\n" +
            "  `name` VARCHAR(16) NULL DEFAULT NULL ,\n" +
            "  `name_pinyin_initial` VARCHAR(160) NULL, \n" +
            "  `name_pinyin_full` VARCHAR(256) NULL, \n" +
            "  `portrait_url` VARCHAR(256) NULL DEFAULT NULL ,\n" +
            "  `user_type` INTEGER NOT NULL DEFAULT 0 \n" +
            "  );";

    public static final String TABLE_NAME_SEARCH_HISTORY_RECORD = "t_search_record";
    /**
     * Has no `_id` column. key_word is UNIQUE, so a repeated keyword needs an update or replace
     * rather than a plain insert.
     */
    private static final String TABLE_SEARCH_HISTORY_RECORD = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_SEARCH_HISTORY_RECORD + " (\n" +
            "  'key_word' VARCHAR(256) UNIQUE,\n" +
            "  'create_time' INTEGER NOT NULL DEFAULT 0\n" +
            "  );";

    public static final String TABLE_NAME_PIN_SEARCH_HISTORY_RECORD = "t_pin_search_record";
    /**
     * Same shape as the general search history table, kept separately for pin searches.
     */
    private static final String TABLE_PIN_SEARCH_HISTORY_RECORD = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_PIN_SEARCH_HISTORY_RECORD + " (\n" +
            "  'key_word' VARCHAR(256) UNIQUE,\n" +
            "  'create_time' INTEGER NOT NULL DEFAULT 0\n" +
            "  );";

    public static final String TABLE_NAME_DEL_USER = "t_deleted_user";
    /**
     * Deleted users keyed by `uid`. Only the name and the two portrait URLs are stored.
     */
    private static final String TABLE_DEL_USER = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_DEL_USER + " (\n" +
            "  `_id` INTEGER primary key autoincrement ,\n" +
            "  `uid` VARCHAR(36) NOT NULL UNIQUE,\n" +
            "  `name` VARCHAR(16) NULL DEFAULT NULL ,\n" +
            "  `portrait_url` VARCHAR(256) NULL DEFAULT NULL, \n" +
            "  `portrait_big_url` VARCHAR(256) NULL DEFAULT NULL \n" +
            "  );";

    public static final String TABLE_NAME_PUBLIC_SERVICE = "t_public_service";
    /**
     * `type` defaults to 2 when an insert leaves it out, and `state` defaults to 0.
     */
    private static final String TABLE_PUBLIC_SERVICE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_PUBLIC_SERVICE + " (\n" +
            "  `_id` INTEGER primary key autoincrement ,\n" +
            "  `uid` VARCHAR(36) NOT NULL UNIQUE,\n" +
            "  `name` VARCHAR(16) NULL DEFAULT NULL ,\n" +
            "  `portrait_url` VARCHAR(256) NULL DEFAULT NULL, \n" +
            "  `description` VARCHAR DEFAULT NULL, \n" +
            "  `state` INTEGER NOT NULL DEFAULT 0, \n" +
            "  `create_dt` INTEGER NOT NULL DEFAULT 0 ,\n" +
            "  `update_dt` INTEGER NOT NULL DEFAULT 0 , \n" +
            "  `type` INTEGER NOT NULL DEFAULT 2, \n" +
            "  `home_page_url` VARCHAR(256) NULL DEFAULT NULL, \n" +
            "  `name_pinyin_initial` VARCHAR(160) DEFAULT NULL, \n" +
            "  `name_pinyin_full` VARCHAR(256) DEFAULT NULL \n" +
            "  );";

    public static final String TABLE_NAME_PUBLIC_SERVICE_MENU = "t_public_service_menu";
    /**
     * One menu row per service uid. menu_enable and input_enable default to 1 when omitted.
     */
    private static final String TABLE_PUBLIC_SERVICE_MENU = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_PUBLIC_SERVICE_MENU + " (\n" +
            "  `_id` INTEGER primary key autoincrement ,\n" +
            "  `uid` VARCHAR(36) NOT NULL UNIQUE,\n" +
            "  `menu` VARCHAR DEFAULT NULL, \n" +
            "  `menu_enable` TINYINT(2) NOT NULL DEFAULT 1, \n" +
            "  `input_enable` TINYINT(2) NOT NULL DEFAULT 1, \n" +
            "  `update_dt` INTEGER NOT NULL DEFAULT 0 \n" +
            "  );";

    /**
     * Set once by the constructor. It is used in the file name and returned by getCurrentDbUserId.
     */
    private String dbUserId;
    /**
     * May be null; every use in this class checks for null first.
     */
    private DbHelperCallback dbHelperCallback;
    /**
     * Null until getWritableDatabase first succeeds; after that it holds the instance shared by
     * all reads and writes.
     */
    private SQLiteDatabase sqLiteDatabase;

    /**
     * 默认构造
     *
     * @param context       上下文。
     * @param dbUserId      作为数据库带id的用户标识。
     * @param callback      onCreate、onUpgrade及查询密钥的回调。
     */
    public DbHelper(Context context, String dbUserId, DbHelperCallback callback) {
        // The name is built from the user id here, before the fields below are assigned.
        super(context, getDatabaseName(dbUserId), DB_VERSION);

        this.dbHelperCallback = callback;
        this.dbUserId = dbUserId;

        // The callback is stored before this point because getCipherPassword reads it to obtain
        // the password passed to the migration.
        if (!useAndroidSqLite()) {
            try {
                // 将现有的数据库迁移到支持加密的SQLiteDatabase中
                migrationToCipher(context, getDatabaseName(dbUserId), getCipherPassword());
            } catch (IOException ex) {
                // A migration IOException is only logged, so construction still finishes and the
                // helper is returned.
                RceLog.e("SQLiteOpenHelper", ex.toString());
            }
        }
    }

    /**
     * 构建数据库，所有数据库的结构，都应该在这里进行创建。
     *
     * @param db 需要构建的db。
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every CREATE statement and the callback run in one transaction, so either all of the
        // schema is written or none of it.
        db.beginTransaction();
        try {

        db.execSQL(TABLE_COMPANY);
        db.execSQL(TABLE_DEPARTMENT);
        db.execSQL(TABLE_ORGANIZATION_MEMBER);
        // Runs directly after the organization member table, because an index needs its table to
        // exist.
        db.execSQL(INDEX_ORGANIZATION_MEMBER);
        db.execSQL(TABLE_GROUP);
        db.execSQL(TABLE_STAFF);
        db.execSQL(TABLE_GROUP_MEMBER);
        db.execSQL(TABLE_FAV_GROUP);
        db.execSQL(TABLE_FAV_CONTACT);
        db.execSQL(TABLE_VERSION);

        db.execSQL(TABLE_CONVERSATION);

        db.execSQL(TABLE_PIN_MESSAGE);
        db.execSQL(TABLE_PIN_INBOX);
        db.execSQL(TABLE_PIN_OUTBOX);
        db.execSQL(TABLE_PIN_RECEIVER);
        db.execSQL(TABLE_PIN_COMMENT);
        db.execSQL(TABLE_PIN_ATTACHMENT);
        db.execSQL(TABLE_FRIEND_REQUEST);
        db.execSQL(TABLE_FRIENDS);

        db.execSQL(TABLE_CALL_LOG);
        db.execSQL(TABLE_CALL_LOG_DETAIL);
        db.execSQL(TABLE_SETTING);
        db.execSQL(TABLE_ROBOT);

        db.execSQL(TABLE_SEARCH_HISTORY_RECORD);
        db.execSQL(TABLE_PIN_SEARCH_HISTORY_RECORD);

        db.execSQL(TABLE_DEL_USER);

        //公众号
        db.execSQL(TABLE_PUBLIC_SERVICE);
        db.execSQL(TABLE_PUBLIC_SERVICE_MENU);

        // The callback runs inside the same transaction, so its own tables commit or roll back
        // together with the built-in ones.
        if (dbHelperCallback != null) {
            dbHelperCallback.onCreate(db);
        }

        // Reached only when every statement and the callback finished without throwing. If
        // anything threw, endTransaction discards all of the work.
        db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 数据库升级，如果涉及到数据的迁移，再此进行。
     *
     * @param db   需要升级的db。
     * @param oldVersion 旧版本号。
     * @param newVersion 新版本号。
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Logs the version jump, for example "onUpgrade : 29 -> 31".
        RceLog.d(DB_NAME, "onUpgrade : " + oldVersion + " -> " + newVersion);

        // The library migrations and the callback share this one transaction, so a failure in
        // either one undoes both.
        db.beginTransaction();
        try {

        // Runs before the callback, so the callback sees the schema after the library's migrations
        // for the same old-to-new range.
        DbMigrationManager.onUpgrade(db, oldVersion, newVersion);

        if (dbHelperCallback != null) {
            dbHelperCallback.onUpgrade(db, oldVersion, newVersion);
        }

        // Skipped if a migration or the callback throws, which leaves the upgrade uncommitted when
        // endTransaction runs.
        db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 返回数据库加密的密钥，由于多处调用，单独拿出来吧。
     * <p>
     * 回调未提供密钥时，使用默认密钥。
     *
     * @return db的密钥
     */
    @SuppressWarnings("WeakerAccess")
    @Override
    protected String getCipherPassword() {
        // Stays null when there is no callback, which leads to the fallback below.
        String pass = null;
        if (dbHelperCallback != null) {
            pass = dbHelperCallback.onQueryPassword();
        }
        // Only a null result triggers the fixed default string. Any non-null value from the
        // callback is returned unchanged.
        return pass == null ? "DB_PASSWORD_PLACEHOLDER" : pass;
    }

    /**
     * 支持androidSqlite，或者采用sqlcipher的。
     *
     * @return true，采用安卓自带的，false采用sqlcipher的。
     */
    @Override
    protected boolean useAndroidSqLite() {
        try {
            // Looks the class up by name on every call. Finding it means SQLCipher is bundled, so
            // the method reports false.
            Class.forName("net.sqlcipher.database.SQLiteOpenHelper");
            return false;
        } catch (java.lang.ClassNotFoundException ignored) {
            // Without SQLCipher on the classpath the platform SQLite is used, and the constructor
            // skips the cipher migration.
            return true;
        }
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        // 缓存首次打开的数据库，之后都复用同一个实例
        if (sqLiteDatabase == null) {
            // Only the first call opens the database. Later calls return the cached object without
            // calling the base class again.
            sqLiteDatabase = super.getWritableDatabase();
        }
        return sqLiteDatabase;
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        // Reads share the cached writable instance, so readers and writers use the same connection
        // object.
        return getWritableDatabase();
    }

    /**
     * Doubles single quotes and puts '/' before '[', ']', '%' and '_'. The '/' replacement runs
     * first so slashes added by later steps are not doubled. For example, 50%_a'b becomes
     * 50%_a''b, then 50/%_a''b, then 50/%/_a''b. A null keyWord throws NullPointerException.
     */
    public static String sqliteEscape(String keyWord) {
        return keyWord.replace("/", "//")
                .replace("'", "''")
                .replace("[", "/[")
                .replace("]", "/]")
                .replace("%", "/%")
                .replace("_", "/_");
    }

    /**
     * Returns the id given to the constructor, which may be null if null was passed.
     */
    public String getCurrentDbUserId() {
        return dbUserId;
    }

    /**
     * Static, so a file name can be built without an instance. For example, user id u1 gives
     * u1_rce_db, and a null id gives null_rce_db through string concatenation.
     */
    public static String getDatabaseName(String dbUserId) {
        return dbUserId + "_" + DB_NAME;
    }
}
