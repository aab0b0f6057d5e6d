/*
 * Base holder for contact rows with an expand arrow. The update overloads store the expanded flag
 * and turn the arrow over 1000 ms, to -180 degrees when expanded and 0 when collapsed. Subclasses
 * read isExpanded on click to request a toggle.
 */
package cn.rongcloud.rce.kit.ui.contactx.portal.viewHolder;

import android.view.View;
import android.widget.ImageView;

import cn.rongcloud.rce.kit.R;

public abstract class ContactExpandableItemViewHolder<T> extends ContactBaseItemViewHolder<T> {

    protected boolean isExpanded;

    protected ImageView indicator;


    public ContactExpandableItemViewHolder(View itemView, boolean showIndicator) {
        super(itemView);
        indicator = (ImageView) itemView.findViewById(R.id.img_right_arrow);
        // Hiding the arrow also makes the row unclickable, so a row built without an indicator
        // cannot be toggled.
        if (!showIndicator) {
            indicator.setVisibility(View.GONE);
            itemView.setClickable(false);
        }

    }

    public void update(T data, boolean isExpand) {
        isExpanded = isExpand;
        if (isExpand) {
            indicator.animate().setDuration(1000).rotation(-180).start();
        } else {
            indicator.animate().setDuration(1000).rotation(0).start();
        }
    }

    public void update(T data, boolean isExpand, boolean showIndicator) {
        isExpanded = isExpand;
        if (isExpand) {
            indicator.animate().setDuration(1000).rotation(-180).start();
        } else {
            indicator.animate().setDuration(1000).rotation(0).start();
        }
        // Unlike the constructor, this overload can show the arrow and restore clickability, which
        // matters when one holder is reused for rows that differ.
        if (!showIndicator) {
            indicator.setVisibility(View.GONE);
            itemView.setClickable(false);
        } else {
            indicator.setVisibility(View.VISIBLE);
            itemView.setClickable(true);
        }
    }

    /**
     * Does nothing here, so expandable rows must be bound through an overload that takes isExpand.
     */
    @Override
    public void update(T data) {
    }
}
