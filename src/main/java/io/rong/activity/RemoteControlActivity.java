/*
 * Ringing screen for a remote-control invitation, either one this user sends (outgoing) or one
 * this user receives (incoming), chosen from the "remote_control_action" intent extra. onCreate
 * sets up a looping MediaPlayer and a ringer-mode receiver, inflates the button set for that
 * direction, and fills the name and hint text from cached user info. In the outgoing direction it
 * also starts the request. Listener callbacks from the base class then drive the screen: the
 * outgoing callback plays the outgoing tone, and accept switches to a connecting state. On connect
 * it stops ringing, sets communication audio mode and forwards the session to the desktop
 * activity. On disconnect it restores normal audio and leaves the toast, summary and delayed
 * finish to the base class. User-info events from the event bus refresh the name text.
 */
package io.rong.activity;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import io.rong.imkit.RongContext;
import io.rong.imkit.manager.AudioPlayManager;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imkit.utils.NotificationUtil;
import io.rong.imlib.model.UserInfo;
import io.rong.remotecontrol.R;
import io.rong.wrapper.RongRemoteControlClient;
import io.rong.wrapper.RongRemoteControlCommon;
import io.rong.wrapper.RongRemoteControlSession;

import java.io.IOException;

public class RemoteControlActivity extends BaseRemoteControlActivity implements View.OnClickListener{
    private static final String TAG = RemoteControlActivity.class.getName();
    private RongRemoteControlCommon.ControlAction action;
    private LayoutInflater inflater;
    private FrameLayout mButtonContainer;
    private Button mIncomingAccept, mIncomingReject, mIncomingCancel, mOutgoingCancel;
    private MediaPlayer mMediaPlayer;
    private Vibrator mVibrator;
    private boolean isIncoming;
    private RongRemoteControlSession session;
    private TextView mRemindName, mRemindInfo;
    private ImageView mImageLabel;
    protected boolean isFinishing;
    private boolean isConnected;

    private String targetId;
    private UserInfo userInfo;

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rc_activity_remote_control);
        // The intent must carry the name of a ControlAction constant; valueOf throws for a missing
        // or unmatched value.
        action = RongRemoteControlCommon.ControlAction.valueOf(getIntent().getStringExtra("remote_control_action"));
        // Order matters: the player must exist and the views must be found before addBottomView,
        // because the incoming branch starts ringing there and fills mButtonContainer.
        initRing();
        initView();
        addBottomView();
        setUpIntent();
        // Enables onEventMainThread deliveries; onDestroy unregisters it.
        RongContext.getInstance().getEventBus().register(this);
    }

    private void initRing() {
        // Stops any IM kit audio that is playing so it does not overlap the ring.
        AudioPlayManager.getInstance().stopPlay();
        mMediaPlayer = new MediaPlayer();
        // Playback starts only once prepareAsync completes, and loops until stopRing resets the
        // player.
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mp != null) {
                    try {
                        mp.setLooping(true);
                        mp.start();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        // Unregistered on connect, on disconnect and in onDestroy; the unregisterReceiver wrapper
        // tolerates the repeats.
        registerReceiver(mRingModeReceiver, intentFilter);
    }

    private void initView() {
        mRemindName = (TextView) findViewById(R.id.tv_remote_control_name);
        mRemindInfo = (TextView) findViewById(R.id.tv_remote_control_remind_info);
        mImageLabel = (ImageView) findViewById(R.id.img_remote_control_label);
        mButtonContainer = (FrameLayout) findViewById(R.id.rc_remote_control_container);
    }

    private void addBottomView() {
        inflater = LayoutInflater.from(this);
        FrameLayout buttonView = null;
        // Only the incoming branch starts ringing here; the outgoing tone waits for
        // onRemoteControlOutgoing.
        if (action.equals(RongRemoteControlCommon.ControlAction.ACTION_OUTGOING_CONTROL)) {
            buttonView = (FrameLayout) inflater.inflate(R.layout.rc_remote_control_outgoing_button_layout, null);
            mOutgoingCancel = (Button) buttonView.findViewById(R.id.btn_rc_outgoing_calcel);
            mOutgoingCancel.setOnClickListener(this);
        } else if (action.equals(RongRemoteControlCommon.ControlAction.ACTION_INCOMING_CONTROL)) {
            buttonView = (FrameLayout) inflater.inflate(R.layout.rc_remote_control_incoming_button_layout, null);
            mIncomingAccept = (Button) buttonView.findViewById(R.id.btn_rc_incoming_accept);
            mIncomingReject = (Button) buttonView.findViewById(R.id.btn_rc_incoming_reject);
            mIncomingCancel = (Button) buttonView.findViewById(R.id.btn_rc_incoming_cancel);
            mIncomingAccept.setOnClickListener(this);
            mIncomingReject.setOnClickListener(this);
            mIncomingCancel.setOnClickListener(this);
            onIncomingRinging();
        }
        // Clears the container so only the button set for this direction is shown.
        mButtonContainer.removeAllViews();
        mButtonContainer.addView(buttonView);
    }

    /**
     * If the user is not in the cache yet, the name and hint keep their layout defaults until
     * onEventMainThread receives the user info.
     */
    private void setUpIntent() {
        if (action.equals(RongRemoteControlCommon.ControlAction.ACTION_OUTGOING_CONTROL)) {
            mImageLabel.setImageResource(R.drawable.rc_ic_remote_control_outgoing_label);
            targetId = getIntent().getStringExtra("remote_target_id");
            userInfo = RongUserInfoManager.getInstance().getUserInfo(targetId);
            if (userInfo != null) {
                mRemindName.setText(String.format(getResources().getString(R.string.rc_remote_control_invite_summary), userInfo.getName()));
                mRemindInfo.setText(getResources().getString(R.string.rc_remote_control_invite_remind_info));
            }
            // Starts the request to the target; the session arrives later through
            // onRemoteControlOutgoing.
            RongRemoteControlClient.getInstance().startRemoteControl(targetId);
        } else if (action.equals(RongRemoteControlCommon.ControlAction.ACTION_INCOMING_CONTROL)) {
            mImageLabel.setImageResource(R.drawable.rc_ic_remote_control_incoming_label);
            // In the incoming direction, the session comes from the intent rather than from a
            // callback.
            session = getIntent().getParcelableExtra("remote_control_session");
            userInfo = RongUserInfoManager.getInstance().getUserInfo(session.getTargetId());
            if (userInfo != null) {
                mRemindName.setText(String.format(getResources().getString(R.string.rc_remote_control_accept_summary), userInfo.getName()));
                mRemindInfo.setText(getResources().getString(R.string.rc_remote_control_accept_remind_info));
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Outgoing cancel, incoming reject and incoming cancel all end the invitation the same
        // way.
        if (id == R.id.btn_rc_outgoing_calcel || id == R.id.btn_rc_incoming_reject
                || id == R.id.btn_rc_incoming_cancel) {
            hangupRemoteControl();
        } else if (id == R.id.btn_rc_incoming_accept) {
            acceptRemoteControl();
        }
    }

    /**
     * With no current session, or once a disconnect is in progress, the screen just closes.
     * Otherwise it asks the client to hang up and silences the ring, and the disconnect callback
     * later finishes the activity.
     */
    public void hangupRemoteControl() {
        RongRemoteControlSession session = RongRemoteControlClient.getInstance().getRemoteControlSession();
        if (session == null || isFinishing) {
            finish();
            return;
        }
        RongRemoteControlClient.getInstance().hangupRemoteControl(session.getTargetId());
        stopRing();
    }

    /**
     * The screen itself changes only when onRemoteControlAccept arrives.
     */
    public void acceptRemoteControl() {
        RongRemoteControlSession session = RongRemoteControlClient.getInstance().getRemoteControlSession();
        if (session == null || isFinishing) {
            finish();
            return;
        }
        RongRemoteControlClient.getInstance().acceptRemoteControl(session.getTargetId());
    }

    @Override
    public void onRemoteControlOutgoing(RongRemoteControlSession session) {
        super.onRemoteControlOutgoing(session);
        this.session = session;
        onOutgoingRinging();
    }

    @Override
    public void onRemoteControlConnected(RongRemoteControlSession session) {
        super.onRemoteControlConnected(session);
        this.session = session;
        stopRing();
        unregisterReceiver();
        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // Communication mode is set before handing over to the desktop screen; this activity's
        // onDestroy leaves it as is once connected.
        isConnected = true;
        // Communication mode is set here, before the desktop screen takes over the session.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // The desktop screen is reached by intent action and receives the same session as a
        // parcelable extra.
        Intent forwardActivity = new Intent("io.rong.intent.action.remote_control.DESKTOP");
        forwardActivity.putExtra("remote_control_session", session);
        startActivity(forwardActivity);
        finish();
    }

    @Override
    protected void onDestroy() {
        // stopRing runs before release because reset() is not allowed on a released player.
        try {
            RongContext.getInstance().getEventBus().unregister(this);
            stopRing();
            unregisterReceiver();
            mMediaPlayer.release();
            AudioManager am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            if (am != null && !isConnected) {
                am.setMode(AudioManager.MODE_NORMAL);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    private void unregisterReceiver() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; catching it lets this be called more than once.
            unregisterReceiver(mRingModeReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRemoteControlAccept(RongRemoteControlSession session) {
        this.session = session;
        mRemindInfo.setText(getResources().getString(R.string.rc_remote_control_connecting_remind_info));
        // The incoming side hides accept and reject and leaves only cancel; the outgoing side only
        // changes the hint text.
        if (session.getControlAction().equals(RongRemoteControlCommon.ControlAction.ACTION_INCOMING_CONTROL)) {
            mIncomingAccept.setVisibility(View.GONE);
            mIncomingReject.setVisibility(View.GONE);
            mIncomingCancel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRemoteControlDisconnected(RongRemoteControlSession session, RongRemoteControlCommon.DisconnectedReason reason) {
        stopRing();
        unregisterReceiver();
        // Setting the flag makes button presses during the base class's one-second delay just
        // close the screen.
        isFinishing = true;
        AudioManager am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // Normal mode is restored before the base class shows the toast and inserts the summary.
        am.setMode(AudioManager.MODE_NORMAL);
        super.onRemoteControlDisconnected(session, reason);
    }

    /**
     * Back presses are ignored; the screen can only be left through its buttons or session
     * callbacks.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Plays the outgoing tone from a raw resource as voice-call audio through the earpiece, with
     * the voice-call volume set to index 5. IO and state errors are only printed.
     */
    public void onOutgoingRinging() {
        isIncoming = false;
        try {
            AssetFileDescriptor assetFileDescriptor = this.getResources().openRawResourceFd(R.raw.rc_outgoing_ring);
            mMediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
            // The descriptor can be closed as soon as setDataSource returns; the player holds its
            // own reference.
            assetFileDescriptor.close();
            // AudioAttributes exist from API 21 on, so older devices use the legacy stream type
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).build();
                mMediaPlayer.setAudioAttributes(audioAttributes);
            } else {
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            }
            mMediaPlayer.prepareAsync();
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            if (audioManager != null) {
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 5, 0);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void onIncomingRinging() {
        isIncoming = true;
        // Silent mode gives no alert, vibrate mode vibrates only, and any other mode rings and
        // also vibrates when the vibrate-when-ringing setting is on.
        int ringerMode = NotificationUtil.getRingerMode(this);
        if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
            if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                startVibrator();
            } else {
                if (isVibrateWhenRinging()) {
                    startVibrator();
                }
                startRing();
            }
        }
    }

    protected void startRing() {
        // Tries the default ringtone first; if that throws IOException, it falls back to
        // RingtoneManager.getValidRingtoneUri.
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        try {
            mMediaPlayer.setDataSource(this, uri);
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                Uri defaultUri = RingtoneManager.getValidRingtoneUri(this);
                mMediaPlayer.setDataSource(this, defaultUri);
                mMediaPlayer.prepareAsync();
            } catch (IOException ioE) {
                ioE.printStackTrace();
            } catch (IllegalStateException illegalE) {
                illegalE.printStackTrace();
            }
        }
    }

    protected void stopRing() {
        try {
            if (mMediaPlayer != null) {
                // reset() returns the player to idle so a new data source can be set for the next
                // ring.
                mMediaPlayer.reset();
            }
            if (mVibrator != null) {
                mVibrator.cancel();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    protected void startVibrator() {
        if (mVibrator == null) {
            mVibrator = (Vibrator) RongContext.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
        } else {
            mVibrator.cancel();
        }
        // Waits 500 ms, vibrates for 1000 ms, and repeats from index 0 until cancel() is called.
        long[] pattern = {500, 1000};
        mVibrator.vibrate(pattern, 0);
    }

    /**
     * Two manufacturers have their own settings keys; all other devices use the platform
     * VIBRATE_WHEN_RINGING. A missing setting reads as 0, which means no vibration.
     */
    private boolean isVibrateWhenRinging() {
        ContentResolver resolver = getApplicationContext().getContentResolver();
        boolean isVibrate;
        if (Build.MANUFACTURER.equals("Xiaomi")) {
            isVibrate = (Settings.System.getInt(resolver, "vibrate_in_normal", 0) == 1);
        } else if (Build.MANUFACTURER.equals("smartisan")) {
            isVibrate = (Settings.Global.getInt(resolver, "telephony_vibration_enabled", 0) == 1);
        } else {
            isVibrate = (Settings.System.getInt(resolver, Settings.System.VIBRATE_WHEN_RINGING, 0) == 1);
        }
        return isVibrate;
    }

    /**
     * RINGER_MODE_CHANGED_ACTION is a sticky broadcast, so one is delivered as soon as the
     * receiver registers.
     */
    private final BroadcastReceiver mRingModeReceiver = new BroadcastReceiver() {
        boolean isFirstReceivedBroadcast = true;
        @Override
        public void onReceive(Context context, Intent intent) {
            if ( isFirstReceivedBroadcast ) {
              /* ignore the broadcast when registering */
                isFirstReceivedBroadcast = false;
            } else {
                // Only an incoming invitation reacts to ringer changes; the outgoing tone keeps
                // playing.
                if ( isIncoming ) {
                    final String action = intent.getAction();
                    if ( action.equals(AudioManager.RINGER_MODE_CHANGED_ACTION) ) {
                        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                        switch (audioManager.getRingerMode()) {
                            case AudioManager.RINGER_MODE_NORMAL:
                                // Switching to normal mode restarts the ringtone only; vibration
                                // is not restarted even when the setting is on.
                                stopRing();
                                startRing();
                                break;
                            case AudioManager.RINGER_MODE_VIBRATE:
                                // stopRing also cancels the vibrator, so vibration starts over
                                // from the beginning of its pattern.
                                stopRing();
                                startVibrator();
                                break;
                            case AudioManager.RINGER_MODE_SILENT:
                                stopRing();
                                break;
                        }
                    }
                }
            }
        }
    };

    /**
     * Called on the main thread by the event bus when user info is fetched. isFinishing() here is
     * the Activity method, not the isFinishing field.
     */
    public void onEventMainThread(UserInfo userInfo) {
        if (isFinishing()) {
            return;
        }
        if (action.equals(RongRemoteControlCommon.ControlAction.ACTION_INCOMING_CONTROL)) {
            // On the outgoing side session is null until onRemoteControlOutgoing arrives, so that
            // branch compares against targetId instead.
            if (userInfo != null && userInfo.getUserId().equals(session.getTargetId()) && userInfo.getName() != null) {
                mRemindName.setText(String.format(getResources().getString(R.string.rc_remote_control_accept_summary), userInfo.getName()));
                mRemindInfo.setText(getResources().getString(R.string.rc_remote_control_accept_remind_info));
            }
        } else if (action.equals(RongRemoteControlCommon.ControlAction.ACTION_OUTGOING_CONTROL)) {
            // In the outgoing direction the update is matched against targetId from the intent,
            // and only a non-null name replaces the text.
            if (userInfo != null && userInfo.getUserId().equals(targetId) && userInfo.getName() != null) {
                mRemindName.setText(String.format(getResources().getString(R.string.rc_remote_control_invite_summary), userInfo.getName()));
                mRemindInfo.setText(getResources().getString(R.string.rc_remote_control_invite_remind_info));
            }
        }
    }
}
