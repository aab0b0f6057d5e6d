/*
 * Keeps conversation pin flags in step across the server, the local conversation table and the IM
 * conversation list. syncSettings fetches the full settings list. For each entry that has an id,
 * it records the flag through saveTop and pins or unpins the matching IM conversation. It runs
 * when login sync is prepared and whenever a Conversation_Setting_Updated status command arrives.
 * setConversationTop sends one change to the server and writes it locally through the same
 * saveTop.
 */
package cn.rongcloud.rce.lib;

import android.content.Context;

import cn.rongcloud.rce.lib.db.DbHelper;
import cn.rongcloud.rce.lib.db.adapter.SQLiteDatabase;
import cn.rongcloud.rce.lib.db.adapter.SQLiteStatement;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.message.UpdateStatusMessage;
import cn.rongcloud.rce.lib.model.ConversationInfo;
import cn.rongcloud.rce.lib.model.UserType;
import cn.rongcloud.rce.lib.model.internal.InternalConversationInfo;
import cn.rongcloud.rce.lib.net.HttpClientHelper;

import io.rong.imlib.model.Conversation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 会话设置（置顶）：保存在服务器，多端一致；本地记于 t_conversation，登录后同步并应用到 IM 会话列表。
 */
public class ConversationTask extends ITask {
    private static final String CONVERSATION_SETTINGS = "/conversations/settings";
    /**
     * Takes the numeric conversation type and then the target id, so type 3 with target g1 gives
     * /conversations/3/g1/top.
     */
    private static final String CONVERSATION_TOP = "/conversations/%d/%s/top";

    private static class SingleTonHolder {
        private static ConversationTask sIns = new ConversationTask();
    }

    public static ConversationTask getInstance() {
        return SingleTonHolder.sIns;
    }

    private ConversationTask() {
    }

    @Override
    protected void onInit(Context context, TaskDispatcher dispatcher) {
        super.onInit(context, dispatcher);
        // Any status command of this type triggers a full re-fetch of the settings list rather
        // than applying a single change.
        onUpdateStatus(UpdateStatusMessage.CommandType.Conversation_Setting_Updated, new Runnable() {
            @Override
            public void run() {
                syncSettings();
            }
        });
    }

    @Override
    public void onPrepareSyncData(UserType userType, SyncDataResultCallback callback) {
        // Starts the fetch and returns at once; the outcome is only logged inside syncSettings and
        // is not passed to this callback.
        syncSettings();
    }

    private void syncSettings() {
        taskDispatcher.getHttpClientHelper().get(CONVERSATION_SETTINGS, new HttpClientHelper.Callback<InternalConversationInfo>() {
            @Override
            public void onSuccess(InternalConversationInfo result) {
                // A missing body or data list ends the sync with no local or IM change, so flags
                // stored earlier stay as they were.
                if (result == null || result.getData() == null) {
                    return;
                }
                List<ConversationInfo> settings = result.getData();
                for (ConversationInfo info : settings) {
                    // Entries without an id are skipped, because both the local row and the IM
                    // call are keyed by it.
                    if (info.getId() == null) {
                        continue;
                    }
                    saveTop(info.getType(), info.getId(), info.isTop());
                    // When the IM kit handle is null, only the local table is updated and the IM
                    // conversation is left untouched for this entry.
                    if (IMTask.IMKitApi != null) {
                        IMTask.IMKitApi.setConversationToTop(Conversation.ConversationType.setValue(info.getType()),
                                info.getId(), info.isTop(), null);
                    }
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                RceLog.e(TAG, "sync conversation settings failed: " + errorCode);
            }
        });
    }

    /**
     * 在服务器上置顶或取消置顶；成功后记入本地（IM 会话的置顶由调用方设置）。
     */
    public void setConversationTop(final Conversation.ConversationType type, final String targetId, final boolean top,
                                   final BooleanResultCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("top", top);
        // The local row is written by the Runnable handed to booleanResult together with the
        // caller's callback; this method does not change the IM conversation list.
        taskDispatcher.getHttpClientHelper().put(String.format(CONVERSATION_TOP, type.getValue(), targetId), params,
                booleanResult(new Runnable() {
                    @Override
                    public void run() {
                        saveTop(type.getValue(), targetId, top);
                    }
                }, callback));
    }

    /**
     * Writes the flag in two statements. INSERT OR IGNORE adds the (cid, type) pair, then UPDATE
     * sets top on every row matching both, so the flag lands whether or not a row existed before.
     * Example: type 1, id u9, top true inserts (u9, 1) unless the insert is ignored, then stores
     * top = 1.
     */
    private void saveTop(int type, String targetId, boolean top) {
        // With no database helper the flag is silently not stored.
        if (taskDispatcher.getDbHelper() == null) {
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        SQLiteStatement insert = db.compileStatement("INSERT OR IGNORE INTO " + DbHelper.TABLE_NAME_CONVERSATION
                + " (cid, type) VALUES (?, ?)");
        insert.bindString(1, targetId);
        insert.bindLong(2, type);
        insert.executeInsert();
        insert.close();
        SQLiteStatement update = db.compileStatement("UPDATE " + DbHelper.TABLE_NAME_CONVERSATION
                + " SET top = ? WHERE cid = ? AND type = ?");
        // The boolean is stored as 1 for pinned and 0 otherwise.
        update.bindLong(1, top ? 1 : 0);
        update.bindString(2, targetId);
        update.bindLong(3, type);
        update.executeUpdateDelete();
        update.close();
    }
}
