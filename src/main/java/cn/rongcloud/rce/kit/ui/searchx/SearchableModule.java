package cn.rongcloud.rce.kit.ui.searchx;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

/**
 * A source of search results (staff, conversations, pins...). SearchManager drives the search and
 * hands the results on; the result pages ask the module how to show each row and what a click
 * does. View types are layout resource ids: getItemViewType(item, 0) for a result row and
 * getItemViewType(null, 1) for the footer row that getItemCount may count in.
 *
 * @param <T> the model of one result row
 */
public interface SearchableModule<T> {

    /** Called by SearchManager.setupSearch before any search. */
    void onInit(SearchManager searchManager, Context context);

    /** Called by SearchManager.shutdownSearch. */
    void onDeInit();

    /** Searches and reports through SearchManager.onModuleSearchComplete. */
    void search(String keyword);

    void cancelSearch();

    /** The setup tag taken in onInit; results of an older setup are dropped by SearchManager. */
    long getAttachTag();

    String getCategoryName(Context context);

    String getHint(Context context);

    /** Higher comes first in the summary of all modules. */
    int getPriority();

    int getItemViewType(T item, int position);

    RecyclerView.ViewHolder onCreateViewHolder(View view, int viewType, List<T> data);

    /**
     * @param more for a footer row, whether more results are being loaded
     */
    void onBindViewHolder(RecyclerView.ViewHolder viewHolder, T item, boolean more);

    void onItemClick(Context context, BackStackManager backStackManager, T item);

    int getTotalSearchResultCount(List<T> data);

    /** Rows the result page shows for data, footer included. */
    int getItemCount(List<T> data);

    String getSearchWord();

    void resetOffset();

    /** Moves to the next page; the next search loads it. */
    void changeOffset();

    int getPageOffset();
}
