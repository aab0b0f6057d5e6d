/*
 * Binds a section heading row: the constructor looks up the title view once per holder, and update
 * writes the given string into it each time the row is rebound.
 */
package cn.rongcloud.rce.kit.ui.contactx.common.viewHolder;

import android.view.View;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;

/**
 * Section title row, e.g. "部门" or "子公司".
 */
public class CategoryLabelItemViewHolder extends BaseItemViewHolder<String> {

    private TextView labelTextView;

    public CategoryLabelItemViewHolder(View itemView) {
        super(itemView);
        labelTextView = (TextView) itemView.findViewById(R.id.rce_title);
    }

    @Override
    public void update(String label) {
        labelTextView.setText(label);
    }
}
