/*
 * Row for one category title in an expandable contact list. It shows the title, a fixed arrow and
 * a portrait chosen by the title, and reports a click as the opposite of the current expanded
 * state.
 */
package cn.rongcloud.rce.kit.gongzuoquan;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.contactx.portal.viewHolder.ContactExpandableItemViewHolder;
import cn.rongcloud.rce.lib.log.RceLog;

import io.rong.imkit.widget.AsyncImageView;

/**
 * 通讯录分类Item
 *
 */

public class GZQcontactCategoryItemViewHolder extends ContactExpandableItemViewHolder<String> {

    private OnMyorgCategoryItemClickListener listener;

    private TextView rce_title;
    private AsyncImageView rce_portrait;
    private ImageView img_right_arrow;
    private Drawable defaultPortrait;

    public void setOnMyOrgCategoryItemClickListener(OnMyorgCategoryItemClickListener listener) {
        this.listener = listener;
    }

    public GZQcontactCategoryItemViewHolder(View itemView, boolean isExpandable) {
        super(itemView, isExpandable);

        rce_portrait = (AsyncImageView) itemView.findViewById(R.id.rce_portrait);
        // Saved so a row can be set back to the layout's own portrait.
        defaultPortrait = rce_portrait.getDrawable();
        rce_title = (TextView) itemView.findViewById(R.id.rce_title);
        img_right_arrow = (ImageView) itemView.findViewById(R.id.img_right_arrow);

    }

    @Override
    public void update(String info, boolean expanded, boolean selected) {
        super.update(info, expanded, selected);
        rce_title.setText(info);
        img_right_arrow.setImageResource(R.drawable.gzq_xiala);
        // Exact title matches pick the portrait, and the last two titles share one image. Any
        // other title leaves the portrait as it was.
        if(info.equals("科协组织云")){
            rce_portrait.setImageDrawable(defaultPortrait);
        }else if(info.equals("我的关注1")){
            rce_portrait.setImageResource(R.drawable.gzq_myfocus);
        }else if(info.equals("我的通讯录")){
            rce_portrait.setImageResource(R.drawable.gzq_myfocus);
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            RceLog.e("onClick-onMyorgCategoryItemClick",""+isExpanded);

            // Sends !isExpanded, the state the row should move to, together with the shown title;
            // nothing is sent without a listener.
            listener.onMyorgCategoryCommonItemClick(!isExpanded,rce_title.getText().toString());
        }
    }

}
