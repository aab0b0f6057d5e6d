/*
 * One list row for a followed organization. update fills in the display name, a member count such
 * as "(12人)" and an icon picked from the item's extra3 code, and a row click passes the item's id
 * and name to the organization listener. Callers must use the two-argument update, since the
 * one-argument form throws.
 */
package cn.rongcloud.rce.kit.gongzuoquan.mycollect;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.gongzuoquan.GZQcontactDepartItemInfo;
import cn.rongcloud.rce.kit.ui.contactx.common.OnOrganizationItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.portal.viewHolder.ContactBaseItemViewHolder;

import io.rong.imkit.widget.AsyncImageView;

public class MyFocusOrgItemViewHolder  extends ContactBaseItemViewHolder<GZQcontactDepartItemInfo> {
    private View divider;
    private AsyncImageView orgIcon;
    private TextView membercount;
    /**
     * Public field so code outside the holder can reach the delete button; this class sets no
     * listener on it.
     */
    public Button delete;

    /**
     * Set by update and read by onClick, so a click before the first update would dereference a
     * null item.
     */
    private GZQcontactDepartItemInfo info;
    private OnOrganizationItemClickListener onOrganizationItemClickListener;

    public MyFocusOrgItemViewHolder(View itemView) {
        super(itemView);
        divider = itemView.findViewById(R.id.rce_divider);
        orgIcon = (AsyncImageView) itemView.findViewById(R.id.rce_portrait);
        membercount=(TextView)itemView.findViewById(R.id.depart_desc);
        delete=(Button)itemView.findViewById(R.id.myfocus_delete);
    }

    public void setOnOrganizationItemClickListener(OnOrganizationItemClickListener listener) {
        onOrganizationItemClickListener = listener;
    }

    public void update(GZQcontactDepartItemInfo info, boolean last) {
        this.info = info;
        titleTextView.setText(this.info.getDisplayName());
        // A member count of 12 is shown as "(12人)".
        membercount.setText("("+this.info.getMemberCount() +"人)");
        // getExtra3 must not be null, since trim is called on it. Trimming lets a value such as "
        // 2 " still match "2".
        String extra3=this.info.getExtra3().trim();
        // Codes "0", "1" and "2" choose the bumen, gongzuozu and zuhzi drawables. Any other code
        // sets no image, so the view keeps whatever it showed before.
        if (extra3.equals("1")) {
            orgIcon.setImageResource(R.drawable.gzq_myfocus_orgitem_gongzuozu);
        } else if (extra3.equals("2")) {
            orgIcon.setImageResource(R.drawable.gzq_myfocus_orgitem_zuhzi);
        } else if (extra3.equals("0")) {
            orgIcon.setImageResource(R.drawable.gzq_myfocus_orgitem_bumen);
        }




    }

    @Override
    public void onClick(View v) {
        // Without a listener the click does nothing.
        if (onOrganizationItemClickListener != null) {
            onOrganizationItemClickListener.onDepartItemClick(info.getId(), info.getDisplayName());
        }
    }
    @Override
    public void update( GZQcontactDepartItemInfo itemInfo) {
        // Guards the base-class entry point so a caller cannot bind a row without the last flag.
        throw new IllegalStateException("pls call the other one");
    }
}
