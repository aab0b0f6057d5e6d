// Stand-in for the IM kit's multi-select action (the bar shown instead of the input when messages
// are being picked). ConversationFragment.getCheckedMessages() gives the picked messages.
package io.rong.imkit.actions;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;

public interface IClickActions {

    Drawable obtainDrawable(Context context);

    /** curFragment is the ConversationFragment whose messages are picked. */
    void onClick(Fragment curFragment);
}
