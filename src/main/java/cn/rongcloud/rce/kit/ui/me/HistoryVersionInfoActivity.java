/*
 * Shows the app's past Android releases as a list and opens the release notes for a tapped entry.
 * onCreate wires a ListView to a HistoryVersionAdapter backed by an initially empty list, then
 * asks ThemeTask for the history. The success callback replaces the activity's list and hands it
 * to the adapter; an empty or failed result shows the empty-state view instead. Tapping a row
 * looks the entry up in that same list and passes it to ReleaseNoteActivity.
 */
package cn.rongcloud.rce.kit.ui.me;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.ThemeTask;
import cn.rongcloud.rce.lib.model.internal.HistoryVersionInfo;
import cn.rongcloud.rce.lib.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class HistoryVersionInfoActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Full pattern used for releases from earlier years; the shorter month/day pattern below is
     * used within the current year, so the year isn't repeated.
     */
    public static final String RELEASE_NOTE_DATE_FORMAT = "yyyy/MM/dd";
    public static final String RELEASE_NOTE_DATE_MONTHS_FORMAT = "MM/dd";

    private HistoryVersionAdapter adapter;
    /**
     * Starts empty so the adapter has a non-null list to count before the request returns. The
     * success callback reassigns it and onItemClick reads it, so after a refresh the rows and the
     * clicks index the same list.
     */
    private List<HistoryVersionInfo.AndroidBean> datas = new ArrayList<>();
    private TextView emptyView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_history_version);
        ListView listView = (ListView) findViewById(R.id.rce_version_list_view);
        emptyView = (TextView) findViewById(R.id.empty_history);
        adapter = new HistoryVersionAdapter(datas, this);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        ThemeTask.getInstance().getHistoryVersionList(new SimpleResultCallback<HistoryVersionInfo>() {
            @Override
            public void onSuccessOnUiThread(HistoryVersionInfo versionInfo) {
                // Runs on the UI thread, so the field and the adapter can be touched directly.
                // getAndroid() may return null, which the check below treats the same as an empty
                // list.
                datas = versionInfo.getAndroid();
                if (datas != null && datas.size() > 0) {
                    adapter.refresh(datas);
                } else {
                    // The empty view is only ever made visible, here and on failure; nothing hides
                    // it again.
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode rceErrorCode) {
                // Lets the base handler run first, then shows the same empty state as an empty
                // result.
                super.onFailOnUiThread(rceErrorCode);
                emptyView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        actionBar.setOptionVisible(View.GONE);
        actionBar.setTitle(R.string.rce_version_history);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (datas != null) {
            // The clicked position comes from the adapter's row, which matches this list because
            // the adapter was refreshed with it.
            HistoryVersionInfo.AndroidBean androidBean = datas.get(position);
            Intent intent = new Intent(this, ReleaseNoteActivity.class);
            // The receiving activity must read the bean under the same "updateInfo" key.
            intent.putExtra("updateInfo", androidBean);
            startActivity(intent);
        }
    }

    /**
     * Caches a row's two text views so that recycled rows skip findViewById.
     */
    final static class ViewHolder {
        TextView title;
        TextView time;
    }

    static class HistoryVersionAdapter extends BaseAdapter {
        private List<HistoryVersionInfo.AndroidBean> list;
        private Context context;
        /**
         * Overwritten on every getView call, so it only refers to the row currently being bound.
         */
        private ViewHolder holder;

        HistoryVersionAdapter(List<HistoryVersionInfo.AndroidBean> list, Context context) {
            this.list = list;
            this.context = context;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @SuppressLint("SimpleDateFormat")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A null convertView means there is no recycled row, so one is inflated and tagged
            // with a new holder; otherwise the holder stored in the tag is reused.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.rce_history_version_item, parent, false);
                holder.title = (TextView) convertView.findViewById(R.id.version_info);
                holder.time = (TextView) convertView.findViewById(R.id.version_time);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            HistoryVersionInfo.AndroidBean bean = list.get(position);
            // The version name fills the placeholder in the localized introduction string.
            holder.title.setText(String.format(context.getString(R.string.rce_update_introduction),
                    bean.getVersionName()));

            SimpleDateFormat simpleDateFormat;
            // The pattern is chosen per row: a release created this year shows as "MM/dd", an
            // older one as "yyyy/MM/dd". A new formatter is built for each row, so no formatter is
            // shared between rows.
            if (DateUtils.isCurrentYear(bean.getCreateDt())) {
                simpleDateFormat = new SimpleDateFormat(RELEASE_NOTE_DATE_MONTHS_FORMAT);
            } else {
                simpleDateFormat = new SimpleDateFormat(RELEASE_NOTE_DATE_FORMAT);
            }
            // The creation time is turned into a Long, which DateFormat.format(Object) treats as
            // milliseconds since the epoch.
            holder.time.setText(simpleDateFormat.format(Long.valueOf(bean.getCreateDt())));
            return convertView;
        }

        /**
         * Replaces the backing list reference rather than copying into it, then tells the ListView
         * to redraw every row.
         */
        void refresh(List<HistoryVersionInfo.AndroidBean> list) {
            this.list = list;
            notifyDataSetChanged();
        }
    }
}
