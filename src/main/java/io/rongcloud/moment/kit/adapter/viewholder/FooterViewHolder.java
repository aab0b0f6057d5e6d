/*
 * Holds the footer row view at the end of the list; it binds no data.
 */
package io.rongcloud.moment.kit.adapter.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class FooterViewHolder extends RecyclerView.ViewHolder {
    public FooterViewHolder(View itemView) {
        super(itemView);
    }
}
