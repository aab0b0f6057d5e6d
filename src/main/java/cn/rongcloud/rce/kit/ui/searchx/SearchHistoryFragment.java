package cn.rongcloud.rce.kit.ui.searchx;

import android.content.Context;
import android.content.SharedPreferences;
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
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.lib.CacheTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The keywords of the searches whose results the user opened, newest first, per user; a tap
 * searches the keyword again.
 */
public class SearchHistoryFragment extends Fragment implements View.OnClickListener {

    public interface OnSearchHistoryClickListener {
        void onClickSearchHistory(String content);
    }

    private static final String PREFS_NAME = "rce_search_history";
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
        view.findViewById(R.id.tv_clear_history).setOnClickListener(this);
        ListView listView = (ListView) view.findViewById(R.id.lv_search_history);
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
        if (!hidden) {
            reload();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_clear_history) {
            clearSearchHistory(getActivity());
            reload();
        }
    }

    private void reload() {
        if (adapter == null || getActivity() == null) {
            return;
        }
        histories.clear();
        histories.addAll(getSearchHistory(getActivity()));
        adapter.notifyDataSetChanged();
        historyLayout.setVisibility(histories.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Puts keyword first in the current user's history, keeping the newest MAX_COUNT.
     */
    public static void addSearchHistory(Context context, String keyword) {
        if (context == null || TextUtils.isEmpty(keyword) || TextUtils.isEmpty(keyword.trim())) {
            return;
        }
        List<String> list = getSearchHistory(context);
        list.remove(keyword);
        list.add(0, keyword);
        while (list.size() > MAX_COUNT) {
            list.remove(list.size() - 1);
        }
        prefs(context).edit().putString(key(), new Gson().toJson(list)).apply();
    }

    public static List<String> getSearchHistory(Context context) {
        String json = prefs(context).getString(key(), null);
        List<String> list = null;
        if (json != null) {
            list = new Gson().fromJson(json, new TypeToken<List<String>>() {
            }.getType());
        }
        return list == null ? new ArrayList<String>() : list;
    }

    public static void clearSearchHistory(Context context) {
        prefs(context).edit().remove(key()).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String key() {
        String userId = CacheTask.getInstance().getUserId();
        return "history_" + (userId == null ? "" : userId);
    }
}
