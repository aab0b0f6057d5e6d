// Stand-in for the IM kit's message list that asks for older items when scrolled to the top.
package io.rong.imkit.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

public class AutoRefreshListView extends ListView {
    private OnRefreshListener refreshListener;
    private boolean refreshing;
    private boolean hasMore = true;

    public interface OnRefreshListener {
        /** The list reached its top and older items may be loaded. */
        void onRefreshFromStart();
    }

    public AutoRefreshListView(Context context) {
        this(context, null);
    }

    public AutoRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem == 0 && totalItemCount > 0 && visibleItemCount < totalItemCount) {
                    requestRefresh();
                }
            }
        });
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    /** Asks for older items unless a request is running or the last one came back short. */
    public void requestRefresh() {
        if (refreshing || !hasMore || refreshListener == null) {
            return;
        }
        refreshing = true;
        refreshListener.onRefreshFromStart();
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /** Ends a request: a page shorter than pageSize means there is nothing older. */
    public void onRefreshComplete(int count, int pageSize, boolean scrollToBottom) {
        refreshing = false;
        hasMore = count >= pageSize && count > 0;
        if (scrollToBottom && getAdapter() != null) {
            setSelection(getAdapter().getCount() - 1);
        }
    }

    public void reset() {
        refreshing = false;
        hasMore = true;
    }
}
