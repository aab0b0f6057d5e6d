/*
 * Search-result version of the staff picker row that adds a right-hand icon. update() stores the
 * bound user id as that icon's tag. Tapping the icon opens UserDetailActivity in select mode for
 * that user. Every other click falls through to the parent's toggle handling.
 */
package cn.rongcloud.rce.kit.ui.picker.organization.viewHolder;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.contact.UserDetailActivity;
import cn.rongcloud.rce.kit.ui.picker.organization.CheckStatus;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.lib.model.StaffInfo;

public class SearchCheckStaffItemViewHolder extends CheckableStaffItemViewHolder {

    private ImageView rightIcon;

    public SearchCheckStaffItemViewHolder(View itemView) {
        super(itemView);
        rightIcon = (ImageView) itemView.findViewById(R.id.rce_right_icon);
        rightIcon.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // The tag is only meaningful for the right icon, where update() stores the user id.
        String tag = (String) v.getTag();
        if (v.getId() == R.id.rce_right_icon) {
            Intent intent = new Intent(v.getContext(), UserDetailActivity.class);
            // The IS_SELECT flag and the user id from the tag are passed so that the detail screen
            // opens for this user in selection mode.
            intent.putExtra(Const.IS_SELECT, true);
            intent.putExtra(Const.USER_ID, tag);
            v.getContext().startActivity(intent);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void update(StaffInfo info, CheckStatus checkStatus) {
        super.update(info, checkStatus);

        // The icon is tagged with the current user id on each bind, so a recycled row always opens
        // the detail screen for the user it is showing now.
        rightIcon.setTag(info.getUserId());

    }
}
