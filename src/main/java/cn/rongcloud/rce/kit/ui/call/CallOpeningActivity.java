/*
 * 发起通话：shows who will be called (Const.ADD_MEMBERS) and lets the user choose a voice call, a
 * video call or a conference call. One member gets a one-to-one call, several a multi-person call.
 */
package cn.rongcloud.rce.kit.ui.call;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.call.conference.ConferenceAction;
import cn.rongcloud.rce.kit.ui.call.conference.ConferenceCallActivity;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.conference.ConferenceCallClient;
import cn.rongcloud.rce.lib.model.StaffInfo;

import java.util.ArrayList;

public class CallOpeningActivity extends BaseActivity implements View.OnClickListener {
    /** 多人通话的媒体类型 */
    public static final int MEDIA_TYPE_AUDIO = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    /**
     * Set in onCreate and never null after it. An empty list makes every button just close the
     * screen.
     */
    private ArrayList<String> members;
    private TextView membersView;
    /**
     * Filled in the order the lookups answer, not the order of members. A member whose lookup
     * fails never appears in the text.
     */
    private final ArrayList<String> names = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_call_opening);
        members = getIntent().getStringArrayListExtra(Const.ADD_MEMBERS);
        if (members == null) {
            members = new ArrayList<>();
        }
        membersView = (TextView) findViewById(R.id.tv_call_members);
        findViewById(R.id.btn_call_audio).setOnClickListener(this);
        findViewById(R.id.btn_call_video).setOnClickListener(this);
        findViewById(R.id.btn_call_conference).setOnClickListener(this);
        // Makes one lookup per id, and each success redraws the whole line. For example, three
        // successful lookups show "A、B、C", in the order the answers arrived.
        for (String id : members) {
            UserTask.getInstance().getStaffInfo(id, new SimpleResultCallback<StaffInfo>() {
                @Override
                public void onSuccessOnUiThread(StaffInfo staffInfo) {
                    names.add(staffInfo.getName());
                    membersView.setText(TextUtils.join("、", names));
                }
            });
        }
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setTitle(R.string.rce_call_opening);
        actionBar.setOptionVisible(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Without members there is nobody to call, so any button closes the screen without
        // starting anything.
        if (members.isEmpty()) {
            finish();
            return;
        }
        boolean started;
        if (v.getId() == R.id.btn_call_audio) {
            started = startCall(MEDIA_TYPE_AUDIO);
        } else if (v.getId() == R.id.btn_call_video) {
            started = startCall(MEDIA_TYPE_VIDEO);
        } else {
            // Only one conference may run at a time. When one is active, a toast is shown and the
            // screen stays open.
            if (ConferenceCallClient.getInstance().isConferenceCallActive()) {
                Toast.makeText(this, R.string.rce_conference_call_active, Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(this, ConferenceCallActivity.class);
            intent.putStringArrayListExtra(Const.ADD_MEMBERS, members);
            intent.putExtra(Const.CONFERENCE_ACTION, ConferenceAction.ACTION_CONFERENCE_INITIATOR.getValue());
            startActivity(intent);
            started = true;
        }
        // A one-to-one start that returns false leaves the screen open so the user can choose
        // again.
        if (started) {
            finish();
        }
    }

    private boolean startCall(int mediaType) {
        // Exactly one member starts a one-to-one call, and its success comes from CallContext. Two
        // or more start a multi-person call with the given media type, which always counts as
        // started. Size zero cannot reach here because onClick returns first.
        if (members.size() == 1) {
            return mediaType == MEDIA_TYPE_AUDIO
                    ? CallContext.startSingleAudioCall(this, members.get(0))
                    : CallContext.startSingleVideoCall(this, members.get(0));
        }
        CallContext.startMultiCall(this, members, mediaType);
        return true;
    }
}
