/*
 * Header row of a user's moments list: a cover image, the user's name and portrait, and a block
 * for creating a moment. That block is shown only when the listed user is the signed-in user. The
 * user id and click listener are fixed at construction, and bindView refreshes only the cover and
 * the asynchronously fetched user info. Taps on the cover, the portrait and the create icon go to
 * the adapter's listener; each one is dropped when that listener is null.
 */
package io.rongcloud.moment.kit.adapter.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.UserInfo;
import io.rongcloud.moment.R;
import io.rongcloud.moment.kit.RongMomentKit;
import io.rongcloud.moment.kit.adapter.MomentHeaderModel;
import io.rongcloud.moment.kit.adapter.PrivateMomentAdapter;
import io.rongcloud.moment.kit.utils.SystemUtils;
import io.rongcloud.moment.kit.utils.TimeUtils;
import io.rongcloud.moment.kit.views.AsyncImageView;

public class PrivateHeaderViewHolder extends RecyclerView.ViewHolder {
    private AsyncImageView mCoverImage;
    private TextView mName;
    private AsyncImageView mPortrait;
    private String userId;

    public PrivateHeaderViewHolder(View itemView, final String id, final PrivateMomentAdapter.OnItemClickListener onItemClickListener) {
        super(itemView);
        this.userId = id;
        mCoverImage = (AsyncImageView) itemView.findViewById(R.id.img_background);
        mName = (TextView) itemView.findViewById(R.id.header_name);
        mPortrait = (AsyncImageView) itemView.findViewById(R.id.header_portrait);
        View moment_create_ll = itemView.findViewById(R.id.create_moment_container);
        ImageView moment_create_iv = (ImageView) itemView.findViewById(R.id.moment_create_iv);
        // Compares the signed-in user's id with the id of the listed user; only for one's own list
        // is the create block shown.
        if (!RongIMClient.getInstance().getCurrentUserId().equals(id)) {
            moment_create_ll.setVisibility(View.GONE);
        } else {
            moment_create_ll.setVisibility(View.VISIBLE);
            TextView moment_time_tv = (TextView) itemView.findViewById(R.id.moment_time_now);
            LinearLayout moment_time_recent_ll = (LinearLayout) itemView.findViewById(R.id.moment_time_recent_ll);
            TextView moment_time_recent_day = (TextView) itemView.findViewById(R.id.moment_time_recent_day);
            TextView moment_time_recent_month = (TextView) itemView.findViewById(R.id.moment_time_recent_month);
            String lang = SystemUtils.getAppLanguage(itemView.getContext());
            // When the app language is "zh", a single "today" label is shown. Any other language
            // gets a separate day and month built from the current time.
            if ("zh".equals(lang)) {
                moment_time_tv.setVisibility(View.VISIBLE);
                moment_time_recent_ll.setVisibility(View.GONE);
                moment_time_tv.setText(R.string.rc_moment_today);
            } else {
                moment_time_tv.setVisibility(View.GONE);
                moment_time_recent_ll.setVisibility(View.VISIBLE);
                //设置moment_time_recent_day中日期显示
                moment_time_recent_day.setText(String.format(itemView.getContext().getResources().getString(R.string.rc_moment_day), TimeUtils.formatDate(itemView.getContext(), System.currentTimeMillis(), R.string.rc_moment_time_format_day)));
                moment_time_recent_month.setText(Month.valueOf(TimeUtils.getDateMonth(System.currentTimeMillis())));
            }
        }

        mCoverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onCoverClicked(v);
                }
            }
        });
        mPortrait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    // Passes the user id captured at construction, not anything read at bind time.
                    onItemClickListener.onPortraitClicked(v,id);
                }
            }
        });
        // Set even when the create block is hidden; a view that is GONE receives no taps, so it
        // fires only on the user's own list.
        moment_create_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onCreateFeedClicked();
                }
            }
        });
    }

    public void bindView(MomentHeaderModel headerInfo) {
        // The header model is passed together with a default background drawable for the cover.
        mCoverImage.displayCoverImage(headerInfo, R.drawable.rcm_header_background);
        // No tag check is done here because the user id never changes for this holder. When the
        // lookup returns null, the name and portrait keep their previous values.
        RongMomentKit.getInstance().getUserInfo(userId, new RongMomentKit.UserInfoProvider.UserInfoCallback() {
            @Override
            public void getUserInfoCallback(UserInfo u) {
                if(u!=null) {
                    mName.setText(u.getName());
                    if (u.getPortraitUri() != null) {
                        mPortrait.displayImage(u.getPortraitUri().toString());
                    }
                }
            }
        });
    }
}
