/*
 * Binds the "my friends" entry. It shows a badge with the unread friend-request count taken from
 * FriendTask, and a click calls its listener with no arguments.
 */
package cn.rongcloud.rce.kit.ui.contactx.portal.viewHolder;

import android.view.View;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.contactx.portal.OnMyFriendItemClickListener;
import cn.rongcloud.rce.lib.FriendTask;

public class MyFriendItemViewHolder extends ContactBaseItemViewHolder<Object> {

    private OnMyFriendItemClickListener onMyFriendItemClickListener;
    private TextView remindText;

    public MyFriendItemViewHolder(View itemView) {
        super(itemView);
        remindText = (TextView) itemView.findViewById(R.id.tv_friend_request_remind);
    }

    public void setOnMyFriendItemClickListener(OnMyFriendItemClickListener listener) {
        this.onMyFriendItemClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (onMyFriendItemClickListener != null) {
            onMyFriendItemClickListener.onMyFriendItemClick();
        }
    }

    @Override
    public void update(Object data) {
        int count = FriendTask.getInstance().getFriendRequestUnreadCount();
        // A count of zero or below hides the badge rather than showing a number.
        if (count > 0) {
            remindText.setVisibility(View.VISIBLE);
            remindText.setText(String.valueOf(count));
        } else {
            remindText.setVisibility(View.GONE);
        }
    }
}
