/*
 * Singleton that holds at most one conference in currentCall. Three paths change it: local calls
 * (start, accept, hang up), HTTP callbacks, and ConferenceCallNotifyMessage signals routed in from
 * IMTask. A start first installs a local placeholder with an empty id and swaps in the server's
 * call on reply; an identity check against that placeholder shows whether the user moved on
 * meanwhile. A call-log row is written once a call has a server id (start reply or accept), and
 * endCurrentCall fills in the duration from callStartTime. None of the state is synchronized, so
 * callers and callbacks share it as is.
 */
package cn.rongcloud.rce.lib.conference;

import android.database.Cursor;
import android.text.TextUtils;

import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.TaskDispatcher;
import cn.rongcloud.rce.lib.TaskManager;
import cn.rongcloud.rce.lib.conference.model.CallLogInfo;
import cn.rongcloud.rce.lib.conference.model.ConferenceCallInfo;
import cn.rongcloud.rce.lib.conference.model.ParticipantStatus;
import cn.rongcloud.rce.lib.db.DbHelper;
import cn.rongcloud.rce.lib.db.adapter.SQLiteDatabase;
import cn.rongcloud.rce.lib.db.adapter.SQLiteStatement;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.message.ConferenceCallNotifyMessage;
import cn.rongcloud.rce.lib.model.internal.GsonBaseInfo;
import cn.rongcloud.rce.lib.net.HttpClientHelper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 会议电话：发起、接听、挂断经应用服务器，邀请与状态变化经 IM 信令 ConferenceCallNotifyMessage 到达。
 * 同一时间只有一个会议；通话记录写入 t_call_log / t_call_log_detail。音视频媒体本身不在此处。
 */
public class ConferenceCallClient {
    private static final String TAG = "ConferenceCallClient";
    private static final String CALLS = "/conference/calls";
    private static final String CALL_ACCEPT = "/conference/calls/%s/accept";
    private static final String CALL_HANGUP = "/conference/calls/%s/hangup";
    private static final int MEDIA_AUDIO = 1;

    private static ConferenceCallClient instance;

    /**
     * Null when idle, the empty-id placeholder while a start is pending, and otherwise the
     * server's call info.
     */
    private ConferenceCallInfo currentCall;
    /**
     * Zero means not connected. Set on start and accept, cleared on invite and on end; a duration
     * is recorded only when it is above zero.
     */
    private long callStartTime;
    private IConferenceCallReceivedListener receivedListener;
    private IConferenceCallStateListener stateListener;
    /**
     * Ensures the message type and router are registered only once per process.
     */
    private boolean registered;

    private ConferenceCallClient() {
    }

    public static synchronized ConferenceCallClient getInstance() {
        if (instance == null) {
            instance = new ConferenceCallClient();
        }
        // Runs on every getInstance, so registration happens at the first access after IM is
        // ready. Signals that arrive before then are not routed here.
        instance.registerIfReady();
        return instance;
    }

    /**
     * IM 初始化后注册信令消息与接收路由（只一次）。
     */
    private void registerIfReady() {
        // A null IMKitApi means IM is not ready; registration is retried on the next getInstance.
        if (registered || IMTask.IMKitApi == null) {
            return;
        }
        registered = true;
        RongIM.registerMessageType(ConferenceCallNotifyMessage.class);
        IMTask.getInstance().addReceiveMessageRouter(new IMTask.ReceiveMessageRouter() {
            @Override
            public boolean onReceived(Message message, int left) {
                if (message.getContent() instanceof ConferenceCallNotifyMessage) {
                    handleNotify((ConferenceCallNotifyMessage) message.getContent());
                    return true;
                }
                return false;
            }
        });
    }

    private void handleNotify(ConferenceCallNotifyMessage message) {
        ConferenceCallInfo call = message.getCallInfo();
        // Signals without a call or a call id are ignored. This also guarantees a non-empty id for
        // the isCurrent checks below.
        if (call == null || TextUtils.isEmpty(call.getId())) {
            return;
        }
        String action = message.getAction();
        if (ConferenceCallNotifyMessage.ACTION_INVITE.equals(action)) {
            // Any existing call, including a pending placeholder, makes the client busy. The new
            // invite is dropped locally, and nothing is sent to the server.
            if (currentCall != null) {
                RceLog.w(TAG, "busy, ignore invite " + call.getId());
                return;
            }
            currentCall = call;
            // An invited call is not connected until it is accepted, so no duration counts from
            // here.
            callStartTime = 0;
            if (receivedListener != null) {
                receivedListener.onConferenceCallReceived(ConferenceCallReceivedType.RECEIVED, call);
            }
        } else if (isCurrent(call)) {
            if (ConferenceCallNotifyMessage.ACTION_END.equals(action)) {
                endCurrentCall();
            } else {
                currentCall = call;
                if (stateListener != null) {
                    stateListener.onConferenceCallUpdated(call);
                }
            }
        }
    }

    private boolean isCurrent(ConferenceCallInfo call) {
        return currentCall != null && TextUtils.equals(currentCall.getId(), call.getId());
    }

    public void setConferenceCallReceivedListener(IConferenceCallReceivedListener listener) {
        this.receivedListener = listener;
    }

    public IConferenceCallReceivedListener getConferenceCallReceivedListener() {
        return receivedListener;
    }

    /**
     * @param listener 为 null 时清除
     */
    public void setConferenceCallStateListener(IConferenceCallStateListener listener) {
        this.stateListener = listener;
    }

    public boolean isConferenceCallActive() {
        return currentCall != null;
    }

    /**
     * @return 当前会议，没有时为 null
     */
    public ConferenceCallInfo getCurrentConferenceCall() {
        return currentCall;
    }

    /**
     * 以音频方式发起会议（我为发起人）。
     */
    public void startConferenceCall(List<String> memberIds) {
        startConferenceCall(memberIds, MEDIA_AUDIO);
    }

    /**
     * 发起会议：立即有一个本地的会议（成员呼叫中），服务器应答后替换为服务器的会议信息。
     *
     * @param mediaType 1 音频，2 视频
     */
    public void startConferenceCall(List<String> memberIds, int mediaType) {
        final List<String> members = memberIds == null ? new ArrayList<String>() : memberIds;
        String me = CacheTask.getInstance().getUserId();
        // The placeholder is built as JSON and parsed with Gson, so it relies on
        // ConferenceCallInfo's Gson mapping for these keys; the empty id marks it as local.
        JsonObject local = new JsonObject();
        local.addProperty("id", "");
        local.addProperty("initiator", me);
        local.addProperty("media_type", mediaType);
        local.addProperty("start_time", System.currentTimeMillis());
        JsonArray participants = new JsonArray();
        for (String id : members) {
            JsonObject status = new JsonObject();
            status.addProperty("user_id", id);
            status.addProperty("status", ParticipantStatus.STATUS_CALLING);
            participants.add(status);
        }
        local.add("participants", participants);
        currentCall = new Gson().fromJson(local, ConferenceCallInfo.class);
        // Kept for the reference comparisons in the callbacks; the check is identity, not equals.
        final ConferenceCallInfo localCall = currentCall;
        // Duration for a started call counts from dialing, not from when the server confirms.
        callStartTime = System.currentTimeMillis();

        TaskDispatcher dispatcher = TaskManager.getInstance().getTaskDispatcher();
        Map<String, Object> params = new HashMap<>();
        params.put("member_ids", members);
        params.put("media_type", mediaType);
        dispatcher.getHttpClientHelper().post(CALLS, params, new HttpClientHelper.Callback<ConferenceCallInfo>() {
            @Override
            public void onSuccess(ConferenceCallInfo call) {
                if (call == null) {
                    return;
                }
                // The placeholder is gone, for example because the user hung up while the request
                // was pending. The placeholder had no id, so no hangup was sent then; this ends
                // the server call with id X that now exists, instead of leaving it open.
                if (currentCall != localCall) {
                    hangUpOnServer(call);
                    return;
                }
                // The placeholder is replaced, and the log is saved with callStartTime from the
                // start of this method.
                currentCall = call;
                saveCallLog(call);
                if (stateListener != null) {
                    stateListener.onConferenceCallUpdated(call);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                RceLog.e(TAG, "start conference failed: " + errorCode);
                // A stale failure changes nothing once the user has moved on.
                if (currentCall != localCall) {
                    return;
                }
                // No log is written because the call never got a server id.
                currentCall = null;
                if (stateListener != null) {
                    stateListener.onConferenceCallEnded();
                }
            }
        });
    }

    /**
     * 接听当前（被邀请的）会议。
     */
    public void acceptConferenceCall() {
        final ConferenceCallInfo call = currentCall;
        // Only a call with a server id can be accepted; a pending placeholder is skipped.
        if (call == null || TextUtils.isEmpty(call.getId())) {
            return;
        }
        callStartTime = System.currentTimeMillis();
        // The log is written before the server confirms, with start_time set to the accept time.
        saveCallLog(call);
        TaskManager.getInstance().getTaskDispatcher().getHttpClientHelper().post(String.format(CALL_ACCEPT, call.getId()),
                new HttpClientHelper.Callback<ConferenceCallInfo>() {
                    @Override
                    public void onSuccess(ConferenceCallInfo result) {
                        // The reply is applied only if the same call is still current; after a
                        // hangup it is dropped.
                        if (result != null && isCurrent(result)) {
                            currentCall = result;
                            if (stateListener != null) {
                                stateListener.onConferenceCallUpdated(result);
                            }
                        }
                    }

                    @Override
                    public void onFail(RceErrorCode errorCode) {
                        // Local state stays accepted on failure; it is only logged.
                        RceLog.e(TAG, "accept conference failed: " + errorCode);
                    }
                });
    }

    /**
     * 挂断（或拒接）当前会议。
     */
    public void hangUpConferenceCall() {
        ConferenceCallInfo call = currentCall;
        if (call == null) {
            return;
        }
        // The server hangup is fire-and-forget, and local state ends immediately without waiting
        // for it.
        hangUpOnServer(call);
        endCurrentCall();
    }

    private void hangUpOnServer(ConferenceCallInfo call) {
        // A placeholder with an empty id has nothing to hang up on the server.
        if (!TextUtils.isEmpty(call.getId())) {
            TaskManager.getInstance().getTaskDispatcher().getHttpClientHelper().post(String.format(CALL_HANGUP, call.getId()),
                    new HttpClientHelper.Callback<GsonBaseInfo>() {
                        @Override
                        public void onSuccess(GsonBaseInfo result) {
                        }

                        @Override
                        public void onFail(RceErrorCode errorCode) {
                            RceLog.e(TAG, "hang up failed: " + errorCode);
                        }
                    });
        }
    }

    private void endCurrentCall() {
        ConferenceCallInfo call = currentCall;
        // Cleared before the listener fires, so isConferenceCallActive is already false inside
        // onConferenceCallEnded.
        currentCall = null;
        // Example: callStartTime 10000 and now 70000 give a duration of 60000 ms. An invite that
        // was never accepted has 0 here and also has no log row.
        if (call != null && callStartTime > 0 && !TextUtils.isEmpty(call.getId())) {
            updateCallDuration(call.getId(), System.currentTimeMillis() - callStartTime);
        }
        callStartTime = 0;
        if (stateListener != null) {
            stateListener.onConferenceCallEnded();
        }
    }

    /**
     * 通话记录，新的在前。
     */
    public void getCallLogs(final SimpleResultCallback<List<CallLogInfo>> callback) {
        final TaskDispatcher dispatcher = TaskManager.getInstance().getTaskDispatcher();
        // The query runs on the dispatcher's work thread, and the callback is invoked on that
        // thread too, not on the main thread.
        dispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<CallLogInfo> logs = new ArrayList<>();
                DbHelper dbHelper = dispatcher.getDbHelper();
                if (dbHelper != null) {
                    // The inner join lists only calls that have a detail row, newest start_time
                    // first.
                    Cursor cursor = dbHelper.getReadableDatabase().rawQuery(
                            "SELECT l.uid, l.initiator, l.participant_ids, d.start_time, d.duration FROM "
                                    + DbHelper.TABLE_NAME_CALL_LOG + " l INNER JOIN " + DbHelper.TABLE_NAME_CALL_LOG_DETAIL
                                    + " d ON d.uid = l.uid ORDER BY d.start_time DESC", null);
                    while (cursor.moveToNext()) {
                        String ids = cursor.getString(2);
                        // The comma-joined column is split back into a list, so "u1,u2" becomes
                        // [u1, u2]; a null or empty value gives an empty list.
                        List<String> participants = TextUtils.isEmpty(ids)
                                ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(ids.split(",")));
                        logs.add(new CallLogInfo(cursor.getString(0), cursor.getString(1), participants,
                                cursor.getLong(3), cursor.getLong(4)));
                    }
                    cursor.close();
                }
                if (callback != null) {
                    callback.onSuccess(logs);
                }
            }
        });
    }

    private void saveCallLog(ConferenceCallInfo call) {
        DbHelper dbHelper = TaskManager.getInstance().getTaskDispatcher().getDbHelper();
        if (dbHelper == null || TextUtils.isEmpty(call.getId())) {
            return;
        }
        // The initiator comes first, then participants in order without duplicates. For example,
        // initiator u1 with participants u1 and u2 is stored as "u1,u2".
        List<String> ids = new ArrayList<>();
        if (call.getInitiator() != null) {
            ids.add(call.getInitiator());
        }
        for (ParticipantStatus status : call.getParticipantStatusList()) {
            if (status.getUserId() != null && !ids.contains(status.getUserId())) {
                ids.add(status.getUserId());
            }
        }
        List<String> numbers = new ArrayList<>();
        // External participants are stored as numbers, without removing duplicates.
        for (ParticipantStatus status : call.getExternalParticipantStatusList()) {
            numbers.add(status.getUserId());
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // All three statements commit together. If any one throws, endTransaction runs without
        // setTransactionSuccessful and rolls back.
        db.beginTransaction();
        try {
            SQLiteStatement log = db.compileStatement("INSERT OR REPLACE INTO " + DbHelper.TABLE_NAME_CALL_LOG
                    + " (uid, initiator, participant_ids, participant_numbers) VALUES (?, ?, ?, ?)");
            log.bindString(1, call.getId());
            log.bindString(2, call.getInitiator());
            log.bindString(3, TextUtils.join(",", ids));
            log.bindString(4, TextUtils.join(",", numbers));
            log.executeInsert();
            log.close();
            // The old detail is deleted before the insert, so saving the same call again leaves
            // one detail row from this code and resets its duration.
            SQLiteStatement delete = db.compileStatement("DELETE FROM " + DbHelper.TABLE_NAME_CALL_LOG_DETAIL + " WHERE uid = ?");
            delete.bindString(1, call.getId());
            delete.executeUpdateDelete();
            delete.close();
            SQLiteStatement detail = db.compileStatement("INSERT INTO " + DbHelper.TABLE_NAME_CALL_LOG_DETAIL
                    + " (uid, call_type, call_status, start_time, duration) VALUES (?, ?, 0, ?, 0)");
            detail.bindString(1, call.getId());
            detail.bindLong(2, call.getMediaType());
            // Falls back to the current time when no start time has been recorded yet.
            detail.bindLong(3, callStartTime > 0 ? callStartTime : System.currentTimeMillis());
            detail.executeInsert();
            detail.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void updateCallDuration(String callId, long duration) {
        DbHelper dbHelper = TaskManager.getInstance().getTaskDispatcher().getDbHelper();
        if (dbHelper == null) {
            return;
        }
        // This runs on the caller's thread, outside any transaction, and it updates every detail
        // row for the uid.
        SQLiteStatement statement = dbHelper.getWritableDatabase().compileStatement(
                "UPDATE " + DbHelper.TABLE_NAME_CALL_LOG_DETAIL + " SET duration = ?, call_status = 1 WHERE uid = ?");
        statement.bindLong(1, duration);
        statement.bindString(2, callId);
        statement.executeUpdateDelete();
        statement.close();
    }
}
