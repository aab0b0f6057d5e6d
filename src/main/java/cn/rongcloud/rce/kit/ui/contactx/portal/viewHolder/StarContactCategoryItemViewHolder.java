/*
 * Binds the starred-contacts category row and also the my-friends row. For the friends label only
 * the arrow icon is swapped; any other label goes to the base update for expansion and arrow
 * visibility. A click asks the listener to toggle using the inverse of isExpanded.
 */
package cn.rongcloud.rce.kit.ui.contactx.portal.viewHolder;

import android.view.View;
import android.widget.ImageView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.ui.contactx.portal.OnStarContactCategoryItemClickListener;
import cn.rongcloud.rce.lib.log.RceLog;

public class StarContactCategoryItemViewHolder extends ContactExpandableItemViewHolder<String> {
    /**
     * A separate reference to the arrow view that the base class also looks up, used here only to
     * set the friends icon.
     */
    private ImageView indicator;
    private OnStarContactCategoryItemClickListener listener;

    public StarContactCategoryItemViewHolder(View itemView, boolean showArrow) {
        super(itemView, showArrow);
        indicator = (ImageView) itemView.findViewById(R.id.img_right_arrow);
    }

    public void setOnStarContactCategoryItemClickListener(OnStarContactCategoryItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void update(String data, boolean isExpand, boolean showIndicator) {
        // Matches only the exact localized my-friends string. In that branch isExpanded, the
        // rotation and the visibility keep their previous values.
        if (data.equals(RceApp.getContext().getString(R.string.rce_contact_my_friends))) {
            indicator.setImageResource(R.drawable.rce_ic_right_arrow);
        } else { // 只用于更改我的好友箭头图标，其余调用父类update
            super.update(data, isExpand, showIndicator);
        }
    }

    @Override
    public void onClick(View v) {
        RceLog.e("onClick", "");
        if (listener != null) {
            RceLog.e("onClick-onStarContactCategoryItemClick", "");
            listener.onStarContactCategoryItemClick(!isExpanded);
        }
    }
}
