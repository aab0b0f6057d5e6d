/*
 * 电话会议：the screen of a conference call. Const.CONFERENCE_ACTION says how it was opened: as
 * initiator it starts the call with Const.ADD_MEMBERS; as invitee it shows the host (Const.HOST_ID)
 * and the members' states from the intent and offers to answer; on resume it shows the running
 * call. The call itself is run by the lib's ConferenceCallClient; this screen follows its state.
 */
package cn.rongcloud.rce.kit.ui.call.conference;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.conference.ConferenceCallClient;
import cn.rongcloud.rce.lib.conference.IConferenceCallStateListener;
import cn.rongcloud.rce.lib.conference.model.ConferenceCallInfo;
import cn.rongcloud.rce.lib.conference.model.ParticipantStatus;
import cn.rongcloud.rce.lib.model.StaffInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ConferenceCallActivity extends BaseActivity implements View.OnClickListener, IConferenceCallStateListener {
    /**
     * Runs tick on the main thread, so the timer can write to statusView directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Backs ParticipantAdapter. showParticipants replaces its contents on every update.
     */
    private final List<ParticipantStatus> participants = new ArrayList<>();
    /**
     * Maps a user id to the text shown for it. An entry holds the id itself until its lookup
     * succeeds, and the key's presence marks the id as already requested.
     */
    private final Map<String, String> names = new HashMap<>();

    private ConferenceAction action;
    private String hostId;
    private TextView hostView;
    private TextView statusView;
    private View acceptButton;
    private ParticipantAdapter adapter;
    /**
     * Set by startTimer, so the clock counts from this screen's start, accept or resume, not from
     * the call's own start. On resume it begins again at 00:00.
     */
    private long connectedAt;
    /**
     * The mute and speaker toggles change the shared AudioManager, so the states found at creation
     * are kept here to be restored in onDestroy.
     */
    private boolean initialMicrophoneMute;
    private boolean initialSpeakerphoneOn;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Example: 125000 ms elapsed gives 125 s and shows "02:05". Minutes do not wrap at 60,
            // so 3725 s shows "62:05".
            long seconds = (System.currentTimeMillis() - connectedAt) / 1000;
            statusView.setText(getString(R.string.rce_conference_in_call,
                    String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60)));
            // Reschedules itself every second. The chain stops only through removeCallbacks in
            // startTimer or onDestroy.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_conference_call);
        hostView = (TextView) findViewById(R.id.tv_conference_host);
        statusView = (TextView) findViewById(R.id.tv_conference_status);
        acceptButton = findViewById(R.id.btn_conference_accept);
        ListView listView = (ListView) findViewById(R.id.lv_conference_participants);
        adapter = new ParticipantAdapter();
        listView.setAdapter(adapter);
        acceptButton.setOnClickListener(this);
        findViewById(R.id.btn_conference_hang_up).setOnClickListener(this);

        // Audio state is read before either toggle is wired, so the saved values are the ones from
        // before this screen changed anything.
        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        initialMicrophoneMute = audioManager.isMicrophoneMute();
        initialSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        ((ToggleButton) findViewById(R.id.tb_conference_mute)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                audioManager.setMicrophoneMute(isChecked);
            }
        });
        ((ToggleButton) findViewById(R.id.tb_conference_speaker)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                audioManager.setSpeakerphoneOn(isChecked);
            }
        });

        ConferenceCallClient client = ConferenceCallClient.getInstance();
        // Registered before any call is started or accepted, so updates from those calls reach
        // onConferenceCallUpdated.
        client.setConferenceCallStateListener(this);
        // A missing extra and an unknown value both end as ACTION_CONFERENCE_INITIATOR.
        action = ConferenceAction.valueOf(getIntent().getIntExtra(Const.CONFERENCE_ACTION,
                ConferenceAction.ACTION_CONFERENCE_INITIATOR.getValue()));
        if (action == ConferenceAction.ACTION_CONFERENCE_INITIATOR) {
            ArrayList<String> members = getIntent().getStringArrayListExtra(Const.ADD_MEMBERS);
            // A missing member list starts the call with an empty list instead of null.
            client.startConferenceCall(members != null ? members : new ArrayList<String>());
            // If the client reports no current call yet, showCall draws nothing, and the screen
            // waits for onConferenceCallUpdated.
            showCall(client.getCurrentConferenceCall());
            startTimer();
        } else if (action == ConferenceAction.ACTION_CONFERENCE_ACCEPTOR) {
            // An invitee has no running call yet. The host and statuses come from the intent,
            // internal members first and then external ones, and the timer waits for accept.
            showHost(getIntent().getStringExtra(Const.HOST_ID));
            List<ParticipantStatus> invited = new ArrayList<>();
            addStatuses(invited, getIntent().<ParticipantStatus>getParcelableArrayListExtra(Const.CONFERENCE_INTERNAL_MEMBERS_STATUS));
            addStatuses(invited, getIntent().<ParticipantStatus>getParcelableArrayListExtra(Const.CONFERENCE_EXTERNAL_MEMBERS_STATUS));
            showParticipants(invited);
            statusView.setText(R.string.rce_conference_invited);
            acceptButton.setVisibility(View.VISIBLE);
        } else {
            // Resume case: redraws the call the client already holds and restarts the clock.
            showCall(client.getCurrentConferenceCall());
            startTimer();
        }
    }

    /**
     * Null lists are skipped so that either status list may be absent.
     */
    private static void addStatuses(List<ParticipantStatus> target, List<ParticipantStatus> statuses) {
        if (statuses != null) {
            target.addAll(statuses);
        }
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setTitle(R.string.rce_call_conference);
        actionBar.setOptionVisible(View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_conference_accept) {
            // After accepting, the intent's snapshot is replaced by the client's current call, and
            // the clock starts from this tap.
            ConferenceCallClient.getInstance().acceptConferenceCall();
            acceptButton.setVisibility(View.GONE);
            showCall(ConferenceCallClient.getInstance().getCurrentConferenceCall());
            startTimer();
        } else if (v.getId() == R.id.btn_conference_hang_up) {
            // Finishes right after hanging up. onConferenceCallEnded may also call finish later.
            ConferenceCallClient.getInstance().hangUpConferenceCall();
            finish();
        }
    }

    private void startTimer() {
        connectedAt = System.currentTimeMillis();
        // Removing first keeps a second startTimer call from running two tick chains that would
        // each repost every second.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    private void showCall(ConferenceCallInfo info) {
        if (info == null) {
            return;
        }
        // The initiator becomes the host shown. An empty initiator leaves the earlier host in
        // place, because showHost returns early.
        showHost(info.getInitiator());
        List<ParticipantStatus> all = new ArrayList<>();
        // Internal members come before external ones, and the adapter shows them in this order.
        addStatuses(all, info.getParticipantStatusList());
        addStatuses(all, info.getExternalParticipantStatusList());
        showParticipants(all);
    }

    private void showHost(String hostId) {
        if (TextUtils.isEmpty(hostId)) {
            return;
        }
        this.hostId = hostId;
        resolveName(hostId);
        refreshNames();
    }

    private void showParticipants(List<ParticipantStatus> statuses) {
        participants.clear();
        participants.addAll(statuses);
        for (ParticipantStatus status : statuses) {
            resolveName(status.getUserId());
        }
        refreshNames();
    }

    /**
     * Looks the staff name up once per id; external members keep their phone number.
     */
    private void resolveName(final String userId) {
        if (TextUtils.isEmpty(userId) || names.containsKey(userId)) {
            return;
        }
        // The placeholder is stored before the asynchronous lookup, so later calls for the same id
        // make no second request. A failed or nameless lookup leaves the id as the shown text.
        names.put(userId, userId);
        UserTask.getInstance().getStaffInfo(userId, new SimpleResultCallback<StaffInfo>() {
            @Override
            public void onSuccessOnUiThread(StaffInfo staffInfo) {
                if (staffInfo != null && !TextUtils.isEmpty(staffInfo.getName())) {
                    names.put(userId, staffInfo.getName());
                    refreshNames();
                }
            }
        });
    }

    private void refreshNames() {
        if (hostId != null) {
            // When the host is the current user, the "me" string is shown. Otherwise the host's
            // resolved name or raw id is formatted in.
            hostView.setText(hostId.equals(CacheTask.getInstance().getUserId())
                    ? getString(R.string.rce_conference_host_me)
                    : getString(R.string.rce_conference_host, displayName(hostId)));
        }
        // Redrawn even when only the host changed, so rows pick up names that arrived late.
        adapter.notifyDataSetChanged();
    }

    private String displayName(String userId) {
        String name = names.get(userId);
        return name != null ? name : userId;
    }

    @Override
    public void onConferenceCallUpdated(final ConferenceCallInfo info) {
        // Views may only be touched on the UI thread, so each client callback is posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showCall(info);
            }
        });
    }

    @Override
    public void onConferenceCallEnded() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops the clock, puts back the audio state saved in onCreate, and unregisters from the
        // client before the activity goes away.
        handler.removeCallbacks(tick);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMicrophoneMute(initialMicrophoneMute);
        audioManager.setSpeakerphoneOn(initialSpeakerphoneOn);
        ConferenceCallClient.getInstance().setConferenceCallStateListener(null);
        super.onDestroy();
    }

    private class ParticipantAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return participants.size();
        }

        @Override
        public Object getItem(int position) {
            return participants.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids because the list is rebuilt as a whole on every update.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rce_item_conference_participant, parent, false);
            }
            // Only STATUS_JOINED and STATUS_LEFT get their own text. Every other status is shown
            // as still calling.
            ParticipantStatus status = participants.get(position);
            ((TextView) convertView.findViewById(R.id.tv_participant_name)).setText(displayName(status.getUserId()));
            ((TextView) convertView.findViewById(R.id.tv_participant_status)).setText(
                    status.getStatus() == ParticipantStatus.STATUS_JOINED ? R.string.rce_conference_joined
                            : status.getStatus() == ParticipantStatus.STATUS_LEFT ? R.string.rce_conference_left
                            : R.string.rce_conference_calling);
            return convertView;
        }
    }
}
