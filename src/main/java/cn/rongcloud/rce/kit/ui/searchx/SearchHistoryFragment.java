/*
 * Shows up to MAX_COUNT recent keywords read from CacheTask in a list and hides the whole history
 * section when there are none. The list is reloaded when the view is built and again each time the
 * fragment is shown after being hidden, so keywords saved meanwhile appear. A tap hands the
 * keyword to the listener to search again. The static addSearchHistory saves a keyword; the result
 * page calls it when a result is opened.
 */
package cn.rongcloud.rce.kit.ui.searchx;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The keywords of the searches whose results the user opened, newest first (the user's search
 * records in CacheTask, the ones the web search page also reads); a tap searches the keyword again.
 */
public class SearchHistoryFragment extends Fragment {

    public interface OnSearchHistoryClickListener {
        void onClickSearchHistory(String content);
    }

    /**
     * Passed to CacheTask as the number of keywords to read.
     */
    private static final int MAX_COUNT = 10;

    private OnSearchHistoryClickListener onSearchHistoryClickListener;
    private final List<String> histories = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private View historyLayout;

    public void setOnSearchHistoryClickListener(OnSearchHistoryClickListener onSearchHistoryClickListener) {
        this.onSearchHistoryClickListener = onSearchHistoryClickListener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rce_searchx_fragment_history, container, false);
        historyLayout = view.findViewById(R.id.ll_search_history);
        ListView listView = (ListView) view.findViewById(R.id.lv_search_history);
        // The adapter is backed by the histories list itself, so refilling that list and notifying
        // updates the rows.
        adapter = new ArrayAdapter<>(getActivity(), R.layout.rce_searchx_history_item, R.id.rce_title, histories);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (onSearchHistoryClickListener != null) {
                    onSearchHistoryClickListener.onClickSearchHistory(histories.get(position));
                }
            }
        });
        reload();
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reloads only when the fragment becomes visible, not when it is hidden.
        if (!hidden) {
            reload();
        }
    }

    private void reload() {
        CacheTask.getInstance().getSearchHistory(MAX_COUNT, new SimpleResultCallback<List<String>>() {
            @Override
            public void onSuccessOnUiThread(List<String> result) {
                // The reply may arrive before the view exists or after the activity is gone; it is
                // dropped then.
                if (adapter == null || getActivity() == null) {
                    return;
                }
                histories.clear();
                histories.addAll(result);
                adapter.notifyDataSetChanged();
                // An empty history hides the section, title included, rather than showing an empty
                // list.
                historyLayout.setVisibility(histories.isEmpty() ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * Keeps the keyword in the user's search records.
     */
    public static void addSearchHistory(Context context, String keyword) {
        // Null, empty and space-only keywords are never saved; isEmpty runs first, so trim is
        // never called on null.
        if (TextUtils.isEmpty(keyword) || TextUtils.isEmpty(keyword.trim())) {
            return;
        }
        // The keyword is saved as given, with any surrounding spaces.
        CacheTask.getInstance().saveToSearchHistoryDb(keyword);
    }
}
