/*
 * Builds one flat list of rows from the results each module reports and shows it in a
 * RecyclerView. Every SearchListener call stores or drops a module's results in moduleResults and
 * then calls rebuild. rebuild sorts the modules by descending priority and turns each into a
 * header row, its first maxItemCount results and, when there are more, a show-more row. The
 * adapter reads those rows, gives each result row a view type tied to its module and layout, and
 * sends clicks to the module or to the show-more listener. rebuild may run before the view exists;
 * the rows are then ready when onCreateView draws them.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The first results of every module, by module priority: a category header, up to
 * maxItemCount rows, and a "show more" row that opens the module's own page.
 */
public class SearchResultSummaryFragment extends SearchResultSupportFragment {

    /**
     * Argument key, so the limit survives the fragment being recreated from its arguments.
     */
    private static final String ARG_MAX_ITEM_COUNT = "maxItemCount";
    private static final int DEFAULT_MAX_ITEM_COUNT = 3;

    /**
     * Header and show-more rows use these fixed view types. Result rows start at TYPE_RESULT_BASE,
     * so they never clash with them.
     */
    private static final int TYPE_CATEGORY = 0;
    private static final int TYPE_MORE = 1;
    /** Row view types from here on index rowTypes. */
    private static final int TYPE_RESULT_BASE = 2;

    /**
     * Rows shown per module before a show-more row. It stays 3 unless newInstance or onCreate
     * finds a positive argument.
     */
    private int maxItemCount = DEFAULT_MAX_ITEM_COUNT;
    private OnShowMoreItemClickListener onShowMoreItemClickListener;
    /**
     * Only modules with at least one result have an entry. Each value is this fragment's own copy
     * of the reported list, so removals here change only what this page shows.
     */
    private final Map<SearchableModule, List<?>> moduleResults = new HashMap<>();
    /**
     * Set when onAllModulesSearchComplete arrives. The empty text needs both this flag and an
     * empty row list, so it stays hidden while modules are still searching.
     */
    private boolean allModulesComplete;

    /**
     * The adapter reads this list: adapter position n is rows.get(n). Every rebuild refills it
     * from scratch.
     */
    private final List<Row> rows = new ArrayList<>();
    /** (module, layout id) pairs; a row's view type is TYPE_RESULT_BASE + its index here. */
    private final List<Object[]> rowTypes = new ArrayList<>();

    private RecyclerView recyclerView;
    private TextView emptyTextView;
    private final SummaryAdapter adapter = new SummaryAdapter();

    /**
     * One list row. kind is TYPE_CATEGORY, TYPE_MORE or TYPE_RESULT_BASE, and item is set only for
     * result rows.
     */
    private static class Row {
        final int kind;
        final SearchableModule module;
        final Object item;
        final List<?> moduleList;

        Row(int kind, SearchableModule module, Object item, List<?> moduleList) {
            this.kind = kind;
            this.module = module;
            this.item = item;
            this.moduleList = moduleList;
        }
    }

    /**
     * @param maxItemCount rows shown per module; 0 takes the default of 3
     */
    public static SearchResultSummaryFragment newInstance(int maxItemCount) {
        // The count goes into the arguments, which onCreate reads back after recreation, and also
        // straight into the field. A count of 0 or less leaves the default of 3.
        SearchResultSummaryFragment fragment = new SearchResultSummaryFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MAX_ITEM_COUNT, maxItemCount);
        fragment.setArguments(args);
        if (maxItemCount > 0) {
            fragment.maxItemCount = maxItemCount;
        }
        return fragment;
    }

    public void setOnShowMoreItemClickListener(OnShowMoreItemClickListener onShowMoreItemClickListener) {
        this.onShowMoreItemClickListener = onShowMoreItemClickListener;
    }

    /**
     * A new keyword drops the results of the last one and starts every module at its first page.
     */
    @Override
    public void setKeyword(String keyword) {
        // Paging is reset on every module SearchManager knows, not only those with results here,
        // so the next search of each starts from offset 0.
        super.setKeyword(keyword);
        moduleResults.clear();
        allModulesComplete = false;
        for (SearchableModule module : SearchManager.getInstance().getSearchableModules()) {
            module.resetOffset();
        }
        rebuild();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getInt gives 0 for a missing key, and the > 0 test treats that like no argument.
        if (getArguments() != null && getArguments().getInt(ARG_MAX_ITEM_COUNT) > 0) {
            maxItemCount = getArguments().getInt(ARG_MAX_ITEM_COUNT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rce_searchx_fragment_module_result, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        emptyTextView = (TextView) view.findViewById(R.id.tv_empty);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        // Shows rows that were built before the view existed, for example from results that had
        // already arrived.
        rebuild();
        return view;
    }

    @Override
    public void onSearchStart(String keyword) {
        // Only a different, non-null keyword clears the results. A repeated start for the same
        // keyword keeps what is shown.
        if (keyword != null && !keyword.equals(this.keyword)) {
            this.keyword = keyword;
            moduleResults.clear();
            allModulesComplete = false;
            rebuild();
        }
    }

    @Override
    public void onModuleSearchComplete(SearchableModule module, String keyword, List<?> searchResults) {
        // Drops late results that belong to an older keyword. A null keyword is accepted as
        // current.
        if (keyword != null && !keyword.equals(this.keyword)) {
            return;
        }
        // A null or empty result removes the module's header and rows altogether.
        if (searchResults == null || searchResults.isEmpty()) {
            moduleResults.remove(module);
        } else {
            moduleResults.put(module, new ArrayList<>(searchResults));
        }
        rebuild();
    }

    @Override
    public void onModuleSearchResultUpdate(SearchableModule module) {
        rebuild();
    }

    @Override
    public void onModuleSearchResultRemoved(SearchableModule module, Object resultItems) {
        // Acts only on a module that has results here. A List argument removes each matching
        // element, and any other object removes one equal element; for example, [a, b, c] minus
        // [b, c] leaves [a]. A module whose list becomes empty still gets its header row, since
        // rebuild lists every key in moduleResults.
        List<?> list = moduleResults.get(module);
        if (list != null) {
            if (resultItems instanceof List) {
                list.removeAll((List<?>) resultItems);
            } else {
                list.remove(resultItems);
            }
            rebuild();
        }
    }

    @Override
    public void onAllModulesSearchComplete(String keyword) {
        allModulesComplete = true;
        rebuild();
    }

    @Override
    public void onResetSearch() {
        moduleResults.clear();
        allModulesComplete = false;
        rebuild();
    }

    /**
     * Worked example with maxItemCount 3. A module with 5 results gives a header, 3 result rows
     * and a show-more row. One with 2 results whose getTotalSearchResultCount is 10 gives a
     * header, 2 rows and a show-more row. One with exactly 3 results and a total of 3 gives no
     * show-more row.
     */
    @SuppressWarnings("unchecked")
    private void rebuild() {
        rows.clear();
        List<SearchableModule> modules = new ArrayList<>(moduleResults.keySet());
        Collections.sort(modules, new Comparator<SearchableModule>() {
            @Override
            public int compare(SearchableModule a, SearchableModule b) {
                // Compares b before a, so higher priority comes first. Equal priorities keep the
                // HashMap key order, which is not fixed.
                return b.getPriority() - a.getPriority();
            }
        });
        for (SearchableModule module : modules) {
            List<?> list = moduleResults.get(module);
            rows.add(new Row(TYPE_CATEGORY, module, null, list));
            for (int i = 0; i < list.size() && i < maxItemCount; i++) {
                rows.add(new Row(TYPE_RESULT_BASE, module, list.get(i), list));
            }
            if (list.size() > maxItemCount || module.getTotalSearchResultCount(list) > maxItemCount) {
                rows.add(new Row(TYPE_MORE, module, null, list));
            }
        }
        // Before onCreateView the rows are built but nothing is drawn; onCreateView calls rebuild
        // again.
        if (recyclerView == null) {
            return;
        }
        adapter.notifyDataSetChanged();
        emptyTextView.setVisibility(allModulesComplete && rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private class SummaryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return rows.size();
        }

        /**
         * Each distinct (module, layout id) pair gets its own view type, because two modules may
         * use the same layout id but need their own holders. For example, the first pair seen gets
         * 2 and a second pair gets 3, and a repeated pair finds its old index again. rowTypes only
         * grows, so a type keeps its meaning across rebuilds.
         */
        @SuppressWarnings("unchecked")
        @Override
        public int getItemViewType(int position) {
            Row row = rows.get(position);
            if (row.kind != TYPE_RESULT_BASE) {
                return row.kind;
            }
            int layoutId = row.module.getItemViewType(row.item, 0);
            for (int i = 0; i < rowTypes.size(); i++) {
                // Modules are matched by identity, and the stored layout id is unboxed for the
                // comparison.
                if (rowTypes.get(i)[0] == row.module && (Integer) rowTypes.get(i)[1] == layoutId) {
                    return TYPE_RESULT_BASE + i;
                }
            }
            rowTypes.add(new Object[]{row.module, layoutId});
            return TYPE_RESULT_BASE + rowTypes.size() - 1;
        }

        @SuppressWarnings("unchecked")
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == TYPE_CATEGORY || viewType == TYPE_MORE) {
                int layout = viewType == TYPE_CATEGORY ? R.layout.rce_searchx_summary_category_item
                        : R.layout.rce_searchx_summary_more_item;
                // Header and show-more rows share this plain holder; onBindViewHolder sets their
                // title text.
                final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(inflater.inflate(layout, parent, false)) {
                };
                if (viewType == TYPE_MORE) {
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // getAdapterPosition is negative while the row is being removed or
                            // laid out, and such clicks are ignored.
                            int position = holder.getAdapterPosition();
                            if (position >= 0 && onShowMoreItemClickListener != null) {
                                onShowMoreItemClickListener.onShowMoreItemClick(rows.get(position).module);
                            }
                        }
                    });
                }
                return holder;
            }
            // Reverses getItemViewType: the view type indexes rowTypes, and RecyclerView asks for
            // a row's type before it creates a holder for it.
            Object[] type = rowTypes.get(viewType - TYPE_RESULT_BASE);
            final SearchableModule module = (SearchableModule) type[0];
            View view = inflater.inflate((Integer) type[1], parent, false);
            // The module builds its own holder and gets its current result list from this page as
            // data.
            final RecyclerView.ViewHolder holder = module.onCreateViewHolder(view, (Integer) type[1], moduleResults.get(module));
            // Only BaseResultItemViewHolder rows get a click handler here, bound to the view that
            // getClickableView names.
            if (holder instanceof BaseResultItemViewHolder) {
                ((BaseResultItemViewHolder) holder).getClickableView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = holder.getAdapterPosition();
                        if (position < 0) {
                            return;
                        }
                        // The keyword goes into the search history before the module acts. The row
                        // is read at click time, so it matches the rows of the latest rebuild.
                        SearchHistoryFragment.addSearchHistory(v.getContext(), keyword);
                        Row row = rows.get(position);
                        row.module.onItemClick(getActivity(), backStackManager, row.item);
                    }
                });
            }
            return holder;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Row row = rows.get(position);
            if (row.kind == TYPE_CATEGORY) {
                ((TextView) holder.itemView.findViewById(R.id.rce_title)).setText(row.module.getCategoryName(holder.itemView.getContext()));
            } else if (row.kind == TYPE_MORE) {
                ((TextView) holder.itemView.findViewById(R.id.rce_title)).setText(
                        holder.itemView.getContext().getString(R.string.rce_search_show_more, row.module.getCategoryName(holder.itemView.getContext())));
            } else {
                // false, because a summary row is never a loading footer.
                row.module.onBindViewHolder(holder, row.item, false);
            }
        }
    }
}
