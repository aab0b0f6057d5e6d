/*
 * Shows the "other companies" entry, whose title comes from the bound value and whose tap calls
 * the stored listener, if one is set.
 */
package cn.rongcloud.rce.kit.ui.contactx.portal.viewHolder;

import android.view.View;

import cn.rongcloud.rce.kit.ui.contactx.portal.OnOtherCompanyItemClickListener;

/**
 * "Other companies" entry; the value is its title, e.g. "其他公司(2)".
 */
public class OtherCompanyItemViewHolder extends ContactBaseItemViewHolder<Object> {

    private OnOtherCompanyItemClickListener onOtherCompanyItemClickListener;

    public OtherCompanyItemViewHolder(View itemView) {
        super(itemView);
    }

    public void setOnOtherCompanyItemClickListener(OnOtherCompanyItemClickListener listener) {
        this.onOtherCompanyItemClickListener = listener;
    }

    @Override
    public void update(Object data) {
        // Values that are not strings, null included, leave the title untouched, so a reused
        // holder keeps whatever text it showed before.
        if (data instanceof String) {
            titleTextView.setText((String) data);
        }
    }

    @Override
    public void onClick(View v) {
        if (onOtherCompanyItemClickListener != null) {
            onOtherCompanyItemClickListener.onOtherCompanyItemClick();
        }
    }
}
