/*
 * Holds the row view shown when there are no feeds; it binds no data.
 */
package io.rongcloud.moment.kit.adapter.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class EmptyFeedViewHolder extends RecyclerView.ViewHolder {
    public EmptyFeedViewHolder(View itemView) {
        super(itemView);
    }
}
