// Stand-in for the IM kit's hook called when "@" is typed in a group's input box.
package io.rong.imkit.mention;

import io.rong.imlib.model.Conversation;

public interface IMentionedInputListener {

    /** True when the app picks the member itself (and then calls RongMentionManager.mentionMember). */
    boolean onMentionedInput(Conversation.ConversationType conversationType, String targetId);
}
