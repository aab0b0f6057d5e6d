/*
 * Shows one encrypted conversation, chosen by the target id in the intent, inside a chat fragment
 * with a wait cover and a quit cover laid over it. The session status read at creation picks which
 * cover shows, and a session listener held for the activity's lifetime then toggles the covers as
 * the session for this target is answered, established, canceled or terminated. The action bar
 * shows the stored self-destruct time and, only while the status is 3, lets the user pick a new
 * one from a dialog. EventBus updates, dialog choices and listener events all end in
 * refreshActionBar, which rereads the stored time each call.
 */
package cn.rongcloud.rce.kit.secretchat.activity;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.secretchat.fragment.SecretChatFragment;
import cn.rongcloud.rce.kit.tasks.SecretChatTask;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.widget.PickerDialog;
import cn.rongcloud.rce.lib.model.Event;

import io.rong.eventbus.EventBus;
import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.util.Arrays;
import java.util.List;

public class SecretChatActivity extends BaseActivity {
    /**
     * Tag used to find the chat fragment again, so repeated lookups reuse one instance instead of
     * adding duplicates.
     */
    private static final String FRAGMENT_TAG_SECRET_CHAT = "secret_chat";

    private String mTargetId;
    private View mWaitCoverView;
    private View mQuitCoverView;
    private ImageView mTimerImageView;
    private TextView mTimerTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_secret_chat_activity_chat);

        // Status, stored time and fragment URI are all keyed on this id, and listener callbacks
        // for other targets are ignored by comparing against it.
        mTargetId = getIntent().getStringExtra(Const.TARGET_ID);

        mWaitCoverView = findViewById(R.id.rce_cover_wait);
        mQuitCoverView = findViewById(R.id.rce_cover_quit);

        // The quit cover itself is the click target for leaving the conversation.
        mQuitCoverView.setOnClickListener(mQuitButtonClickListener);

        initActionBar();

        int status = RongIM.getInstance().getEncryptedSessionStatus(this, mTargetId);
        RongIM.getInstance().registerEncSessionListener(mEncryptedSessionListener);
        // Status 1 shows only the wait cover; 4 or 5 shows the quit cover and hides the wait
        // cover; any other value hides the wait cover and leaves the quit cover as the layout sets
        // it.
        if (status == 1) {
            mWaitCoverView.setVisibility(View.VISIBLE);
        } else {
            if (status == 5 || status == 4) {
                mQuitCoverView.setVisibility(View.VISIBLE);
            }
            mWaitCoverView.setVisibility(View.GONE);
        }

        // getSecretChatFragment adds the fragment on first use in its own transaction, and this
        // second transaction then shows it.
        getSupportFragmentManager().beginTransaction().show(getSecretChatFragment()).commit();

        // Receives the UpdateSelfDestructTimeEvent posted when a session is established; paired
        // with the unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    private void initActionBar() {
        actionBar.setActionBar(R.layout.rce_secret_chat_action_bar_chat_activity);

        ImageView backIv = (ImageView) findViewById(R.id.img_back);
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SecretChatActivity.this.finish();
            }
        });

        mTimerImageView = (ImageView) findViewById(R.id.img_timer);
        mTimerTextView = (TextView) findViewById(R.id.tv_timer);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Status is rechecked on each tap, so the timer dialog opens only while it is 3
                // and taps at any other status do nothing.
                int status = RongIM.getInstance().getEncryptedSessionStatus(SecretChatActivity.this, mTargetId);
                if (status != 3) {
                    return;
                }

                AlertDialog dialog = createSettingSelfDestructTimeDialog();
                dialog.show();
            }
        };
        mTimerImageView.setOnClickListener(listener);
        mTimerTextView.setOnClickListener(listener);
        // Runs only after the timer views are found, because refreshActionBar sets their image and
        // text.
        refreshActionBar();
    }

    /**
     * A positive stored time shows the available icon and a label picked by exact match, for
     * example 3600 gives the one-hour string; a positive value other than 10, 30, 60, 3600 or
     * 86400 leaves the label empty. Zero or negative shows the unavailable icon and clears the
     * label.
     */
    private void refreshActionBar() {
        long selfDestructTime = SecretChatTask.getSelfDestructTime(this, mTargetId);
        if (selfDestructTime > 0) {
            mTimerImageView.setImageResource(R.drawable.rce_secret_set_time_available);
            String timeStr = "";
            if(selfDestructTime == 86400) {
                timeStr = getResources().getString(R.string.rce_secret_timer_one_day);
            } else if(selfDestructTime == 3600) {
                timeStr = getResources().getString(R.string.rce_secret_timer_one_hour);
            } else if(selfDestructTime == 60) {
                timeStr = getResources().getString(R.string.rce_secret_timer_one_minute);
            } else if(selfDestructTime == 30) {
                timeStr = getResources().getString(R.string.rce_secret_timer_30_seconds);
            } else if(selfDestructTime == 10) {
                timeStr = getResources().getString(R.string.rce_secret_timer_10_seconds);
            }
            mTimerTextView.setText(timeStr);
        } else {
            mTimerImageView.setImageResource(R.drawable.rce_secret_set_time_unavailable);
            mTimerTextView.setText(null);
        }
    }

    private SecretChatFragment getSecretChatFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        SecretChatFragment chatFragment = (SecretChatFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG_SECRET_CHAT);
        if(chatFragment == null) {
            chatFragment = new SecretChatFragment();

            Uri uri = Uri.parse("rong://" + getApplicationInfo().packageName).buildUpon()
                    .appendPath("conversation")
                    .appendPath(Conversation.ConversationType.ENCRYPTED.getName())
                    .appendQueryParameter("targetId", mTargetId)
                    .build();
            chatFragment.setUri(uri);
            Log.i(TAG, "getSecretChatFragment: --->" + uri);
            fragmentManager.beginTransaction().add(R.id.rce_container_secret_chat, chatFragment, FRAGMENT_TAG_SECRET_CHAT).commitAllowingStateLoss();
        }
        Log.i(TAG, "getSecretChatFragment: -->---->" + chatFragment);
        return chatFragment;
    }

    /**
     * Row i of the picker maps to valueList[i], so the string array entries must line up with
     * these six values in order; a negative stored time keeps row 0 preselected.
     */
    private AlertDialog createSettingSelfDestructTimeDialog() {
        List<String> entryList = Arrays.asList(getResources().getStringArray(
                R.array.rce_secret_dialog_items_set_timer));
        final List<Long> valueList = Arrays.asList(0l, 10l, 30l, 60l, 3600l, 86400L);

        long currentChoice = SecretChatTask.getSelfDestructTime(this, mTargetId);
        int index = 0;
        if(currentChoice >= 0) {
            index = valueList.indexOf(currentChoice);
        }

        PickerDialog.PickerDialogBuilder builder = new PickerDialog.PickerDialogBuilder(this);
        builder.setNegativeText(getResources().getString(R.string.rce_cancel))
                .setPositiveText(getResources().getString(R.string.rce_OK))
                .setList(entryList)
                .setTitle(getResources().getString(R.string.rce_secret_dialog_set_timer_title))
                .setSelectedIndex(index);
        PickerDialog pickerDialog = builder.build();

        pickerDialog.setPositiveClickListener(new PickerDialog.OnButtonClickListener() {
            @Override
            public void onClick(int choice) {
                long currentChoice = valueList.get(choice);
                // Saves through the task and refreshes the label right away instead of waiting for
                // an event; row 0 saves 0, which refreshActionBar shows as unavailable.
                SecretChatTask.getInstance().setSelfDestructTime(mTargetId, currentChoice);
                refreshActionBar();
            }
        });
        return pickerDialog;
    }

    /**
     * EventBus calls this method on the main thread, as its name selects, so refreshActionBar can
     * touch views directly.
     */
    public void onEventMainThread(Event.UpdateSelfDestructTimeEvent event) {
        refreshActionBar();
    }

    private View.OnClickListener mQuitButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Removes the encrypted conversation with no callback and closes the screen without
            // waiting for the result.
            RongIM.getInstance().removeConversation(Conversation.ConversationType.ENCRYPTED, mTargetId, null);
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Unregistering stops session callbacks from reaching the views of a destroyed activity.
        RongIM.getInstance().unRegisterEncSessionListener(mEncryptedSessionListener);
    }

    /**
     * Each handler ignores other targets and posts its view work through runOnUiThread, so view
     * changes run on the main thread whichever thread calls back.
     */
    private RongIMClient.EncryptedSessionConnectionListener mEncryptedSessionListener = new RongIMClient.EncryptedSessionConnectionListener() {
        // A request changes nothing here; the wait cover keeps the state set in onCreate.
        @Override
        public void onEncryptedSessionRequest(String targetId, boolean isSender) {
        }

        // A response for this target only hides the wait cover; the fragment URI and action bar
        // are left for the established event.
        @Override
        public void onEncryptedSessionResponse(String targetId) {
            if (TextUtils.equals(targetId, mTargetId)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mWaitCoverView.setVisibility(View.GONE);
                    }
                });
            }
        }

        // On establishment the fragment is given the same URI as at creation again, and the action
        // bar rereads the stored self-destruct time.
        @Override
        public void onEncryptedSessionEstablished(String targetId) {
            if (TextUtils.equals(targetId, mTargetId)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mWaitCoverView.setVisibility(View.GONE);
                        Uri uri = Uri.parse("rong://" + getApplicationInfo().packageName).buildUpon()
                                .appendPath("conversation")
                                .appendPath(Conversation.ConversationType.ENCRYPTED.getName())
                                .appendQueryParameter("targetId", mTargetId)
                                .build();
                        getSecretChatFragment().setUri(uri);
                        refreshActionBar();
                    }
                });
            }
        }

        @Override
        public void onEncryptedSessionCanceled(final String targetId) {
            if (TextUtils.equals(targetId, mTargetId)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The status is read again on the UI thread, so the wait cover comes back
                        // only if the session is not at status 3 by then.
                        int status = RongIM.getInstance().getEncryptedSessionStatus(SecretChatActivity.this, mTargetId);
                        if(status != 3) {
                            mWaitCoverView.setVisibility(View.VISIBLE);
                        }
                    }
                });

            }
        }

        @Override
        public void onEncryptedSessionTerminated(String targetId) {
            if (TextUtils.equals(targetId, mTargetId)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Termination hides the wait cover, shows the quit cover, collapses the
                        // input extension, empties any typed text and refreshes the bar, which
                        // shows unavailable once the stored time has been cleared.
                        mWaitCoverView.setVisibility(View.GONE);
                        mQuitCoverView.setVisibility(View.VISIBLE);
                        getSecretChatFragment().collapseExtension();
                        // 清空输入框中的内容
                        CharSequence text = getSecretChatFragment().getInputEditText().getText();
                        if (text != null && text.length() > 0) {
                            getSecretChatFragment().getInputEditText().setText(null);
                        }
                        refreshActionBar();
                    }
                });
            }
        }
    };
}
