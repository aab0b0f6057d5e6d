/*
 * Lists past conference calls and lets the user call the same people again. On every onResume the
 * logs are reloaded from ConferenceCallClient into callLogs, which backs CallLogAdapter. The names
 * map caches one display name per user id, first the id itself and later the staff name once
 * UserTask answers, and each answer redraws the list. otherParticipants is the single rule for who
 * a row shows and who a repeat call invites.
 */
package cn.rongcloud.rce.kit.ui.call;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.conference.ConferenceCallClient;
import cn.rongcloud.rce.lib.conference.model.CallLogInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 通话记录：past conference calls, newest first; a row calls the same people again through
 * CallOpeningActivity.
 */
public class CallLogsFragment extends Fragment {
    /**
     * Shared by the click handler and the adapter. It is refilled in place, so the adapter always
     * sees the current list.
     */
    private final List<CallLogInfo> callLogs = new ArrayList<>();
    /**
     * Maps a user id to its shown name. An entry exists as soon as a lookup starts, so each id is
     * fetched at most once per fragment instance.
     */
    private final Map<String, String> names = new HashMap<>();
    private CallLogAdapter adapter;
    private TextView emptyView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rce_fragment_call_logs, container, false);
        ListView listView = (ListView) view.findViewById(R.id.lv_call_logs);
        emptyView = (TextView) view.findViewById(R.id.tv_call_logs_empty);
        adapter = new CallLogAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The invite list is rebuilt from the log at click time, and a call containing
                // only the current user opens nothing.
                ArrayList<String> members = otherParticipants(callLogs.get(position));
                if (members.isEmpty()) {
                    return;
                }
                Intent intent = new Intent(getActivity(), CallOpeningActivity.class);
                intent.putStringArrayListExtra(Const.ADD_MEMBERS, members);
                startActivity(intent);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ConferenceCallClient.getInstance().getCallLogs(new SimpleResultCallback<List<CallLogInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<CallLogInfo> result) {
                // The result can arrive after the fragment has left its activity, and skipping it
                // then avoids touching a detached view.
                if (getActivity() == null) {
                    return;
                }
                callLogs.clear();
                if (result != null) {
                    callLogs.addAll(result);
                }
                // The empty notice shows for both an empty and a null result.
                emptyView.setVisibility(callLogs.isEmpty() ? View.VISIBLE : View.GONE);
                for (CallLogInfo log : callLogs) {
                    for (String id : otherParticipants(log)) {
                        resolveName(id);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Everyone in the call but me, the initiator included.
     */
    private static ArrayList<String> otherParticipants(CallLogInfo log) {
        String me = CacheTask.getInstance().getUserId();
        ArrayList<String> ids = new ArrayList<>();
        // The initiator goes first, then the participants in order, skipping ids that are empty,
        // the current user's or already listed. For example, initiator A with participants [me, B,
        // A] gives [A, B].
        if (!TextUtils.isEmpty(log.getInitiator()) && !log.getInitiator().equals(me)) {
            ids.add(log.getInitiator());
        }
        if (log.getParticipantIds() != null) {
            for (String id : log.getParticipantIds()) {
                if (!TextUtils.isEmpty(id) && !id.equals(me) && !ids.contains(id)) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    private void resolveName(final String userId) {
        if (names.containsKey(userId)) {
            return;
        }
        // The placeholder is the id itself, so rows show raw ids until the staff lookup succeeds.
        // A failed lookup leaves the id shown for good.
        names.put(userId, userId);
        UserTask.getInstance().getStaffInfo(userId, new SimpleResultCallback<StaffInfo>() {
            @Override
            public void onSuccessOnUiThread(StaffInfo staffInfo) {
                // Only a non-empty name replaces the placeholder, and each success redraws the
                // whole list.
                if (staffInfo != null && !TextUtils.isEmpty(staffInfo.getName())) {
                    names.put(userId, staffInfo.getName());
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    private class CallLogAdapter extends BaseAdapter {
        /**
         * Month-day and 24-hour time, with no year.
         */
        private final SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());

        @Override
        public int getCount() {
            return callLogs.size();
        }

        @Override
        public Object getItem(int position) {
            return callLogs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id, so ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is reused, but all three texts are set on every bind, so no stale values
            // remain.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rce_item_call_log, parent, false);
            }
            CallLogInfo log = callLogs.get(position);
            List<String> shown = new ArrayList<>();
            for (String id : otherParticipants(log)) {
                // Shows the cached name, or the raw id when there is no cache entry.
                shown.add(names.containsKey(id) ? names.get(id) : id);
            }
            // The duration is read as milliseconds, truncated to whole seconds and shown as mm:ss.
            // For example, 125400 becomes 125 s and shows as 02:05. Minutes are not capped, so an
            // 11-hour call shows 660:00.
            long seconds = log.getDuration() / 1000;
            ((TextView) convertView.findViewById(R.id.tv_call_log_members)).setText(TextUtils.join("、", shown));
            ((TextView) convertView.findViewById(R.id.tv_call_log_time)).setText(timeFormat.format(log.getStartTime()));
            ((TextView) convertView.findViewById(R.id.tv_call_log_duration)).setText(
                    String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60));
            return convertView;
        }
    }
}
