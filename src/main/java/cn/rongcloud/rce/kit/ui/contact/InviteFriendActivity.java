/*
 * Screen for composing and sending a friend invitation to the user whose id arrives in the
 * launching intent. The message box is prefilled from the current user's own staff name. The Send
 * title button checks the network and guards against double taps before calling
 * FriendTask.inviteFriend. When the invite succeeds and the screen was opened from an existing
 * friend request, that request is marked as invited and a FriendRequestUpdateEvent is posted on
 * the EventBus so other screens can refresh.
 */
package cn.rongcloud.rce.kit.ui.contact;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.FriendTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.FriendStatus;
import cn.rongcloud.rce.lib.model.StaffInfo;

import io.rong.eventbus.EventBus;

public class InviteFriendActivity extends BaseActivity {

    private static final String TAG = "InviteFriendActivity";

    private TextView tvRightTitle;
    private ImageView imgBack;
    private TextView tvNavTitle;
    private EditText edContent;
    private ImageView imgClear;
    /**
     * Id of the incoming friend request this invite answers; empty or null when the screen was not
     * opened from a request.
     */
    private String requestId;
    /**
     * Target user of the invitation, read from Const.USER_ID.
     */
    private String userId;

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_invite_firend);
        userId = getIntent().getStringExtra(Const.USER_ID);
        requestId = getIntent().getStringExtra(Const.REQUEST_ID);
        edContent = (EditText) findViewById(R.id.rce_edit_content);
        // Current user's cached staff info; its name fills the rce_i_am template as the default
        // message.
        StaffInfo info = CacheTask.getInstance().getMyStaffInfo();

        edContent.setText(String.format(getString(R.string.rce_i_am), info.getName()));
        // Places the cursor after the prefilled text so typing appends to it.
        edContent.setSelection(edContent.length());
        imgClear = (ImageView) findViewById(R.id.iv_clear);
        imgClear.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Clears the whole message; an empty message is still sent as an empty string by
                // doInviteFriend.
                edContent.setText(null);
            }
        });
    }

    @Override public void onCreateActionBar(ActionBar actionBar) {
        View actionBarView = actionBar.setActionBar(R.layout.rce_title_invite);
        tvRightTitle = (TextView) actionBarView.findViewById(R.id.rce_right_title);
        imgBack = (ImageView) actionBarView.findViewById(R.id.rce_img_back);
        tvNavTitle = (TextView) actionBarView.findViewById(R.id.rce_tv_title);
        tvRightTitle.setText(R.string.rce_send);
        tvNavTitle.setText(R.string.rce_verification_request);
        tvRightTitle.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Offline taps show a toast and never reach the server call.
                if (!Utils.isNetWorkAvailable(InviteFriendActivity.this)) {
                    Toast.makeText(InviteFriendActivity.this, R.string.rce_tips_net_work_error,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // A second tap within the fast-click window is dropped, so one invite is sent per
                // burst of taps.
                if (Utils.isFastDoubleClick()) {
                    return;
                }
                doInviteFriend();
            }
        });

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Sends the current text as the invitation message and handles the outcome on the UI thread.
     */
    private void doInviteFriend() {
        FriendTask.getInstance()
                .inviteFriend(userId, edContent.getText().toString(), new BooleanResultCallback() {
                    @Override public void onTrueOnUiThread() {
                        Toast.makeText(InviteFriendActivity.this,
                                R.string.rce_request_friend_success, Toast.LENGTH_SHORT).show();
                        // finish only schedules the close, so the request update below still runs
                        // in this callback.
                        finish();
                        // Only an invite that answers an existing request updates that request's
                        // status and notifies listeners.
                        if (!TextUtils.isEmpty(requestId)) {
                            FriendTask.getInstance()
                                    .updateFriendRequestStatus(requestId, FriendStatus.INVITE);
                            EventBus.getDefault().post(new Event.FriendRequestUpdateEvent());
                        }
                    }

                    @Override public void onFalseOnUiThread(RceErrorCode error) {
                        // An already existing friendship is reported to the user as success and
                        // closes the screen, without touching the request status.
                        if (error.equals(RceErrorCode.FRIEND_ALREADY_CREATED)) {
                            Toast.makeText(InviteFriendActivity.this,
                                    R.string.rce_request_friend_success, Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            // Any other error keeps the screen open so the user can retry.
                            RceLog.d(TAG, "invite friend failed " + error);
                            Toast.makeText(InviteFriendActivity.this,
                                    R.string.rce_operation_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
}
