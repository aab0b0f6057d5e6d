/*
 * Shows a footer tip under a list of search results, and only when there are more than one page of
 * items (more than visibleEachPageCount). update switches the tip between a loading message and an
 * end-of-data message. The end message is hidden after a delay, and isFadeTips reports whether
 * that hide has run since the last loading call.
 */
package cn.rongcloud.rce.kit.ui.searchx.viewHolder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.lib.TaskManager;

import java.util.List;

public class FootViewHolder extends RecyclerView.ViewHolder {
    private List results;
    private TextView tips;
    private boolean fadeTips = false;
    private int loadingCount = 0;
    /**
     * Page size. The list must hold more than this many items before the tip shows.
     */
    private int visibleEachPageCount = 9;

    public FootViewHolder(View itemView, List results) {
        super(itemView);
        this.results = results;
        tips = (TextView) itemView.findViewById(R.id.tips);
    }

    public void update(boolean loading) {
        // results is the caller's list reference, so its current size is read on every call. For
        // example, 9 items hides the tip and 10 items shows it.
        if(results==null||results.size()==0||results.size()<=visibleEachPageCount) {
            tips.setVisibility(View.GONE);
        } else {
            tips.setVisibility(View.VISIBLE);
        }
        if (loading) {
            fadeTips = false;
            loadingCount++;
            tips.setText("正在加载更多...");
        } else {
            tips.setText("没有更多数据了");
            // The end message stays visible for 500 ms. Then it is hidden and fadeTips becomes
            // true. fadeTips stays true until a later update(true) resets it.
            final int count = loadingCount;
            TaskManager.getInstance().getUiHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (count != loadingCount) {
                        return;
                    }
                    tips.setVisibility(View.GONE);
                    fadeTips = true;
                }
            }, 500);
        }
    }

    public boolean isFadeTips() {
        return fadeTips;
    }
}
