/*
 * Binds the organization entry. It loads a fixed portrait path on the host_work_image server and
 * titles the row with a fixed name plus the count that CompanyCategoryItemViewHolder stored under
 * "infoCount". A click reports a fixed id to its listener.
 */
package cn.rongcloud.rce.kit.ui.contactx.portal.viewHolder;

import android.view.View;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.ui.contactx.portal.ContactDepartItemInfo;
import cn.rongcloud.rce.kit.ui.contactx.portal.OnMyOriganItemClickListener;
import cn.rongcloud.rce.kit.ui.utils.SPUtils;

public class MyOriganItemViewHolder extends ContactBaseItemViewHolder<ContactDepartItemInfo> {
    private OnMyOriganItemClickListener onMyOriganItemClickListener;
    private ContactDepartItemInfo info;

    public MyOriganItemViewHolder(View itemView) {
        super(itemView);

    }

    @Override
    public void update(ContactDepartItemInfo data) {
        info = data;

        portraitImageView.setAvatar(itemView.getContext().getString(R.string.host_work_image) + "/v3/BCBGOVBB82615H5G/base64.png",
                R.drawable.rce_ic_tab_me);
        // Member count cached by CompanyCategoryItemViewHolder
        String memberCount = (String) SPUtils.get(RceApp.getContext(), "infoCount", "");
        // With nothing stored yet, the default "" gives "(人)", and a stored "25" gives "(25人)".
        titleTextView.setText("示例单位" + "(" + memberCount + "人)");

    }

    public void setOriganItemClickListener(OnMyOriganItemClickListener listener) {
        onMyOriganItemClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (onMyOriganItemClickListener != null) {
            // The id passed is a constant and does not come from the bound info.
            onMyOriganItemClickListener.onMyOriganItemClick("Ghe8QFCYO0qWhrbqpBFkwqr");
        }
    }
}
