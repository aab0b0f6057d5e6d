/*
 * Holds the row view for a feed entry shown as deleted; it binds no data.
 */
package io.rongcloud.moment.kit.adapter.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DeletedViewHolder extends RecyclerView.ViewHolder {
    View itemView;

    public DeletedViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
    }
}
