// Stand-in for the IM kit's memory of the input bar state per conversation, written from this
// app's calls.
package io.rong.imkit.utilities;

import android.content.Context;

import io.rong.imlib.model.Conversation;

public class ExtensionHistoryUtil {
    private static final String PREFS = "RongExtensionHistory";

    public enum ExtensionBarState {
        NORMAL, VOICE
    }

    public static void setExtensionBarState(Context context, String key, Conversation.ConversationType type,
                                            ExtensionBarState state) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, state.name()).apply();
    }

    public static ExtensionBarState getExtensionBarState(Context context, String key, Conversation.ConversationType type) {
        String state = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, ExtensionBarState.NORMAL.name());
        return ExtensionBarState.valueOf(state);
    }
}
