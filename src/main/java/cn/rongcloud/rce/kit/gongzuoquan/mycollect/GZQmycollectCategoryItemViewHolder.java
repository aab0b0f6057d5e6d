/*
 * Binds a title row whose icon is chosen by exact title match, and reports clicks with that title.
 * The three-argument update stores the name, sets the text and swaps the portrait only for two
 * known titles; onClick forwards the stored name to the listener when one is set.
 */
package cn.rongcloud.rce.kit.gongzuoquan.mycollect;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.contactx.portal.viewHolder.ContactBaseItemViewHolder;

import io.rong.imkit.widget.AsyncImageView;

/**
 * 工作圈-我的关注ItemHolder
 */
public class GZQmycollectCategoryItemViewHolder<T> extends ContactBaseItemViewHolder<T>{
    private AsyncImageView rce_portrait;
    private TextView rce_title;
    private ImageView img_right_arrow;

    /**
     * Last title bound; onClick sends it, so a click before any update passes null.
     */
    private String name;

    private OnMycollectCategoryItemClicklistener listener;
    public void setOnMycollectCategoryItemClicklistener(OnMycollectCategoryItemClicklistener listener) {
        this.listener = listener;
    }

    public GZQmycollectCategoryItemViewHolder(View itemView) {
        super(itemView);

        rce_portrait = (AsyncImageView) itemView.findViewById(R.id.rce_portrait);
        rce_title = (TextView) itemView.findViewById(R.id.rce_title);
        img_right_arrow=(ImageView)itemView.findViewById(R.id.img_right_arrow);
    }

    /**
     * expanded and isOnline are accepted but not read here.
     */
    public void update(String name,boolean expanded,boolean isOnline) {
        this.name = name;
        rce_title.setText(name);
        // Only these two exact strings change the portrait; any other title leaves the image the
        // view already had, which for a recycled row is the previous row's icon.
        if (name.equals("科协组织云"))
        {
            rce_portrait.setImageResource(R.drawable.rce_ic_logozk);
        }else if (name.equals("通讯组"))
        {
            rce_portrait.setImageResource(R.drawable.rce_ic_menu_group_item);
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onMycollectCategoryItemClick(name);
        }
    }

    /**
     * The generic bind path does nothing for this holder; the adapter calls the three-argument
     * update instead.
     */
    @Override
    public void update(T t) {

    }
}
