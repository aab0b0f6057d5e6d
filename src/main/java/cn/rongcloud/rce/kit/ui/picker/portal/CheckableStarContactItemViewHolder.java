/*
 * Binds one staff row in a checkable picker and reports taps on the row or its check icon to an
 * OnCheckStaffItemListener. update() must run before any click, because it stores the StaffInfo
 * that onClick reads the user id from. The row text and avatar come from the staff data. A
 * permission check through IAM decides whether the row is shown at full or half opacity and
 * whether the row itself is clickable.
 */
package cn.rongcloud.rce.kit.ui.picker.portal;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.picker.OnCheckStaffItemListener;
import cn.rongcloud.rce.kit.ui.picker.organization.CheckStatus;
import cn.rongcloud.rce.kit.ui.picker.viewHolder.CheckableItemViewHolder;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.utils.IAM;

import io.rong.imkit.widget.AsyncImageView;

public class CheckableStarContactItemViewHolder extends CheckableItemViewHolder<StaffInfo> implements View.OnClickListener {

    protected AsyncImageView portraitImageView;
    protected TextView titleTextView;
    /**
     * Last bound staff, kept so onClick can report its user id; it is null until update() is first
     * called.
     */
    private StaffInfo staffInfo;
    private OnCheckStaffItemListener checkStaffListener;


    public CheckableStarContactItemViewHolder(View itemView) {
        super(itemView);
        portraitImageView = (AsyncImageView) itemView.findViewById(R.id.rce_portrait);
        titleTextView = (TextView) itemView.findViewById(R.id.rce_title);

        // The check icon and the whole row share one handler, so a tap on either reports the same
        // check toggle.
        checkStatusImageView.setOnClickListener(this);
        itemView.setOnClickListener(this);
    }

    public void setCheckStaffListener(OnCheckStaffItemListener checkStaffListener) {

        this.checkStaffListener = checkStaffListener;
    }

    /**
     * Calls the base update first so the check icon reflects checkStatus before the text, avatar
     * and permission styling are applied.
     */
    @Override
    public void update(StaffInfo data, CheckStatus checkStatus) {
        super.update(data, checkStatus);
        this.staffInfo = data;
        String portrait = data.getPortraitUrl();

        // An alias takes priority; the name is shown only when the alias is null or empty.
        if (TextUtils.isEmpty(data.getAlias())) {

            titleTextView.setText(data.getName());
        } else {
            titleTextView.setText(data.getAlias());
        }

        // With no portrait URL, the avatar is built from the user id and name; in both cases the
        // default portrait is the placeholder.
        if (TextUtils.isEmpty(portrait)) {
            portraitImageView.setAvatar(data.getUserId(), data.getName(),
                    R.drawable.rce_default_portrait);
        } else {
            portraitImageView.setAvatar(portrait, R.drawable.rce_default_portrait);
        }

        // Staff the current user may not reach are dimmed to half opacity, with image alpha 128 of
        // 255 and text alpha 0.5, and the row stops taking clicks. Each bind sets both branches
        // explicitly, so a recycled row never keeps another person's state.
        if (IAM.granted(data.getUserId(), data.isExecutive())) {

            portraitImageView.setImageAlpha(255);
            titleTextView.setAlpha(1f);
            itemView.setClickable(true);
        } else {

            portraitImageView.setImageAlpha(128);
            titleTextView.setAlpha(0.5f);
            itemView.setClickable(false);
        }
    }

    /**
     * Reports the user id, isToCheck() from the base holder and the adapter position; nothing is
     * sent while no listener is set.
     */
    @Override
    public void onClick(View v) {
        if (checkStaffListener != null) {

            checkStaffListener.onCheckStaff(staffInfo.getUserId(), isToCheck(), getAdapterPosition());
        }
    }
}
