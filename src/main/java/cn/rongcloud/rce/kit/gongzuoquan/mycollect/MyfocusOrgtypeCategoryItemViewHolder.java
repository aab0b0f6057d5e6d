/*
 * An expandable category row for the "my focus" organization types. update binds the row, picks an
 * icon by category id ("0", "1", "2" have their own drawables, while other ids keep a remote
 * image) and stores the item for later clicks. A click reports the item's id and the opposite of
 * its current expand state to OnMyFocusOrgtypeCategoryClickListener. MyFocusSinglePickFragment
 * then maps that id to one of its adapter's expand methods.
 */
package cn.rongcloud.rce.kit.gongzuoquan.mycollect;

import android.view.View;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.ui.contactx.portal.ContactDepartItemInfo;
import cn.rongcloud.rce.kit.ui.contactx.portal.viewHolder.ContactExpandableItemViewHolder;
import cn.rongcloud.rce.kit.ui.utils.SPUtils;
import cn.rongcloud.rce.lib.log.RceLog;

public class MyfocusOrgtypeCategoryItemViewHolder extends ContactExpandableItemViewHolder<ContactDepartItemInfo> {
    private OnMyFocusOrgtypeCategoryClickListener listener;


    private ContactDepartItemInfo info;

    public MyfocusOrgtypeCategoryItemViewHolder(View view, boolean expand) {
        super(view, expand);

    }

    @Override
    public void update(ContactDepartItemInfo info, boolean isExpand) {
        // This logs the expand flag at error level on every bind.
        RceLog.e("MyfocusOrgtypeCategoryItemViewHolder-update", "" + isExpand);
        super.update(info, isExpand);

        // onClick reads this, so a click before the first update would fail on a null info.
        this.info = info;
        // The fallback image URL is built from the host string resource, and the ids below replace
        // it with a local drawable and an empty URL.
        portraitImageView.setAvatar(itemView.getContext().getString(R.string.host_work_image) + "/v3/COMPANY_ID/base64.png", R.drawable.rce_ic_tab_me);
        String infoCount = ((String) SPUtils.get(RceApp.getContext(), "infoCount", ""));

        if (this.info.getId().equals("0")) {
            portraitImageView.setAvatar("", R.drawable.gzq_myfocus_bumen_category);
        } else if (this.info.getId().equals("1")) {
            portraitImageView.setAvatar("", R.drawable.gzq_myfocus_gongzuozu_category);
        } else if (this.info.getId().equals("2")) {
            portraitImageView.setAvatar("", R.drawable.gzq_myfocus_zuzhi_category);
        }
        titleTextView.setText(info.getDisplayName());
    }

    public void setOriganItemClickListener(OnMyFocusOrgtypeCategoryClickListener listener) {
        this.listener = listener;
    }


    @Override
    public void onClick(View v) {
        if (listener != null) {
            String id = info.getId();
            // Passing !isExpanded makes each click ask for a toggle: a row bound with isExpand
            // true requests false, which collapses it.
            listener.onStarContactCategoryItemClick(id, !isExpanded);
        }
    }
}
