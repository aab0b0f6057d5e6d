/*
 * A non-expandable category row that shows a title, a fixed icon and no right arrow. Clicks do
 * nothing, because onClick overrides the inherited handler with an empty body.
 */
package cn.rongcloud.rce.kit.gongzuoquan.mycollect;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.contactx.portal.viewHolder.StarContactCategoryItemViewHolder;

import io.rong.imkit.widget.AsyncImageView;

public class MyfocusCategoryItemNoinViewHolder extends StarContactCategoryItemViewHolder {
    private AsyncImageView rce_portrait;
    private TextView rce_title;
    private ImageView img_right_arrow;
    private OnMycollectCategoryItemClicklistener listener;
    public void setOnMycollectCategoryItemClicklistener(OnMycollectCategoryItemClicklistener listener){
        this.listener=listener;
    }
    public MyfocusCategoryItemNoinViewHolder(View view){
        // false is passed as the parent's expand flag.
        super(view, false);
        rce_portrait=(AsyncImageView)view.findViewById(R.id.rce_portrait);
        rce_title=(TextView)view.findViewById(R.id.rce_title);
        img_right_arrow=(ImageView)view.findViewById(R.id.img_right_arrow);
    }
    @Override
    public void update(String title) {
        super.update(title);
        rce_title.setText(title);
        // The default icon is set on every bind, so a recycled row that last showed the special
        // title does not keep its logo.
        rce_portrait.setImageResource(R.drawable.gzq_myfocus_noselect);
        img_right_arrow.setVisibility(View.GONE);
        // Only this exact title gets the other logo.
        if(title.equals("科协组织云")){
            rce_portrait.setImageResource(R.drawable.rce_ic_logozk);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks on this item are ignored.
    }
}
