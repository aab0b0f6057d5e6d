/*
 * Holds the row view that offers loading more history messages.
 */
package io.rongcloud.moment.kit.adapter.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import io.rongcloud.moment.lib.model.HistoryMsgData;

public class HistoryMsgMoreViewHolder extends RecyclerView.ViewHolder {

  public HistoryMsgMoreViewHolder(View itemView) {
    super(itemView);
  }

  /**
   * Takes the history data but changes no views, so the row looks the same for any data.
   */
  public void bind(HistoryMsgData historyMsgData) {

  }
}
