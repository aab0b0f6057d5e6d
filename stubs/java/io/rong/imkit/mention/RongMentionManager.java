// Stand-in for the IM kit's @mention bookkeeping, written from this app's calls: it writes
// "@name " into the input box of the conversation on screen and, on send, reports the members
// whose mention is still in the text.
package io.rong.imkit.mention;

import android.text.Editable;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MentionedInfo;
import io.rong.imlib.model.UserInfo;

public class RongMentionManager {
    private static final RongMentionManager sInstance = new RongMentionManager();
    private IMentionedInputListener mentionedInputListener;
    private EditText input;
    private Conversation.ConversationType conversationType;
    private String targetId;
    /** Where the "@" that opened the member picker was typed, or -1. */
    private int pendingAt = -1;
    private final List<String[]> mentioned = new ArrayList<>();

    public static RongMentionManager getInstance() {
        return sInstance;
    }

    public void setMentionedInputListener(IMentionedInputListener listener) {
        mentionedInputListener = listener;
    }

    /** The input box of the conversation now on screen (called by RongExtension). */
    public void attach(EditText input, Conversation.ConversationType conversationType, String targetId) {
        if (this.input != input) {
            mentioned.clear();
        }
        this.input = input;
        this.conversationType = conversationType;
        this.targetId = targetId;
        pendingAt = -1;
    }

    public void detach(EditText input) {
        if (this.input == input) {
            this.input = null;
            mentioned.clear();
            pendingAt = -1;
        }
    }

    /** "@" was typed at position in a group or discussion: let the app pick the member. */
    public void onAtTyped(int position) {
        if (conversationType != Conversation.ConversationType.GROUP
                && conversationType != Conversation.ConversationType.DISCUSSION) {
            return;
        }
        pendingAt = position;
        if (mentionedInputListener == null || !mentionedInputListener.onMentionedInput(conversationType, targetId)) {
            pendingAt = -1;
        }
    }

    public void mentionMember(UserInfo userInfo) {
        if (input == null || userInfo == null || userInfo.getUserId() == null) {
            return;
        }
        String name = userInfo.getName() == null ? userInfo.getUserId() : userInfo.getName();
        Editable text = input.getText();
        String mention = "@" + name + " ";
        if (pendingAt >= 0 && pendingAt < text.length() && text.charAt(pendingAt) == '@') {
            text.replace(pendingAt, pendingAt + 1, mention);
            input.setSelection(Math.min(text.length(), pendingAt + mention.length()));
        } else {
            int at = Math.max(0, input.getSelectionStart());
            text.insert(at, mention);
        }
        pendingAt = -1;
        mentioned.add(new String[]{userInfo.getUserId(), mention.trim()});
    }

    /** Mentions a member by id, when the input box shown belongs to that conversation. */
    public void mentionMember(Conversation.ConversationType conversationType, String targetId, String userId) {
        if (input == null || conversationType != this.conversationType || targetId == null || !targetId.equals(this.targetId)) {
            return;
        }
        UserInfo info = RongUserInfoManager.getInstance().getUserInfo(userId);
        mentionMember(info != null ? info : new UserInfo(userId, userId, null));
    }

    /** The members still mentioned in the text about to be sent, or null; forgets them. */
    public MentionedInfo onSendButtonClick() {
        String text = input == null ? "" : input.getText().toString();
        List<String> ids = new ArrayList<>();
        for (String[] m : mentioned) {
            if (text.contains(m[1]) && !ids.contains(m[0])) {
                ids.add(m[0]);
            }
        }
        mentioned.clear();
        pendingAt = -1;
        if (ids.isEmpty()) {
            return null;
        }
        return new MentionedInfo(MentionedInfo.MentionedType.PART, ids, null);
    }
}
