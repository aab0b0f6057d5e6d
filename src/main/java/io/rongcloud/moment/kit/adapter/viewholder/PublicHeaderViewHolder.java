/*
 * Binds the header of the public list: the cover, the current user's name and portrait fetched
 * through RongMomentKit's user lookup, and the unread-message bubble. showUnReadMsg stores the
 * latest creator id and count in fields, so that bindView can replay them after the row is
 * rebound. Taps on the cover, the portrait and the bubble go to the listener set through
 * setOnItemClickListener. When that listener is null the taps do nothing, except that a tap on the
 * bubble still hides it.
 */
package io.rongcloud.moment.kit.adapter.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.UserInfo;
import io.rongcloud.moment.R;
import io.rongcloud.moment.kit.RongMomentKit;
import io.rongcloud.moment.kit.adapter.MomentHeaderModel;
import io.rongcloud.moment.kit.adapter.PublicMomentAdapter;
import io.rongcloud.moment.kit.views.AsyncImageView;

/**
 * Header of the public moment list: the cover, the current user's name and portrait, and the
 * bubble of unread comments and praises (the portrait of the latest sender and the count). A tap
 * on the bubble opens the message history.
 */
public class PublicHeaderViewHolder extends RecyclerView.ViewHolder {
    private final AsyncImageView mCoverImage;
    private final TextView mName;
    private final AsyncImageView mPortrait;
    private final View mUnreadLayout;
    private final AsyncImageView mUnreadPortrait;
    private final TextView mUnreadCount;
    /**
     * Null until setOnItemClickListener is called, so every click handler checks it first.
     */
    private PublicMomentAdapter.OnItemClickListener mOnItemClickListener;
    /**
     * This field and unreadCount hold the last values given to showUnReadMsg; bindView shows them
     * again.
     */
    private String unreadCreatorId;
    private int unreadCount;

    public PublicHeaderViewHolder(View itemView) {
        super(itemView);
        mCoverImage = itemView.findViewById(R.id.img_background);
        mName = itemView.findViewById(R.id.header_name);
        mPortrait = itemView.findViewById(R.id.header_portrait);
        mUnreadLayout = itemView.findViewById(R.id.ll_unread_msg);
        mUnreadPortrait = itemView.findViewById(R.id.img_unread_portrait);
        mUnreadCount = itemView.findViewById(R.id.tv_unread_count);

        mCoverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onCoverClicked(v);
                }
            }
        });
        mPortrait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onHeaderPortraitClick();
                }
            }
        });
        mUnreadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    // The count is reported before the bubble is cleared, because
                    // showUnReadMsg(null, 0) resets unreadCount; reversing the two steps would
                    // always report 0.
                    mOnItemClickListener.onMessageUnReadClicked(unreadCount);
                }
                showUnReadMsg(null, 0);
            }
        });
    }

    public void setOnItemClickListener(PublicMomentAdapter.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void bindView(MomentHeaderModel headerModel) {
        mCoverImage.displayCoverImage(headerModel, R.drawable.rcm_header_background);
        // The name and portrait arrive through a callback. If the user info is null, or has no
        // portrait URI, the views keep whatever they showed before.
        RongMomentKit.getInstance().getUserInfo(RongIMClient.getInstance().getCurrentUserId(),
                new RongMomentKit.UserInfoProvider.UserInfoCallback() {
                    @Override
                    public void getUserInfoCallback(UserInfo userInfo) {
                        if (userInfo != null) {
                            mName.setText(userInfo.getName());
                            if (userInfo.getPortraitUri() != null) {
                                mPortrait.displayImage(userInfo.getPortraitUri().toString());
                            }
                        }
                    }
                });
        // Replays the stored unread state, so a bubble shown before the header was rebound does
        // not disappear.
        showUnReadMsg(unreadCreatorId, unreadCount);
    }

    /**
     * Shows the bubble with the portrait of creatorId and the count, or hides it for a count of 0.
     */
    public void showUnReadMsg(String creatorId, int count) {
        // The values are stored before the count check, so a count of 0 or less also clears the
        // stored state that a later bindView replays.
        unreadCreatorId = creatorId;
        unreadCount = count;
        if (count <= 0) {
            mUnreadLayout.setVisibility(View.GONE);
            return;
        }
        mUnreadLayout.setVisibility(View.VISIBLE);
        mUnreadCount.setText(itemView.getContext().getString(R.string.rc_moment_unread_message_count, count));
        // The default portrait is set first, so a reused view does not show an earlier sender
        // while the lookup is pending. It also stays if the sender has no portrait URI.
        mUnreadPortrait.setImageResource(R.drawable.rcm_default_portrait);
        RongMomentKit.getInstance().getUserInfo(creatorId, new RongMomentKit.UserInfoProvider.UserInfoCallback() {
            @Override
            public void getUserInfoCallback(UserInfo userInfo) {
                if (userInfo != null && userInfo.getPortraitUri() != null) {
                    mUnreadPortrait.displayImage(userInfo.getPortraitUri().toString());
                }
            }
        });
    }
}
