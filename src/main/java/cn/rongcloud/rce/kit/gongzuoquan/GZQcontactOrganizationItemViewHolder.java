/*
 * Row for one department or unit. It shows the name, the member count and a type icon from a
 * GZQcontactDepartItemInfo, and forwards taps with the row's id and name to an
 * OnOrganizationItemClickListener.
 */
package cn.rongcloud.rce.kit.gongzuoquan;

import android.view.View;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.contactx.common.OnOrganizationItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.portal.viewHolder.ContactBaseItemViewHolder;

import io.rong.imkit.widget.AsyncImageView;

/**
 * 组织部门Item
 *
 */

public class GZQcontactOrganizationItemViewHolder extends ContactBaseItemViewHolder<GZQcontactDepartItemInfo> {

    private OnOrganizationItemClickListener onOrganizationItemClickListener;

    private View divider;
    private AsyncImageView orgIcon;
    private TextView membercount;
    /**
     * Set by update and read by onClick, so update must run before the row is clicked.
     */
    private GZQcontactDepartItemInfo info;

    public GZQcontactOrganizationItemViewHolder(View itemView) {
        super(itemView);

        divider = itemView.findViewById(R.id.rce_divider);
        orgIcon = (AsyncImageView) itemView.findViewById(R.id.rce_portrait);
        membercount = (TextView) itemView.findViewById(R.id.depart_desc);
    }

    public void setOnOrganizationItemClickListener(OnOrganizationItemClickListener onOrganizationItemClickListener) {
        this.onOrganizationItemClickListener = onOrganizationItemClickListener;
    }

    public void update(GZQcontactDepartItemInfo info, boolean isLatest) {
        this.info = info;
        titleTextView.setText(this.info.getDisplayName());
        membercount.setText(this.info.getMemberCount()+"人");
        // extra3 must not be null because it is trimmed. Codes 1, 2 and 0 pick the three icons;
        // any other code leaves the icon from the previous binding.
        String type = this.info.getExtra3().trim();
        if(type.equals("1")){

            orgIcon.setImageResource(R.drawable.gzq_gongzuozu);

        }else if(type.equals("2")){

            orgIcon.setImageResource(R.drawable.gzq_danwei);

        }else if(type.equals("0")){

            orgIcon.setImageResource(R.drawable.gzq_bumen);

        }
    }

    @Override
    public void onClick(View v) {
        if (onOrganizationItemClickListener != null) {
            onOrganizationItemClickListener.onDepartItemClick(info.getId(),
                    this.info.getDisplayName());
        }
    }

    @Override
    public void update(GZQcontactDepartItemInfo info) {
        // Only the two-argument update is supported; this one always throws.
        throw new IllegalStateException("pls call the other one");
    }
}
