/*
 * Client-side handling of pins: REST calls for pins, comments, receivers, attachments, counters
 * and distribution groups, plus a local SQLite cache of pins and their details. Most methods
 * format an endpoint path, send the request through the dispatcher's HTTP helper, and pass the
 * result or error code to an optional callback. Some methods also write server results into the
 * cache tables, and some read those tables back when the request fails. A single lazily created
 * instance holds per-box timestamps and update-success flags, which list fetches set and callers
 * read. onInit must run first: it registers the pin message types, creates the observer list, and
 * installs a router that hands incoming pin messages to observers on the UI thread.
 */
package cn.rongcloud.rce.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.rce.lib.db.adapter.SQLiteDatabase;
import cn.rongcloud.rce.lib.db.adapter.SQLiteStatement;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.message.PinCommentMessage;
import cn.rongcloud.rce.lib.message.PinCommentReadMessage;
import cn.rongcloud.rce.lib.message.PinConfirmMessage;
import cn.rongcloud.rce.lib.message.PinDeletedMessage;
import cn.rongcloud.rce.lib.message.PinMessage;
import cn.rongcloud.rce.lib.message.PinNewReceiverMessage;
import cn.rongcloud.rce.lib.message.PinRevokeMessage;
import cn.rongcloud.rce.lib.model.DistributionGroupInfo;
import cn.rongcloud.rce.lib.model.PinAttachmentInfo;
import cn.rongcloud.rce.lib.model.PinCommentInfo;
import cn.rongcloud.rce.lib.model.PinCountInfo;
import cn.rongcloud.rce.lib.model.PinMessageBoxInfo;
import cn.rongcloud.rce.lib.model.PinMessageInfo;
import cn.rongcloud.rce.lib.model.PinReceiverInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.internal.GsonBaseInfo;
import cn.rongcloud.rce.lib.model.internal.InternalDisGroupInfo;
import cn.rongcloud.rce.lib.model.internal.InternalGetDisGroupList;
import cn.rongcloud.rce.lib.model.internal.InternalGetDisGroupStaffList;
import cn.rongcloud.rce.lib.model.internal.InternalPinMessageListInfo;
import cn.rongcloud.rce.lib.net.HttpClientHelper;
import cn.rongcloud.rce.lib.utils.DateUtils;

import com.google.gson.GsonBuilder;

import io.rong.imkit.RongIM;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reached only through getInstance, because the constructor is private. The request methods run
 * their results through dispatcher callbacks, and the cache methods share the dispatcher's
 * database helper.
 */
public class PinTask extends ITask {
    /**
     * Paths containing %s take a pin uid through String.format. For example, PIN_GET_ONE formatted
     * with "abc" gives "/pins/abc". Every path is relative and is handed as-is to the HTTP helper.
     */
    private static final String PIN_GET_ONE = "/pins/%s";
    private static final String PIN_GET_RECEIVER_LIST = "/pins/%s/receivers";
    private static final String PIN_GET_COMMENT = "/pins/%s/comments";
    private static final String PIN_GET_ATTACH_LIST = "/pins/%s/attachments";
    private static final String PIN_ALL = "/pins";
    private static final String PIN_ALL_UNREAD_COMMENT_LIST = "/pins/unread";
    private static final String PIN_SEARCH = "/pins/search";
    private static final String PIN_SEARCH_ALL = "/pins/allMobileSearch";
    private static final String PIN_SEARCH_INBOX = "/pins/mobileSearchInbox";
    private static final String PIN_SEARCH_OUTBOX = "/pins/mobileSearchOutbox";
    /**
     * Same path as PIN_GET_COMMENT. The HTTP verb tells them apart: pinComment posts to this path,
     * and getPinCommentListFromServer issues a GET to it.
     */
    private static final String PIN_COMMENT = "/pins/%s/comments";
    private static final String PIN_CONFIRM = "/pins/%s/confirm";
    /**
     * Same path as PIN_GET_ONE. deletePin sends a DELETE to it, and getPinByUidFromServer sends a
     * GET.
     */
    private static final String PIN_DELETE = "/pins/%s";
    private static final String PIN_REMIND = "/pins/remind";
    private static final String PIN_REVOKE = "/pins/revokePin";  // 撤回通告
    private static final String PIN_CANCEL_DELAY = "/pins/%s/cancel";
    private static final String PIN_CONFIRM_ONE_KEY = "/pins/confirm";
    /**
     * Same path as PIN_ALL. A POST here creates a pin, and a GET lists all pins.
     */
    private static final String PIN_CREATE = "/pins";
    private static final String PIN_GET_INBOX = "/pins/inboxAll";
    private static final String PIN_GET_OUTBOX = "/pins/outboxAll";
    private static final String PIN_GET_UNCONFIRMED_LIST = "/pins/inbox/unconfirm";
    private static final String PIN_UNREAD_COMMENT_COUNT = "/pins/unreadcommentcount";
    // @me统计角标
    private static final String PIN_INBOX_UNREAD_COMMENT_COUNT = "/pins/inbox/unreadcommentcount";
    private static final String PIN_OUTBOX_UNREAD_COMMENT_COUNT = "/pins/outbox/unreadcommentcount";
    private static final String PIN_INBOX_UNREAD_COMMENT_LIST = "/pins/inbox/unread";
    private static final String PIN_OUTBOX_UNREAD_COMMENT_LIST = "/pins/outbox/unread";

    /**
     * Same path as PIN_GET_RECEIVER_LIST. addPinNewReceivers posts the new ids to it, and the list
     * method reads it with GET.
     */
    private static final String PIN_ADD_NEW_RECEIVERS = "/pins/%s/receivers";
    private static final String PIN_PIN_SelfForward = "/pins/%s/getSelfForward";
    private static final String PIN_FORWOARD = "/pins/%s/getForwardPin";
    private static final String UPDATE_APPVISIT_COUNT = "/apps/updateAppVisitCount";//应用访问统计
    private static final String UN_DO_PROCESS = "/pins/undo";//待处理数量
    private static final String PIN_UNCONFIRMED_COUNT = "/pins/unconfirmedcount";//未确认数量
    //分发组
    private static final String DISGROUP_GETLIST="/pins/pinGroups?keyword=%s";//获取组列表
    /**
     * The uid goes into the path. The trailing "?keyword" has no value and is sent as written.
     */
    private static final String DISGROUP_GETSTAFFLIST="/pins/pinGroup/%s/items?keyword";//获取组成员列表
    private static final String DISGROUP_CREATE="/pins/pinGroup";//创建组
    private static final String DISGROUP_DELETE="/pins/pinGroup/%s";//删除组
    private static final String DISGROUP_SET="/pins/setPinGroup";//修改组成员
    private static final String DISGROUP_CHECK_NAME="/pins/checkPinGroupName";//校验组名称

    /**
     * Newest send times per box. getPinFromServer stores the first returned item's send time in
     * these fields, and setNewestTime can also write them.
     */
    private long newestInboxTime = 0;
    private long newestPinTime = 0;
    private long newestOutboxTime = 0;

    /**
     * Last-seen times per box. They are written only by setLastTime and read through
     * getLastPinTime. Nothing in this class resets them, so they survive re-login.
     */
    private long lastInboxTime = 0;
    private long lastPinTime = 0;
    private long lastOutboxTime = 0;

    /**
     * Created in onInit. Before that it is null, so adding or removing observers before onInit
     * throws a NullPointerException.
     */
    private List<NewPinNotificationObserver> newPinNotificationObservers;

    /**
     * All flags start true. A failed getPinFromServer clears the flag of the requested box. A
     * successful fetch sets only pinUpdateSuccess back to true, whatever box was asked for.
     */
    private boolean pinUpdateSuccess = true;
    private boolean inboxPinUpdateSuccess = true;
    private boolean outboxPinUpdateSuccess = true;

    /**
     * Direction of a pin with a fixed numeric code: OUTGOING is 0 and INCOMING is 1, read through
     * getValue.
     */
    public enum PinMessageType {
        /**
         * The outgoing pin.
         */
        OUTGOING(0),
        /**
         * The incoming pin.
         */
        INCOMING(1);
        PinMessageType(int value) {
            this.value = value;
        }

        int value;

        public int getValue() {
            return value;
        }
    }

    /**
     * Box selector. The methods below take a plain int and compare it with getValue(), so callers
     * pass 0, 1 or 2. In the database methods any int other than 0 or 1 falls through to the
     * outbox table; for example, type 5 reads and writes t_pin_outbox.
     */
    public enum PinBoxType {
        ALL(0),
        INBOX(1),
        OUTBOX(2);

        PinBoxType(int value) {
            this.value = value;
        }

        private int value;

        public int getValue() {
            return value;
        }
    }

    /**
     * The holder class is initialised by the JVM on the first call here, so the instance is
     * created once and only when first needed.
     */
    public static PinTask getInstance() {
        return SingleTonHolder.sIns;
    }
    private PinTask() {

    }

    private static class SingleTonHolder {
        private static PinTask sIns = new PinTask();
    }

    @Override
    public void onInit(Context context, TaskDispatcher taskDispatcher) {
        super.onInit(context, taskDispatcher);

        RongIM.registerMessageType(PinMessage.class);
        RongIM.registerMessageType(PinCommentMessage.class);
        RongIM.registerMessageType(PinNewReceiverMessage.class);
        RongIM.registerMessageType(PinConfirmMessage.class);
        RongIM.registerMessageType(PinDeletedMessage.class);
        RongIM.registerMessageType(PinCommentReadMessage.class);
        RongIM.registerMessageType(PinRevokeMessage.class);

        this.context = context;
        // A fresh list is made on each onInit call. Running onInit again therefore drops any
        // observers registered earlier.
        newPinNotificationObservers = new CopyOnWriteArrayList<NewPinNotificationObserver>();

        // The router is called for received messages. It returns true only for the seven pin
        // content types, reporting that this task took them, and false for everything else.
        IMTask.getInstance().addReceiveMessageRouter(new IMTask.ReceiveMessageRouter() {
            @Override
            public boolean onReceived(final Message message, int i) {
                if (message.getContent() instanceof PinMessage ||
                        message.getContent() instanceof PinCommentMessage ||
                        message.getContent() instanceof PinNewReceiverMessage ||
                        message.getContent() instanceof PinConfirmMessage ||
                        message.getContent() instanceof PinDeletedMessage ||
                        message.getContent() instanceof PinCommentReadMessage ||
                        message.getContent() instanceof PinRevokeMessage) {
                    newPinNotification(message);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * The shared list is copy-on-write, so adding or removing an observer during this loop
     * does not disturb the iteration.
     */
    private void newPinNotification(final Message message) {
        // Each observer gets its own runnable posted to the UI handler. Delivery happens after
        // this method returns, and the message object is shared by all observers.
        for(final NewPinNotificationObserver observer : newPinNotificationObservers) {
            taskDispatcher.getUiHandler().post(new Runnable() {
                @Override
                public void run() {
                    observer.onReceiveNewPinNotification(message);
                }
            });
        }
    }

    @Override
    public void onLoginSuccess(String token, StaffInfo loginUser) {
        super.onLoginSuccess(token, loginUser);
    }


    /**
     * 获取我转发过的通告
     * @param pinUid
     * @param callback
     */
    public void getPinByUidSelfForwordFromServer(String pinUid, final SimpleResultCallback<List<PinMessageInfo>> callback) {
        String url = String.format(PIN_PIN_SelfForward, pinUid);
        taskDispatcher.getHttpClientHelper().get(url, new HttpClientHelper.Callback<List<PinMessageInfo>>() {
            @Override
            public void onSuccess(List<PinMessageInfo> pinMessageInfo) {
                if (callback != null) {
                    callback.onSuccess(pinMessageInfo);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });

    }

    /**
     * 根据通告uid获取  GET /pins/:Pin_Uid		获取通告详情
     * @param pinUid   通告uid
     * @param callback
     */
    public void  getPinByUidFromServer(String pinUid, final SimpleResultCallback<PinMessageInfo> callback) {
        String url = String.format(PIN_GET_ONE, pinUid);
        taskDispatcher.getHttpClientHelper().get(url, new HttpClientHelper.Callback<PinMessageInfo>() {
            @Override
            public void onSuccess(PinMessageInfo pinMessageInfo) {
                if (callback != null) {
                    callback.onSuccess(pinMessageInfo);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });

    }


    /**
     * 转发时，为已经转发过的通告添加接受者
     *
     * @param pinUid
     * @param ids
     * @param callback
     */
    public void addPinNewReceivers(String pinUid, List<String> ids, final BooleanResultCallback callback) {
        String url = String.format(PIN_ADD_NEW_RECEIVERS, pinUid);

        Map<String, Object> params = new HashMap<>();
        params.put("ids", ids);

        Log.e("addPinNew", pinUid + "+" + params.toString());
        taskDispatcher.getHttpClientHelper().post(url, params, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * Empties the pins table of one box, chosen by type (0 all, 1 inbox, else outbox). Comment,
     * receiver and attachment rows are kept. If the database helper is not ready, the method logs
     * and returns without touching anything.
     */
    public void clearPinMessagesFromDb(int type) {
        // 只需清除表内记录，表结构不用变
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "clearPinMessagesFromDb db is not init");
            return;
        }
        String dbName;
        if (type == PinBoxType.ALL.getValue()) {
            dbName = "t_pin_message";
        } else if (type == PinBoxType.INBOX.getValue()) {
            dbName = "t_pin_inbox";
        } else {
            dbName = "t_pin_outbox";
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        // The table name is concatenated into the SQL, but it can only be one of the three fixed
        // names chosen above.
        String sqlString = "DELETE FROM " + dbName;
        // The delete runs in its own transaction. The transaction is marked successful before it
        // is ended, so the delete commits.
        db.beginTransaction();
        SQLiteStatement stat = db.compileStatement(sqlString);
        stat.executeUpdateDelete();
        stat.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Deletes a single pin row, matched on the uid column, from the table of the given box. The
     * uid is bound as a parameter, not concatenated into the SQL.
     */
    public void deletePinByUidFromDb(int type, String pinUid) {
        // 只需清除表内记录，表结构不用变
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "deletePinByUidFromDb db is not init");
            return;
        }
        String dbName;
        if (type == PinBoxType.ALL.getValue()) {
            dbName = "t_pin_message";
        } else if (type == PinBoxType.INBOX.getValue()) {
            dbName = "t_pin_inbox";
        } else {
            dbName = "t_pin_outbox";
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        String sqlString = "DELETE FROM " + dbName + " where uid = ?";
        db.beginTransaction();
        SQLiteStatement stat = db.compileStatement(sqlString);
        stat.bindString(1, pinUid);
        stat.executeUpdateDelete();
        stat.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Removes the pin from all three box tables: all, inbox and outbox. Each removal is its own
     * transaction.
     */
    public void deletePinMessageByUidFromDb(String pinUid) {
        deletePinByUidFromDb(PinBoxType.ALL.getValue(), pinUid);
        deletePinByUidFromDb(PinBoxType.INBOX.getValue(), pinUid);
        deletePinByUidFromDb(PinBoxType.OUTBOX.getValue(), pinUid);
    }

    /**
     * Purges everything cached for a pin: box rows first, then comments, receivers and
     * attachments. Each step commits separately, so an exception part-way through leaves the
     * earlier deletions in place.
     */
    public void deletePinDataByUidFromDb(String pinUid) {
        deletePinMessageByUidFromDb(pinUid);
        deletePinCommentByUidFromDb(pinUid);
        deletePinReceiverByUidFromDb(pinUid);
        deletePinAttachmentByUidFromDb(pinUid);
    }

    /**
     * Comment rows are matched on pin_uid, not uid, because in t_pin_comment the uid column holds
     * the comment's own id.
     */
    public void deletePinCommentByUidFromDb(String pinUid) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "deletePinCommentByUidFromDb db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        String sqlString = "DELETE FROM t_pin_comment where pin_uid = ?";
        db.beginTransaction();
        SQLiteStatement stat = db.compileStatement(sqlString);
        stat.bindString(1, pinUid);
        stat.executeUpdateDelete();
        stat.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void deletePinReceiverByUidFromDb(String pinUid) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "deletePinReceiverByUidFromDb db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        String sqlString = "DELETE FROM t_pin_receiver where pin_uid = ?";
        db.beginTransaction();
        SQLiteStatement stat = db.compileStatement(sqlString);
        stat.bindString(1, pinUid);
        stat.executeUpdateDelete();
        stat.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void deletePinAttachmentByUidFromDb(String pinUid) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "deletePinAttachmentByUidFromDb db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        String sqlString = "DELETE FROM t_pin_attachment where pin_uid = ?";
        db.beginTransaction();
        SQLiteStatement stat = db.compileStatement(sqlString);
        stat.bindString(1, pinUid);
        stat.executeUpdateDelete();
        stat.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * POST /pins		新建通告
     * @param pin
     * @param callback
     */
    public void createPin(PinMessageInfo pin, final SimpleResultCallback<PinMessageInfo> callback) {
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("title", pin.getTitle());
            jsonParams.put("content", pin.getContent());
            jsonParams.put("send_email", pin.isSend_email());
            jsonParams.put("send_sms", pin.getNeedSendSms());
            jsonParams.put("delayed", pin.getDelayed());
            jsonParams.put("delayed_send_time", pin.getDelayed_send_dt());
            jsonParams.put("send_sms_type", pin.getSend_sms_type());
            jsonParams.put("send_see", pin.getSend_see());

            // 通告分类和紧急情况
            jsonParams.put("pin_type", pin.getPin_type());
            jsonParams.put("urgent_status", pin.getUrgent_status());
            // 通告路径
            jsonParams.put("pin_path", pin.getPin_path());

            JSONArray receivers = new JSONArray();
            for (String id : pin.getReceiptIdList()) {
                receivers.put(id);
            }
            jsonParams.put("receiver_ids", receivers);

            // getAttachments() is dereferenced here, so a null list jumps to the catch below. In
            // that case neither attachments nor the count adjustment are applied.
            int attachCount = pin.getAttachments().size();
            if (attachCount > 0) {
                // Fills in the caller's attachment count only when it is still 0. For example, 3
                // attachments with count 0 set the count to 3, while an existing count of 5 is
                // kept. This mutates the passed-in pin object.
                if(pin.getAttachmentCount() ==0){
                    pin.setAttachmentCount(attachCount);
                }

                JSONArray attachs = new JSONArray();
                for (PinAttachmentInfo pinAttachmentInfo : pin.getAttachments()) {
                    JSONObject attachObj = new JSONObject();
                    attachObj.put("name", pinAttachmentInfo.getName());
                    attachObj.put("size", pinAttachmentInfo.getSize());
                    attachObj.put("mime_type", pinAttachmentInfo.getMimeType());
                    attachObj.put("url", pinAttachmentInfo.getAttachUrl());
                    attachs.put(attachObj);
                }
                jsonParams.put("attachments", attachs);
            }
        } catch (Exception e) {
            e.printStackTrace();
            RceLog.e("createPinException", e.getMessage());
        }
        // 将jsonParams对象以json字符串传递
        taskDispatcher.getHttpClientHelper().post(PIN_CREATE, jsonParams.toString(), new HttpClientHelper.Callback<PinMessageInfo>() {
            @Override
            public void onSuccess(PinMessageInfo pinMessageInfo) {
                if (callback != null) {
                    callback.onSuccess(pinMessageInfo);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * GET /pins		获取通告列表
     * @param type
     * @param start
     * @param end
     * @param limit
     * @param callback
     */
    public void getPinFromServer(int type, long start, long end, int limit, final SimpleResultCallback<PinMessageBoxInfo> callback) {
        getPinFromServer(type, start, end, limit, 0, true, callback);
    }

    /**
     * GET /pins		获取通告列表
     *
     * @param type
     * @param start
     * @param end
     * @param limit
     * @param offset
     * @param needSaveToNextTask
     * @param callback
     */
    public void getPinFromServer(final int type, long start, long end, final int limit, final int offset,
                                 final boolean needSaveToNextTask, final SimpleResultCallback<PinMessageBoxInfo> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("start", start + "");
        if (end != 0) {
            params.put("end", end + "");
            RceLog.e("endtime:","pinType:"+type+"-endtime:"+end);
        }
        params.put("limit", limit + "");
        params.put("offset", offset + "");

        String url = PIN_ALL;
        if (type == PinBoxType.INBOX.getValue()) {
            url = PIN_GET_INBOX;
        } else if (type == PinBoxType.OUTBOX.getValue()) {
            url = PIN_GET_OUTBOX;
        }

        taskDispatcher.getHttpClientHelper().get(url, params, new HttpClientHelper.Callback<InternalPinMessageListInfo>() {
            @Override
            public void onSuccess(InternalPinMessageListInfo pinJson) {
                List<PinMessageInfo> pinMessageInfos = pinJson.getData();
                if (pinMessageInfos != null && pinMessageInfos.size() > 0) {
                    // newestPinTime is overwritten for every box type, and then setNewestTime
                    // stores the same value in the box's own field. For example, an inbox fetch
                    // whose first item has send time 1000 sets both newestPinTime and
                    // newestInboxTime to 1000.
                    newestPinTime = pinMessageInfos.get(0).getSendTime();
                    setNewestTime(type, newestPinTime);
                    // Saving is posted to the work handler, so the callback below can run before
                    // the rows are in the database.
                    if (needSaveToNextTask) {
                        // 保存到数据库
                        savePinMessageListToDb(type, pinMessageInfos);
                    }
                }
                PinMessageBoxInfo info = new PinMessageBoxInfo();
                info.setPinMessageInfos(pinMessageInfos);
                info.setCount(pinJson.getCount());
                info.setTotalCount(pinJson.getTotalCount());
                info.setOffset(pinJson.getOffset());
                info.setFromServer(true);
                // Always sets the ALL flag, even for inbox or outbox fetches. A box flag cleared
                // by an earlier failure stays false until its own setter is called.
                setPinUpdateSuccess(true);
                if (callback != null) {
                    callback.onSuccess(info);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (type == PinBoxType.INBOX.getValue()) {
                    setInboxPinUpdateSuccess(false);
                } else if (type == PinBoxType.OUTBOX.getValue()) {
                    setOutboxPinUpdateSuccess(false);
                } else {
                    setPinUpdateSuccess(false);
                }
                // The fallback reads the whole cached table for the box, newest send time first.
                // It ignores start, end, limit and offset. It returns null only when the database
                // is not open, and that case is reported as PIN_GET_LIST_FROM_DB_ERROR.
                List<PinMessageInfo> pinMessageInfos = getPinMessagesFromDb(type);
                if (callback != null) {
                    if (pinMessageInfos != null) {
                        PinMessageBoxInfo info = new PinMessageBoxInfo();
                        info.setPinMessageInfos(pinMessageInfos);
                        info.setFromServer(false);
                        callback.onSuccess(info);
                    } else {
                        callback.onFail(RceErrorCode.PIN_GET_LIST_FROM_DB_ERROR);
                    }
                    return;
                }
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });


    }

    /**
     * Searches one box; type 1 uses the inbox endpoint, type 2 the outbox endpoint, and anything
     * else the all-box endpoint. The pageStart argument is never read. pageEnd and limit are sent
     * only when non-zero, and the offset key is added only when a non-zero offset is requested.
     * Results are not cached.
     */
    public void pinSearch(int type, String keyword, long pageStart, long pageEnd, int limit, int offset, final SimpleResultCallback<PinMessageBoxInfo> callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("pageStart", "0");//固定传0
        if (pageEnd != 0) {
            params.put("pageEnd", pageEnd + "");
        }
        if (limit != 0) {
            params.put("limit", limit + "");
        }
        if (offset != 0) {
            params.put("offset", "0");//固定传0
        }
        params.put("keyword", keyword);

        String url = null;
        if (type == PinBoxType.INBOX.getValue()) {
            url = PIN_SEARCH_INBOX;
        } else if (type == PinBoxType.OUTBOX.getValue()) {
            url = PIN_SEARCH_OUTBOX;
        } else {
            url = PIN_SEARCH_ALL;
        }

        taskDispatcher.getHttpClientHelper().get(url, params, new HttpClientHelper.Callback<InternalPinMessageListInfo>() {
            @Override
            public void onSuccess(InternalPinMessageListInfo pinJson) {
                List<PinMessageInfo> pinMessageInfos = pinJson.getData();
                // The search results are logged as pretty-printed JSON, but only when the result
                // is non-empty.
                if (pinMessageInfos != null && pinMessageInfos.size() > 0) {
                    GsonBuilder builder = new GsonBuilder();
                    builder.setPrettyPrinting();
                    Log.e("pinSearchResult===>", builder.create().toJson(pinMessageInfos));
                }
                PinMessageBoxInfo info = new PinMessageBoxInfo();
                info.setPinMessageInfos(pinMessageInfos);
                info.setCount(pinJson.getCount());
                info.setTotalCount(pinJson.getTotalCount());
                info.setOffset(pinJson.getOffset());
                info.setFromServer(true);

                if (callback != null) {
                    callback.onSuccess(info);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    // POST /apps/updateAppVisitCount 	应用访问统计
    public void updateAppvisitCount(String appId, final BooleanResultCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("app_uid", appId);
        params.put("platform", "android");
        taskDispatcher.getHttpClientHelper().post(UPDATE_APPVISIT_COUNT, params, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo httpResult) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }




    /**
     * POST /pins/confirm		一键确认通告
     *
     * @param pinIdList
     * @param callback
     */
    public void pinConfirmOneKey(List<String> pinIdList, final BooleanResultCallback callback) {
        Map<String, List<String>> params = new HashMap<>();
        params.put("ids", pinIdList);
        taskDispatcher.getHttpClientHelper().post(PIN_CONFIRM_ONE_KEY, params, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * POST /pins/:Pin_Uid/confirm		确认指定通告
     * @param pinId
     * @param callback
     */
    public void pinConfirm(String pinId, final BooleanResultCallback callback) {
        String url = String.format(PIN_CONFIRM, pinId);
        taskDispatcher.getHttpClientHelper().post(url, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * DELETE /pins/:Pin_Uid		删除指定通告
     *
     * @param pinId
     * @param callback
     */
    public void deletePin(String pinId, final BooleanResultCallback callback) {
        String url = String.format(PIN_DELETE, pinId);
        taskDispatcher.getHttpClientHelper().delete(url, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * POST /pins/remind		提醒通告
     *
     * @param pinId
     * @param type 提醒类型
     * @param callback
     */
    public void remindPin(String pinId, String type, final BooleanResultCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("pin_uid", pinId);
        params.put("type", type);
        taskDispatcher.getHttpClientHelper().post(PIN_REMIND, params, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * 撤回通告
     * @param pinId
     * @param revokeMessageUid
     * @param callback
     */
    public void revokePin(String pinId, String revokeMessageUid, final BooleanResultCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("pin_uid", pinId);
        params.put("uid", revokeMessageUid);
        RceLog.e("revokePinparams",new GsonBuilder().serializeNulls().create().toJson(params));
        taskDispatcher.getHttpClientHelper().post(PIN_REVOKE, params, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * POST /pins/:Pin_Uid/comments 	发表通告评论
     *
     * @param pinId
     * @param comment
     * @param callback
     */
    public void pinComment(String pinId, String comment, final SimpleResultCallback<PinCommentInfo> callback) {
        String url = String.format(PIN_COMMENT, pinId);

        Map<String, String> params = new HashMap<>();
        params.put("comment", comment);
        taskDispatcher.getHttpClientHelper().post(url, params, new HttpClientHelper.Callback<PinCommentInfo>() {
            @Override
            public void onSuccess(PinCommentInfo pinCommentInfo) {
                if (callback != null) {
                    callback.onSuccess(pinCommentInfo);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });

    }

    /**
     * GET /pins/undo		获取待处理的通告数量
     *
     * @param callback
     */
    public void getUnDoProcess(final SimpleResultCallback<Integer> callback) {
        taskDispatcher.getHttpClientHelper().get(UN_DO_PROCESS, new HttpClientHelper.Callback<PinCountInfo>() {
            @Override
            public void onSuccess(PinCountInfo pinCountInfo) {
                if (callback != null) {
                    callback.onSuccess(pinCountInfo.getCount());
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * GET /pins/unconfirmedcount		获取用户的未确认通告数量
     *
     * @param callback
     */
    public void getUnconfirmedPinCount(final SimpleResultCallback<Integer> callback) {
        taskDispatcher.getHttpClientHelper().get(PIN_UNCONFIRMED_COUNT, new HttpClientHelper.Callback<PinCountInfo>() {
            @Override
            public void onSuccess(PinCountInfo pinCountInfo) {
                if (callback != null) {
                    callback.onSuccess(pinCountInfo.getCount());
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * GET /pins/inbox/unreadcommentcount		收件箱@未读数统计
     * GET /pins/outbox/unreadcommentcount		发件箱@未读数统计
     * GET /pins/unreadcommentcount		@通告未读数统计
     *
     * @param type     收件箱：inbox; 发件箱：outbox; 全部：all
     * @param callback
     */
    public void getUnreadComment(int type, final SimpleResultCallback<Integer> callback) {
        String url = "";
        if (type == PinBoxType.ALL.getValue()) {
            url = PIN_UNREAD_COMMENT_COUNT;
        } else if (type == PinBoxType.INBOX.getValue()) {
            url = PIN_INBOX_UNREAD_COMMENT_COUNT;
        } else if (type == PinBoxType.OUTBOX.getValue()) {
            url = PIN_OUTBOX_UNREAD_COMMENT_COUNT;
        }
        taskDispatcher.getHttpClientHelper().get(url, null, new HttpClientHelper.Callback<PinCountInfo>() {
            @Override
            public void onSuccess(PinCountInfo pinCountInfo) {
                if (callback != null) {
                    callback.onSuccess(pinCountInfo.getCount());
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });

    }


    /**
     * 异步获取通告评论列表
     * GET /pins/:Pin_Uid/comments	获取指定通告评论列表
     * @param pinUid
     * @param callback
     */
    public void getPinCommentList(final String pinUid, final SimpleResultCallback<List<PinCommentInfo>> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                getPinCommentListFromServer(pinUid, 0, Long.MAX_VALUE, callback);
            }
        });
    }

    /**
     * 获取未读通告评论列表
     * GET /pins/inbox/unread		获取收件箱未读通告评论列表
     * GET /pins/outbox/unread		获取发件箱未读通告评论列表
     * GET /pins/unread		获取全部未读通告评论列表
     *
     * @param type
     * @param callback
     */
    public void getUnreadCommentPinListFromServer(int type, final SimpleResultCallback<PinMessageInfo[]> callback) {
        String url = PIN_ALL_UNREAD_COMMENT_LIST;
        if (type == PinBoxType.INBOX.getValue()) {
            url = PIN_INBOX_UNREAD_COMMENT_LIST;
        } else if (type == PinBoxType.OUTBOX.getValue()) {
            url = PIN_OUTBOX_UNREAD_COMMENT_LIST;
        }

        taskDispatcher.getHttpClientHelper().get(url, new HttpClientHelper.Callback<List<PinMessageInfo>>() {
            @Override
            public void onSuccess(List<PinMessageInfo> pinMessageInfos) {
                if (callback != null) {
                    callback.onSuccess(pinMessageInfos.toArray(new PinMessageInfo[0]));
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * GET /pins/inbox/unconfirm   获取未确认通告列表
     * @param callback
     */

    public void getUnconfirmedPinsFromServer(final SimpleResultCallback<PinMessageInfo[]> callback) {
        taskDispatcher.getHttpClientHelper().get(PIN_GET_UNCONFIRMED_LIST, new HttpClientHelper.Callback<List<PinMessageInfo>>() {
            @Override
            public void onSuccess(List<PinMessageInfo> list) {
                if (callback != null) {
                    callback.onSuccess(list.toArray(new PinMessageInfo[0]));
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * 查询通告转发记录
     * @param messageUid
     * @param callback
     */
    public void getForwordPin(String messageUid, final SimpleResultCallback<List<PinMessageInfo>> callback){
        String url = String.format(PIN_FORWOARD, messageUid);
        taskDispatcher.getHttpClientHelper().get(url, new HttpClientHelper.Callback<List<PinMessageInfo>>() {
            @Override
            public void onSuccess(List<PinMessageInfo> pinMessageInfos) {
                callback.onSuccess(pinMessageInfos);

            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                callback.onFail(errorCode);
            }
        });

    }

    /**
     * 获取通告关联附件列表
     * GET /pins/:Pin_Uid/attachments
     * @param pinUid
     * @param callback
     */
    public void getPinAttachListFromServer(String pinUid, final SimpleResultCallback<PinAttachmentInfo[]> callback) {
        String url = String.format(PIN_GET_ATTACH_LIST, pinUid);
        taskDispatcher.getHttpClientHelper().get(url, new HttpClientHelper.Callback<List<PinAttachmentInfo>>() {
            @Override
            public void onSuccess(List<PinAttachmentInfo> pinAttachmentInfos) {
                savePinAttachmentListToDb(pinAttachmentInfos.toArray(new PinAttachmentInfo[0]));
                if (callback != null) {
                    callback.onSuccess(pinAttachmentInfos.toArray(new PinAttachmentInfo[0]));
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * Cache-first lookup that runs on the work handler. A non-empty cached list is returned
     * directly from that thread. Only an empty cache triggers the server request, whose result is
     * delivered through the UI-thread overrides below. The callback must not be null.
     */
    public void getPinAttachList(final String pinUid, final SimpleResultCallback<List<PinAttachmentInfo>> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {

            @Override
            public void run() {
                List<PinAttachmentInfo> attachments = getPinAttachListFromDb(pinUid);
                if ((attachments == null || attachments.size() <= 0)) {// 从服务端获取
                    getPinAttachListFromServer(pinUid, new SimpleResultCallback<PinAttachmentInfo[]>() {

                        @Override
                        public void onFailOnUiThread(RceErrorCode errorCode) {
                            callback.onFail(errorCode);
                            // The caller is notified first, and then the base implementation is
                            // invoked.
                            super.onFailOnUiThread(errorCode);
                        }
                        @Override
                        public void onSuccessOnUiThread(PinAttachmentInfo[] attachmentArray) {
                            // When the server returns no attachments, the caller gets an
                            // empty list.
                            if (attachmentArray != null && attachmentArray.length > 0) {
                                List<PinAttachmentInfo> attachmentList = new ArrayList<>();
                                for (PinAttachmentInfo m : attachmentArray) {
                                    attachmentList.add(m);
                                }
                                callback.onSuccess(attachmentList);
                            } else {
                                callback.onSuccess(new ArrayList<PinAttachmentInfo>());
                            }
                        }
                    });
                } else {// 从本地获取
                    callback.onSuccess(attachments);
                }
            }
        });
    }

    /**
     * Never returns null. When the database is not open the result is an empty list. Otherwise it
     * holds the attachments of the pin, newest create_dt first, with columns looked up by name.
     */
    public List<PinAttachmentInfo> getPinAttachListFromDb(String pinUid) {
        List<PinAttachmentInfo> pinAttachmentInfos = new ArrayList<>();

        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getPinAttachListFromDb db is not init");
            return pinAttachmentInfos;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        Cursor cursor = db.rawQuery("select uid,pin_uid,name,saved_name,mime_type,size,url,create_dt from t_pin_attachment where pin_uid = ? order by create_dt desc", new String[]{pinUid});
        while (cursor.moveToNext()) {
            PinAttachmentInfo pinAttachmentInfoTemp = new PinAttachmentInfo();
            pinAttachmentInfoTemp.setUid(cursor.getString(cursor.getColumnIndex("uid")));
            pinAttachmentInfoTemp.setPinUid(cursor.getString(cursor.getColumnIndex("pin_uid")));
            pinAttachmentInfoTemp.setName(cursor.getString(cursor.getColumnIndex("name")));
            pinAttachmentInfoTemp.setSavedName(cursor.getString(cursor.getColumnIndex("saved_name")));
            pinAttachmentInfoTemp.setMimeType(cursor.getString(cursor.getColumnIndex("mime_type")));
            pinAttachmentInfoTemp.setSize(cursor.getLong(cursor.getColumnIndex("size")));
            pinAttachmentInfoTemp.setAttachUrl(cursor.getString(cursor.getColumnIndex("url")));
            pinAttachmentInfoTemp.setCreateTime(cursor.getLong(cursor.getColumnIndex("create_dt")));
            pinAttachmentInfos.add(pinAttachmentInfoTemp);
        }
        cursor.close();
        return pinAttachmentInfos;
    }

    /**
     * Same query and mapping as getPinAttachListFromDb, but matched on the attachment's own uid
     * instead of the pin uid.
     */
    public List<PinAttachmentInfo> getPinAttachListFromDbByAttachId(String attachUid) {
        List<PinAttachmentInfo> pinAttachmentInfos = new ArrayList<>();

        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getPinAttachListFromDb db is not init");
            return pinAttachmentInfos;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        Cursor cursor = db.rawQuery("select uid,pin_uid,name,saved_name,mime_type,size,url,create_dt from t_pin_attachment where uid = ? order by create_dt desc", new String[]{attachUid});
        while (cursor.moveToNext()) {
            PinAttachmentInfo pinAttachmentInfoTemp = new PinAttachmentInfo();
            pinAttachmentInfoTemp.setUid(cursor.getString(cursor.getColumnIndex("uid")));
            pinAttachmentInfoTemp.setPinUid(cursor.getString(cursor.getColumnIndex("pin_uid")));
            pinAttachmentInfoTemp.setName(cursor.getString(cursor.getColumnIndex("name")));
            pinAttachmentInfoTemp.setSavedName(cursor.getString(cursor.getColumnIndex("saved_name")));
            pinAttachmentInfoTemp.setMimeType(cursor.getString(cursor.getColumnIndex("mime_type")));
            pinAttachmentInfoTemp.setSize(cursor.getLong(cursor.getColumnIndex("size")));
            pinAttachmentInfoTemp.setAttachUrl(cursor.getString(cursor.getColumnIndex("url")));
            pinAttachmentInfoTemp.setCreateTime(cursor.getLong(cursor.getColumnIndex("create_dt")));
            pinAttachmentInfos.add(pinAttachmentInfoTemp);
        }
        cursor.close();
        return pinAttachmentInfos;
    }

    /**
     * On success, each comment is saved to the cache and then given its publisher's StaffInfo from
     * the local user database, one lookup per comment on the callback thread. On failure, the
     * cached comments are used instead. An empty cache counts as no cache, so the original error
     * code is reported.
     */
    public void getPinCommentListFromServer(String pinUid, long startTime, long endTime, final SimpleResultCallback<List<PinCommentInfo>> callback) {
        String url = String.format(PIN_GET_COMMENT, pinUid);
        Map<String, String> params = new HashMap<>();
        params.put("start", startTime + "");
        params.put("end", endTime + "");

        taskDispatcher.getHttpClientHelper().get(url, params, new HttpClientHelper.Callback<List<PinCommentInfo>>() {
            @Override
            public void onSuccess(List<PinCommentInfo> pinCommentInfos) {
                savePinCommentListToDb(pinCommentInfos.toArray(new PinCommentInfo[0]));
                List<PinCommentInfo> resultPinCommentInfos = new ArrayList<PinCommentInfo>();
                for (PinCommentInfo pinCommentInfo : pinCommentInfos) {
                    StaffInfo staffInfo = UserTask.getInstance().getStaffInfoFromDB(pinCommentInfo.getPublisherUid());
                    pinCommentInfo.setStaffInfo(staffInfo);
                    resultPinCommentInfos.add(pinCommentInfo);
                }
                if(callback != null) {
                    callback.onSuccess(resultPinCommentInfos);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                // getPinCommentsfromDatabase returns null both when the database is not open and
                // when the pin has no cached comments. Either case ends in onFail.
                List<PinCommentInfo> pinCommentInfoList = getPinCommentsfromDatabase(pinUid);
                if (callback != null) {
                    if (pinCommentInfoList != null ) {
                        callback.onSuccess(pinCommentInfoList);
                    } else {
                        if (callback != null) {
                            callback.onFail(errorCode);
                        }
                    }
                }
            }
        });

    }

    /**
     * 收件人列表
     * GET /pins/:Pin_Uid/receivers		获取通告收件人列表
     * @param pinUid
     * @param callback
     */
    public void getPinReceiverListFromServer(String pinUid, final SimpleResultCallback<PinReceiverInfo[]> callback) {
        String url = String.format(PIN_GET_RECEIVER_LIST, pinUid);
        taskDispatcher.getHttpClientHelper().get(url, new HttpClientHelper.Callback<List<PinReceiverInfo>>() {
            @Override
            public void onSuccess(List<PinReceiverInfo> pinReceiverInfos) {
                savePinReceiverListToDb(pinReceiverInfos.toArray(new PinReceiverInfo[0]));
                if (callback != null) {
                    callback.onSuccess(pinReceiverInfos.toArray(new PinReceiverInfo[0]));
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * Cancels a delayed pin with a DELETE to its cancel path. No cache table is updated.
     */
    public void cancelDelayedPin(String pinId, final BooleanResultCallback callback) {
        String url = String.format(PIN_CANCEL_DELAY, pinId);
        taskDispatcher.getHttpClientHelper().delete(url, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * Null or empty input is ignored. Each comment is inserted in its own transaction, so a
     * failure part-way keeps the earlier rows.
     */
    public void savePinCommentListToDb(PinCommentInfo[] pinCommentInfos) {
        if (pinCommentInfos != null && pinCommentInfos.length > 0) {
            for (PinCommentInfo pinCommentInfo : pinCommentInfos) {
                savePinCommentToDB(pinCommentInfo);
            }
        }
    }

    /**
     * INSERT OR REPLACE makes saving the same comment again overwrite the row instead of failing.
     * A null content is stored as "". The other string fields are bound as they are.
     */
    private void savePinCommentToDB(PinCommentInfo pinCommentInfo) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "savePinCommentToDB db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();

        db.beginTransaction();
        SQLiteStatement stat = db.compileStatement("INSERT OR REPLACE INTO t_pin_comment(uid, pin_uid, user_id, parent_comment_id, content, create_dt,comment_type) VALUES (?, ?, ?, ?, ?, ?,?)");
        stat.bindString(1, pinCommentInfo.getUid());
        stat.bindString(2, pinCommentInfo.getPinUid());
        stat.bindString(3, pinCommentInfo.getPublisherUid());
        stat.bindString(4, pinCommentInfo.getParentUid());
        stat.bindString(5, pinCommentInfo.getContent() == null ? "" : pinCommentInfo.getContent());
        stat.bindLong(6, pinCommentInfo.getCommentTime());
        stat.bindLong(7,pinCommentInfo.getComment_type());
        stat.executeInsert();
        stat.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void savePinAttachmentListToDb(PinAttachmentInfo[] pinAttachmentInfos) {
        if (pinAttachmentInfos != null && pinAttachmentInfos.length > 0) {
            for (PinAttachmentInfo pinAttachmentInfo : pinAttachmentInfos) {
                savePinAttachmentToDB(pinAttachmentInfo);
            }
        }
    }

    /**
     * A null uid or pin uid is stored as "". The rest of the fields are bound directly. INSERT OR
     * REPLACE overwrites a matching row.
     */
    private void savePinAttachmentToDB(PinAttachmentInfo pinAttachmentInfo) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "savePinAttachmentToDB db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();

        db.beginTransaction();
        SQLiteStatement stat = db.compileStatement("INSERT OR REPLACE INTO t_pin_attachment(uid, pin_uid, name, mime_type, size, url, create_dt) VALUES (?, ?, ?, ?, ?, ?, ?)");
        stat.bindString(1, pinAttachmentInfo.getUid()==null?"":pinAttachmentInfo.getUid());
        stat.bindString(2, pinAttachmentInfo.getPinUid()==null?"":pinAttachmentInfo.getPinUid());
        stat.bindString(3, pinAttachmentInfo.getName());
        stat.bindString(4, pinAttachmentInfo.getMimeType());
        stat.bindLong(5, pinAttachmentInfo.getSize());
        stat.bindString(6, pinAttachmentInfo.getAttachUrl());
        stat.bindLong(7, pinAttachmentInfo.getCreateTime());
        stat.executeInsert();
        stat.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * The caller's callback only receives onFileNameChanged. Success, progress, error and cancel
     * are consumed by the inner callback here. When the file name changes, the new name is stored
     * as saved_name of attachment row id.
     */
    public void downloadPinAttachFile(final String id, String url, String fileName, String savePath, String savedFileName, final IRongCallback.IDownloadMediaFileCallback callback) {
        // The timestamp is put into the saved file name. For example, "report.pdf" downloaded at
        // 2020/01/02-03:04:05 becomes "report20200102-030405.pdf".
        String nowString = DateUtils.dateToString(new Date(), "yyyyMMdd-HHmmss");
        String modifyFileName = "";
        try {
            // 在扩展名前插入当前时间
            if (fileName.contains(".")) {
                // Scans backwards for the last dot, so only the final extension is split off. For
                // example, "a.b.txt" becomes "a.b" + stamp + ".txt", and ".hidden" becomes stamp +
                // ".hidden".
                for (int i = fileName.length() - 1; i >= 0; i--) {
                    String str = fileName.charAt(i) + "";
                    if (str.equals(".")) {
                        modifyFileName = fileName.substring(i);
                        modifyFileName = fileName.substring(0, i) + nowString + modifyFileName;
                        break;
                    }

                }
            } else {
                // With no dot, the stamp is put in front: "README" becomes stamp + "README".
                modifyFileName = nowString + fileName;
            }

        } catch (Exception e) {
            e.printStackTrace();
            // A null fileName makes contains() throw. This branch then produces the stamp followed
            // by the text "null".
            modifyFileName = nowString + fileName;
        } finally {
            // The download is started in finally, so it runs whether or not the renaming above
            // threw.
            IMTask.IMKitApi.downloadMediaFile(id, url, modifyFileName, savePath, new IRongCallback.IDownloadMediaFileCallback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onProgress(int i) {

                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {

                }

                @Override
                public void onFileNameChanged(String changedFileName) {
                    // 文件名变更后更新数据库
                    updatePinAttachmentToDB(id, changedFileName);
                    if (callback != null) {
                        callback.onFileNameChanged(changedFileName);
                    }
                }

                @Override
                public void onCanceled() {

                }
            });
        }
    }

    /**
     * A single update of the saved_name column, without an explicit transaction. Nothing happens
     * if the database is not open, or if either argument is null or empty. An unknown id changes
     * no rows.
     */
    private void updatePinAttachmentToDB(String id, String changedFileName) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "updatePinAttachmentToDB db is not init");
            return;
        }
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(changedFileName)) {
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("saved_name", changedFileName);
        db.update("t_pin_attachment", contentValues, "uid = ?", new String[]{id});
    }

    /**
     * Null or empty arrays are ignored. Otherwise all receivers are written in one batch.
     */
    public void savePinReceiverListToDb(PinReceiverInfo[] pinReceiverInfos) {
        if (pinReceiverInfos != null && pinReceiverInfos.length > 0) {
            savePinReceiversToDB(pinReceiverInfos);
        }
    }

    /**
     * One compiled statement is reused for every row, with clearBindings before each bind. All
     * rows share one transaction, so the batch is committed together.
     */
    private void savePinReceiversToDB(PinReceiverInfo[] pinReceiverInfos) {
        if (pinReceiverInfos == null || pinReceiverInfos.length == 0) {
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        SQLiteStatement stat = db.compileStatement("INSERT OR REPLACE INTO t_pin_receiver(user_id, pin_uid, confirmed, confirm_dt) VALUES (?, ?, ?, ?)");
        db.beginTransaction();
        for (PinReceiverInfo pinReceiverInfo : pinReceiverInfos) {
            stat.clearBindings();
            stat.bindString(1, pinReceiverInfo.getReceiverUid());
            stat.bindString(2, pinReceiverInfo.getPinUid());
            stat.bindLong(3, pinReceiverInfo.getConfirmed() ? 1 : 0);
            stat.bindLong(4, pinReceiverInfo.getConfirmTime());
            stat.executeInsert();
        }
        stat.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Single-row version of savePinReceiversToDB, with the same columns, in its own transaction.
     */
    private void savePinReceiverToDB(PinReceiverInfo pinReceiverInfo) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "savePinReceiverToDB db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();

        db.beginTransaction();
        SQLiteStatement stat = db.compileStatement("INSERT OR REPLACE INTO t_pin_receiver(user_id, pin_uid, confirmed, confirm_dt) VALUES (?, ?, ?, ?)");
        stat.bindString(1, pinReceiverInfo.getReceiverUid());
        stat.bindString(2, pinReceiverInfo.getPinUid());
        stat.bindLong(3, pinReceiverInfo.getConfirmed() ? 1 : 0);
        stat.bindLong(4, pinReceiverInfo.getConfirmTime());
        stat.executeInsert();
        stat.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * 从数据库获取通告全部评论 by pinUid
     * @param pinId
     * @return
     */
    private List<PinCommentInfo> getPinCommentsfromDatabase(String pinId) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "savePinReceiverToDB db is not init");
            return null;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * \n" +
                "FROM t_pin_comment\n" +
                "WHERE pin_uid = ?\n" +
                "ORDER BY create_dt desc", new String[]{pinId});

        List<PinCommentInfo> list = null;
        if (cursor.moveToFirst()) {
            list = new ArrayList<>();
            do {
                String commentId = cursor.getString(cursor.getColumnIndex("uid"));
                String publisherUid = cursor.getString(cursor.getColumnIndex("user_id"));
                PinCommentInfo pinCommentInfo = new PinCommentInfo();
                pinCommentInfo.setUid(commentId);
                pinCommentInfo.setPinUid(cursor.getString(cursor.getColumnIndex("pin_uid")));
                pinCommentInfo.setPublisherUid(publisherUid);
                pinCommentInfo.setParentUid(cursor.getString(cursor.getColumnIndex("parent_comment_id")));
                pinCommentInfo.setContent(cursor.getString(cursor.getColumnIndex("content")));
                pinCommentInfo.setCommentTime(cursor.getLong(cursor.getColumnIndex("create_dt")));
                pinCommentInfo.setComment_type(cursor.getInt(cursor.getColumnIndex("comment_type")));

                list.add(pinCommentInfo);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return list;
    }

    /**
     * Maps the box type to its table (0 all, 1 inbox, else outbox) and saves on the work handler.
     * The method returns before the row is written.
     */
    public void savePinMessageToDb(final int type, final PinMessageInfo pinMessageInfo) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                String dbName;
                if (type == PinBoxType.ALL.getValue()) {
                    dbName = "t_pin_message";
                } else if (type == PinBoxType.INBOX.getValue()) {
                    dbName = "t_pin_inbox";
                } else {
                    dbName = "t_pin_outbox";
                }
                savePinMessageToDb(dbName, pinMessageInfo);
            }
        });
    }

    /**
     * Asynchronous like the single-pin version. Each pin in the list is inserted in its own
     * transaction, and a null or empty list writes nothing.
     */
    public void savePinMessageListToDb(final int type, final List<PinMessageInfo> pinMessageInfoList) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                String dbName;
                if (type == PinBoxType.ALL.getValue()) {
                    dbName = "t_pin_message";
                } else if (type == PinBoxType.INBOX.getValue()) {
                    dbName = "t_pin_inbox";
                } else {
                    dbName = "t_pin_outbox";
                }
                if (pinMessageInfoList != null && pinMessageInfoList.size() > 0) {
                    for (PinMessageInfo pinMessageInfo : pinMessageInfoList) {
                        savePinMessageToDb(dbName, pinMessageInfo);
                        RceLog.e("入库:type:", type+"--dbName:"+dbName);
                    }
                }
            }
        });
    }

    /**
     * Reads the cached pins of one box from its table (same type-to-table mapping as the save
     * methods), newest sent first. Returns null when the database is not open.
     */
    private List<PinMessageInfo> getPinMessagesFromDb(int type) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getPinMessagesFromDb db is not init");
            return null;
        }
        String dbName;
        if (type == PinBoxType.ALL.getValue()) {
            dbName = "t_pin_message";
        } else if (type == PinBoxType.INBOX.getValue()) {
            dbName = "t_pin_inbox";
        } else {
            dbName = "t_pin_outbox";
        }
        List<PinMessageInfo> list = new ArrayList<>();
        // The SELECT is positional: indexes 0 to 19 below must follow this column list. Adding a
        // column means changing the query, the reads, and the binds in savePinMessageToDb
        // together.
        Cursor cursor = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery(
                "SELECT uid, creator_uid, title, type, content, create_dt, send_dt, confirm_dt, delayed, confirmed, "
                        + "delayed_send_dt, send_sms, un_read_comment_count, comment_count, attachment_count, "
                        + "un_confirm_count, send_see, pin_type, urgent_status, pin_path FROM " + dbName
                        + " ORDER BY send_dt DESC", null);
        while (cursor.moveToNext()) {
            PinMessageInfo info = new PinMessageInfo();
            info.setId(cursor.getString(0));
            info.setCreatorId(cursor.getString(1));
            info.setTitle(cursor.getString(2));
            info.setType(cursor.getInt(3));
            info.setContent(cursor.getString(4));
            info.setCreateTime(cursor.getLong(5));
            info.setSendTime(cursor.getLong(6));
            info.setConfirmTime(cursor.getLong(7));
            // Booleans are stored as 1 or 0. Any value other than 1 reads back as false.
            info.setDelayed(cursor.getInt(8) == 1);
            info.setConfirmed(cursor.getInt(9) == 1);
            info.setDelayed_send_dt(cursor.getLong(10));
            info.setNeedSendSms(cursor.getInt(11) == 1);
            info.setUnreadCommentCount(cursor.getInt(12));
            info.setCommentCount(cursor.getInt(13));
            info.setAttachmentCount(cursor.getInt(14));
            info.setUnconfirmCount(cursor.getInt(15));
            info.setSend_see(cursor.getInt(16));
            info.setPin_type(cursor.getInt(17));
            info.setUrgent_status(cursor.getInt(18));
            info.setPin_path(cursor.getString(19));
            list.add(info);
        }
        cursor.close();
        return list;
    }

    /**
     * A synchronous insert on the caller's thread. dbName is concatenated into the SQL, so it must
     * be one of the three box table names. The 20 bind positions follow the same column order that
     * getPinMessagesFromDb reads.
     */
    public void savePinMessageToDb(String dbName, PinMessageInfo pinMessageInfo) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "savePinMessageToDb db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        SQLiteStatement statement = null;
        String sqlString = "INSERT OR REPLACE INTO " + dbName + "(uid, creator_uid, title, type, content, create_dt, send_dt, confirm_dt, delayed, confirmed, delayed_send_dt, send_sms, un_read_comment_count, comment_count, attachment_count, un_confirm_count,send_see,pin_type,urgent_status," +
                "pin_path) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,?,?)";
        db.beginTransaction();
        statement = db.compileStatement(sqlString);

        statement.bindString(1, pinMessageInfo.getUid());
        statement.bindString(2, pinMessageInfo.getCreatorId());
        // A null title, content or pin_path is stored as "". The uid and creator id are bound
        // without such a default.
        statement.bindString(3, pinMessageInfo.getTitle()==null? "":pinMessageInfo.getTitle());
        statement.bindLong(4, pinMessageInfo.getType());
        statement.bindString(5, pinMessageInfo.getContent()==null?"":pinMessageInfo.getContent());
        statement.bindLong(6, pinMessageInfo.getCreateTime());
        statement.bindLong(7, pinMessageInfo.getSendTime());
        statement.bindLong(8, pinMessageInfo.getConfirmTime());
        statement.bindLong(9, pinMessageInfo.getDelayed()?1:0);
        statement.bindLong(10, pinMessageInfo.getConfirmed()?1:0);
        statement.bindLong(11, pinMessageInfo.getDelayed_send_dt());
        statement.bindLong(12, pinMessageInfo.getNeedSendSms()?1:0);
        statement.bindLong(13, pinMessageInfo.getUnreadCommentCount());
        statement.bindLong(14, pinMessageInfo.getCommentCount());
        statement.bindLong(15, pinMessageInfo.getAttachmentCount());
        statement.bindLong(16, pinMessageInfo.getUnconfirmCount());
        statement.bindLong(17, pinMessageInfo.getSend_see());
        statement.bindLong(18,pinMessageInfo.getPin_type());
        statement.bindLong(19,pinMessageInfo.getUrgent_status());
        statement.bindString(20,pinMessageInfo.getPin_path()==null?"":pinMessageInfo.getPin_path());


        statement.executeInsert();
        statement.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void setNewestInboxTime(final long newestInboxTime) {
        this.newestInboxTime = newestInboxTime;
    }

    public long getNewestPinTime() {
        return newestPinTime;
    }

    public void setNewestPinTime(long newestPinTime) {
        this.newestPinTime = newestPinTime;
    }

    /**
     * The time is chosen per box: the sort time for all, the send time for inbox, and the create
     * time for outbox. Any other type changes nothing.
     */
    public void setNewestTime(int type, PinMessageInfo pinMessageInfo) {
        if (type == PinBoxType.ALL.getValue()) {
            setNewestPinTime(pinMessageInfo.getSortTime());
        } else if (type == PinBoxType.INBOX.getValue()) {
            setNewestInboxTime(pinMessageInfo.getSendTime());
        } else if (type == PinBoxType.OUTBOX.getValue()) {
            setNewestOutboxTime(pinMessageInfo.getCreateTime());
        }
    }

    /**
     * Same routing as the overload above, with a value already chosen by the caller.
     * getPinFromServer uses this overload.
     */
    public void setNewestTime(int type, long time) {
        if (type == PinBoxType.ALL.getValue()) {
            setNewestPinTime(time);
        } else if (type == PinBoxType.INBOX.getValue()) {
            setNewestInboxTime(time);
        } else if (type == PinBoxType.OUTBOX.getValue()) {
            setNewestOutboxTime(time);
        }
    }

    /**
     * Any type other than 0 or 1 returns the outbox value.
     */
    public long getLastPinTime(int type) {
        if (type == PinBoxType.ALL.getValue()) {
            return lastPinTime;
        } else if (type == PinBoxType.INBOX.getValue()) {
            return lastInboxTime;
        } else {
            return lastOutboxTime;
        }
    }

    /**
     * For the all box, a pin of type 1 contributes its send time and any other pin its create
     * time. For example, sendTime 2000 and createTime 1500 give 2000 for type 1 and 1500 for type
     * 0. An unknown box type leaves all three fields unchanged.
     */
    public void setLastTime(int type, PinMessageInfo pinMessageInfo) {
        RceLog.e("setLastTime",""+pinMessageInfo.getType());
        if (type == PinBoxType.ALL.getValue()) {
            if(pinMessageInfo.getType() == 1){
                lastPinTime = pinMessageInfo.getSendTime();
            }else{
                lastPinTime = pinMessageInfo.getCreateTime();
            }
        } else if (type == PinBoxType.INBOX.getValue()) {
            lastInboxTime = pinMessageInfo.getSendTime();
        } else if (type == PinBoxType.OUTBOX.getValue()) {
            lastOutboxTime = pinMessageInfo.getCreateTime();
        }
    }

    /**
     * Reports the flag for box 0, 1 or 2. Any other value returns false.
     */
    public boolean isUpdateSuccess(int type) {
        if (type == PinBoxType.INBOX.getValue()) {
            return isInboxPinUpdateSuccess();
        } else if (type == PinBoxType.OUTBOX.getValue()) {
            return isOutboxPinUpdateSuccess();
        } else if (type == PinBoxType.ALL.getValue()) {
            return isPinUpdateSuccess();
        }
        return false;
    }

    /**
     * Requires onInit to have run. The list accepts duplicates, so an observer added twice is
     * notified twice. Removal drops one occurrence.
     */
    public void addNewPinNotificationObserver(NewPinNotificationObserver observer) {
        newPinNotificationObservers.add(observer);
    }
    public void removeNewPinNotificationObserver(NewPinNotificationObserver observer) {
        newPinNotificationObservers.remove(observer);
    }

    /**
     * Called on the UI thread, through the handler post in newPinNotification, once for each
     * received pin message.
     */
    public interface NewPinNotificationObserver extends ITaskObserver {
        void onReceiveNewPinNotification(Message message);
    }

    public boolean isPinUpdateSuccess() {
        return pinUpdateSuccess;
    }

    public void setPinUpdateSuccess(boolean pinUpdateSuccess) {
        this.pinUpdateSuccess = pinUpdateSuccess;
    }

    public void setInboxPinUpdateSuccess(boolean inboxPinUpdateSuccess) {
        this.inboxPinUpdateSuccess = inboxPinUpdateSuccess;
    }

    public void setOutboxPinUpdateSuccess(boolean outboxPinUpdateSuccess) {
        this.outboxPinUpdateSuccess = outboxPinUpdateSuccess;
    }

    public boolean isInboxPinUpdateSuccess() {
        return inboxPinUpdateSuccess;
    }

    public boolean isOutboxPinUpdateSuccess() {
        return outboxPinUpdateSuccess;
    }

    public void setNewestOutboxTime(long newestOutboxTime) {
        this.newestOutboxTime = newestOutboxTime;
    }


    /******************************************************************
     * 分发组操作相关方法
     ******************************************************************/

    /**
     * 创建分发组
     * @param disGroupInfo
     * @param disGroupInfoCallback
     */
    public void createDisGroup(DistributionGroupInfo disGroupInfo, final SimpleResultCallback<DistributionGroupInfo> disGroupInfoCallback){
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("pinGroup_name", disGroupInfo.getPinGroup_name());

            JSONArray receivers = new JSONArray();
            for (String id : disGroupInfo.getReceiver_ids()) {
                receivers.put(id);
            }
            jsonParams.put("receiver_ids", receivers);
        } catch (Exception e) {
            e.printStackTrace();
            RceLog.e("createDisGroup", e.getMessage());
        }
        // 将jsonParams对象以json字符串传递
        taskDispatcher.getHttpClientHelper().post(DISGROUP_CREATE, jsonParams.toString(), new HttpClientHelper.ResultCallback<InternalDisGroupInfo>() {
            @Override
            public void onSuccess(InternalDisGroupInfo result) {
                disGroupInfoCallback.onSuccessOnUiThread(result.getData());
            }

            @Override
            public void onFail(RceErrorCode errorCode, InternalDisGroupInfo result) {
                disGroupInfoCallback.onFailOnUiThread(errorCode);
            }
        });
    }

    /**
     * 修改分发组
     * @param disGroupInfo
     * @param disGroupInfoCallback
     */
    public void setDisgroup(DistributionGroupInfo disGroupInfo, final SimpleResultCallback<DistributionGroupInfo> disGroupInfoCallback){
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("pinGroup_uid", disGroupInfo.getPinGroup_uid());
            if(disGroupInfo.getPinGroup_name()!=null) {
                jsonParams.put("pinGroup_name", disGroupInfo.getPinGroup_name());
            }
            if(disGroupInfo.getMainly()!=-1) {
                jsonParams.put("mainly", disGroupInfo.getMainly());
            }
            if(disGroupInfo.getReceiver_ids()!=null) {
                JSONArray receivers = new JSONArray();
                for (String id : disGroupInfo.getReceiver_ids()) {
                    receivers.put(id);
                }
                jsonParams.put("receiver_ids", receivers);
            }
        } catch (Exception e) {
            // 打印错误信息
            RceLog.e("setDisgroupException", e.getMessage());
        }
        // 将jsonParams对象以json字符串传递
        taskDispatcher.getHttpClientHelper().put(DISGROUP_SET, jsonParams.toString(), new HttpClientHelper.Callback<InternalDisGroupInfo>() {
            @Override
            public void onSuccess(InternalDisGroupInfo internalDisGroupInfo) {
                disGroupInfoCallback.onSuccessOnUiThread(internalDisGroupInfo.getData());
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                disGroupInfoCallback.onFailOnUiThread(errorCode);
            }
        });
    }

    /**
     * Returns the server's base response object as is. The group uid is formatted into the path,
     * and the callback must not be null.
     */
    public void deleteDisGroup(String pinGroup_uid, final SimpleResultCallback<GsonBaseInfo> callback){
        String deleteDisGroupURL = String.format(DISGROUP_DELETE,pinGroup_uid);
        taskDispatcher.getHttpClientHelper().delete(deleteDisGroupURL, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo simpleResultInfo) {
                callback.onSuccessOnUiThread(simpleResultInfo);
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                callback.onFailOnUiThread(errorCode);
            }
        });

    }

    /**
     * When pinGroup_uid is null or empty, only the name is sent for checking. Otherwise the uid is
     * sent along with it.
     */
    public void checkDisGroupName(String pinGroup_name, String pinGroup_uid, final SimpleResultCallback<GsonBaseInfo> callback){
        Map<String, String> params = new HashMap<>();
        params.put("pinGroup_name", pinGroup_name);
        if(!TextUtils.isEmpty(pinGroup_uid)) {
            params.put("pinGroup_uid", pinGroup_uid);
        }
        taskDispatcher.getHttpClientHelper().post(DISGROUP_CHECK_NAME, params, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo simpleResultInfo) {
                callback.onSuccessOnUiThread(simpleResultInfo);
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                callback.onFailOnUiThread(errorCode);
            }
        });

    }

    /**
     * Hands the server's staff-list wrapper to the callback unchanged. The callback must not be
     * null.
     */
    public void getDisGroupStaffListById(String pinGroup_uid, final SimpleResultCallback<InternalGetDisGroupStaffList> callback){
        String url = String.format(DISGROUP_GETSTAFFLIST,pinGroup_uid);
        taskDispatcher.getHttpClientHelper().get(url, new HttpClientHelper.Callback<InternalGetDisGroupStaffList>() {
            @Override
            public void onSuccess(InternalGetDisGroupStaffList internalGetDisGroupStaffList) {
                callback.onSuccessOnUiThread(internalGetDisGroupStaffList);
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                callback.onFailOnUiThread(errorCode);
            }
        });

    }

    /**
     * The keyword is encoded with Uri.encode, but uid is appended raw. Zero or negative numbers
     * are left out. For example, keyword "a b", uid "u1", end 500 and limit 20 give
     * "/pins/pinGroups?keyword=a%20b&uid=u1&end=500&limit=20".
     */
    public void getDisGroupList(String keyword, String uid, long startTime, long endTime, int limit, int offset, final SimpleResultCallback<InternalGetDisGroupList> callback){
        // The keyword is URL-encoded into the query string, and every extra filter is
        // appended with "&" after it. A null keyword or uid throws here.
        String url = String.format(DISGROUP_GETLIST,(keyword.isEmpty()?"":Uri.encode(keyword)));
        StringBuilder sb = new StringBuilder(url);
        if(!uid.isEmpty()) {
            sb.append("&uid="+uid);
        }
        if(startTime>0) {
            sb.append("&start="+startTime);
        }
        if(endTime>0) {
            sb.append("&end="+endTime);
        }
        if(limit>0) {
            sb.append("&limit="+limit);
        }
        if(offset>0) {
            sb.append("&offset="+offset);
        }

        taskDispatcher.getHttpClientHelper().get(sb.toString(), new HttpClientHelper.Callback<InternalGetDisGroupList>() {
            @Override
            public void onSuccess(InternalGetDisGroupList internalGetDisGroupList) {
                callback.onSuccessOnUiThread(internalGetDisGroupList);
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                callback.onFailOnUiThread(errorCode);
            }
        });
    }
}
