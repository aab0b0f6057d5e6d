/*
 * Shows every result of one module in a RecyclerView, with the module deciding row count, view
 * types and holders. Setting a new module or keyword clears the loaded results and resets the
 * module's page offset; onSearchStart hides rows until onModuleSearchComplete arrives. That
 * callback replaces the list for a new search or appends when a page requested by loadMore
 * returns. Scrolling to the last row calls loadMore, which advances the module's offset and asks
 * SearchManager to search that module again. Callbacks for any other module are ignored.
 */
package cn.rongcloud.rce.kit.ui.searchx;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.searchx.viewHolder.BaseResultItemViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * All results of one module, loaded page by page: when the last row shows and the module counts
 * more results than are loaded, the next page is searched and appended.
 */
public class ModuleSearchResultFragment extends SearchResultSupportFragment {

    private SearchableModule searchableModule;
    /** One list for the page's life: footer holders keep a reference to it. */
    private final List<Object> results = new ArrayList<>();
    /**
     * Until true the adapter shows no rows and the empty text stays hidden.
     */
    private boolean searched;
    /**
     * Set while a further page is being fetched: it blocks duplicate requests from repeated scroll
     * events and tells the completion to append.
     */
    private boolean loadingMore;

    private RecyclerView recyclerView;
    private TextView emptyTextView;
    private final ResultAdapter adapter = new ResultAdapter();

    public void setSearchableModule(SearchableModule searchableModule) {
        // Only a different module clears the list; the same module keeps its rows, though its
        // offset is reset below.
        if (this.searchableModule != searchableModule) {
            this.searchableModule = searchableModule;
            clearResults();
        }
        if (searchableModule != null) {
            // Resetting the offset makes the next search start from the first page.
            searchableModule.resetOffset();
        }
    }

    public SearchableModule getSearchableModule() {
        return searchableModule;
    }

    @Override
    public void setKeyword(String keyword) {
        super.setKeyword(keyword);
        clearResults();
        if (searchableModule != null) {
            searchableModule.resetOffset();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rce_searchx_fragment_module_result, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        emptyTextView = (TextView) view.findViewById(R.id.tv_empty);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // Fires on every scroll while the last row is visible, e.g. position 19 of 20
                // rows; loadMore's guards keep this from sending repeated requests.
                if (layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 1) {
                    loadMore();
                }
            }
        });
        // Results that arrived before the view existed are shown now, since refresh does nothing
        // without the view.
        refresh();
        return view;
    }

    @Override
    public void onSearchStart(String keyword) {
        // Rows are hidden until this search completes.
        searched = false;
        refresh();
    }

    @Override
    public void onModuleSearchComplete(SearchableModule module, String keyword, List<?> searchResults) {
        if (module != searchableModule) {
            return;
        }
        // Results are appended only for a load-more reply beyond the first page; a fresh search,
        // or offset 0, replaces the list.
        if (!loadingMore || module.getPageOffset() == 0) {
            results.clear();
        }
        // Null results, as from a failed search, add no rows but still end the search.
        if (searchResults != null) {
            results.addAll(searchResults);
        }
        loadingMore = false;
        searched = true;
        refresh();
    }

    @Override
    public void onModuleSearchResultUpdate(SearchableModule module) {
        if (module == searchableModule) {
            refresh();
        }
    }

    @Override
    public void onModuleSearchResultRemoved(SearchableModule module, Object resultItems) {
        if (module != searchableModule) {
            return;
        }
        // The removed item may come as a list of rows or as one row.
        if (resultItems instanceof List) {
            results.removeAll((List<?>) resultItems);
        } else {
            results.remove(resultItems);
        }
        refresh();
    }

    @Override
    public void onResetSearch() {
        clearResults();
    }

    private void clearResults() {
        results.clear();
        searched = false;
        loadingMore = false;
        refresh();
    }

    @SuppressWarnings("unchecked")
    private boolean hasMore() {
        // Both the module's row count and its total count must exceed the loaded rows, e.g. 20
        // loaded of 35 in total gives true.
        return searchableModule != null
                && searchableModule.getItemCount(results) > results.size()
                && searchableModule.getTotalSearchResultCount(results) > results.size();
    }

    private void loadMore() {
        // No page is requested while one is pending, before the first completion, when nothing was
        // found, or when all rows are loaded.
        if (loadingMore || !searched || results.isEmpty() || !hasMore()) {
            return;
        }
        loadingMore = true;
        // The offset moves before the search so the request asks for the next page.
        searchableModule.changeOffset();
        SearchManager.getInstance().searchByModule(searchableModule, keyword);
    }

    private void refresh() {
        // Before onCreateView the state changes are kept and shown when the view is built.
        if (recyclerView == null) {
            return;
        }
        adapter.notifyDataSetChanged();
        // The empty text shows only once a search has finished with no rows.
        emptyTextView.setVisibility(searched && results.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private class ResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @SuppressWarnings("unchecked")
        @Override
        public int getItemCount() {
            if (searchableModule == null || !searched) {
                return 0;
            }
            // The module may count more rows than there are results; the extra positions are
            // footer rows.
            return searchableModule.getItemCount(results);
        }

        @SuppressWarnings("unchecked")
        @Override
        public int getItemViewType(int position) {
            if (position < results.size()) {
                return searchableModule.getItemViewType(results.get(position), 0);
            }
            // Positions past the results are footer rows, asked for with a null item and position
            // 1.
            return searchableModule.getItemViewType(null, 1);
        }

        @SuppressWarnings("unchecked")
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The view type is inflated as a layout resource, so a module's getItemViewType must
            // return a layout id.
            View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            final RecyclerView.ViewHolder holder = searchableModule.onCreateViewHolder(view, viewType, results);
            if (holder instanceof BaseResultItemViewHolder) {
                ((BaseResultItemViewHolder) holder).getClickableView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is -1 while the adapter is changing, and footer positions
                        // lie past the results; both are ignored.
                        int position = holder.getAdapterPosition();
                        if (position < 0 || position >= results.size()) {
                            return;
                        }
                        // The keyword is recorded in the search history before the result is
                        // opened; blank keywords are skipped there.
                        SearchHistoryFragment.addSearchHistory(v.getContext(), keyword);
                        searchableModule.onItemClick(getActivity(), backStackManager, results.get(position));
                    }
                });
            }
            return holder;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (position < results.size()) {
                searchableModule.onBindViewHolder(holder, results.get(position), false);
            } else {
                // The footer row is bound with whether more pages remain.
                searchableModule.onBindViewHolder(holder, null, hasMore());
            }
        }
    }
}
