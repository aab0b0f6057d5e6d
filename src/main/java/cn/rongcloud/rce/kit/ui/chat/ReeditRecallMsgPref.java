/*
 * Stores the text of recalled messages in app-private SharedPreferences, keyed by message uid, so
 * it can be read back later. init must run first; until it does, saveMsg does nothing and getMsg
 * returns null.
 */
package cn.rongcloud.rce.kit.ui.chat;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存被撤回文本消息的原文（以消息 uid 为键），供撤回提示中的“重新编辑”取回
 */
public class ReeditRecallMsgPref {
    private static final String PREF_NAME = "rce_reedit_recall_msg";
    private static final String KEY_MESSAGE_ID_SUFFIX = "_messageId";
    /**
     * Set by the first init call only; later calls keep the same instance.
     */
    private static SharedPreferences preferences;

    public static void init(Context appContext) {
        if (preferences == null) {
            preferences = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        }
    }

    public static void saveMsg(String uid, String msg, int messageId) {
        if (preferences == null || uid == null) {
            return;
        }
        // Each uid gets two entries, for example uid "abc" stores the text under "abc" and the
        // message id under "abc_messageId". apply writes them to disk in the background.
        preferences.edit()
                .putString(uid, msg)
                .putInt(uid + KEY_MESSAGE_ID_SUFFIX, messageId)
                .apply();
    }

    public static String getMsg(String uid) {
        if (preferences == null || uid == null) {
            return null;
        }
        // Returns null when nothing was saved for this uid.
        return preferences.getString(uid, null);
    }
}
