/*
 * Shows a group reached through a scanned QR code and lets the user join it. onCreate decodes a
 * group id from the "INTENT_JOIN_RESULT" extra, asks the server for that group and fills in the
 * portrait, name and member count. The join button is enabled only when that request returns a
 * non-null group, so join() runs only after groupId and groupInfo are both set. join() then either
 * reports that a join request was sent or opens the group chat and finishes with RESULT_OK.
 */
package cn.rongcloud.rce.kit.ui.group;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.qrcode.qrcodemanager.QRCodeManager;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.model.GroupInfo;
import cn.rongcloud.rce.lib.model.GroupInviteInfo;

import io.rong.imkit.widget.AsyncImageView;

/**
 * 扫描群二维码后、尚未入群时显示的页面：群头像、群名、人数和“加入群聊”。
 * 直接入群成功则打开群聊并返回 RESULT_OK；群开启了入群验证时提示已提交申请。
 */
public class JoinGroupStatusActivity extends BaseActivity {
    /**
     * Stays null when the extra is empty, and is empty when decoding yields nothing; in both cases
     * the screen shows the invalid-code text.
     */
    private String groupId;
    /**
     * Set from the server callback and may be null; join() reads its name, which is possible only
     * because the button is enabled just for a non-null result.
     */
    private GroupInfo groupInfo;
    private Button joinButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_join_group_status);
        final AsyncImageView portrait = (AsyncImageView) findViewById(R.id.rce_group_portrait);
        final TextView nameTextView = (TextView) findViewById(R.id.rce_group_name);
        final TextView countTextView = (TextView) findViewById(R.id.rce_group_member_count);
        joinButton = (Button) findViewById(R.id.rce_join_group);
        // Disabled until the group info arrives, so a tap cannot reach join() while groupInfo is
        // still unset.
        joinButton.setEnabled(false);

        String qrResult = getIntent().getStringExtra("INTENT_JOIN_RESULT");
        groupId = TextUtils.isEmpty(qrResult) ? null : QRCodeManager.getGroupIdByEncodeString(qrResult);
        if (TextUtils.isEmpty(groupId)) {
            nameTextView.setText(R.string.rce_group_qrcode_invalid);
            // Returning here skips both the request and the click listener, so the button stays
            // disabled.
            return;
        }
        GroupTask.getInstance().getGroupInfoFromServer(groupId, null, new SimpleResultCallback<GroupInfo>() {
            @Override
            public void onSuccessOnUiThread(GroupInfo info) {
                groupInfo = info;
                // A null group is handled like a failed lookup: the invalid-code text is shown and
                // the button stays disabled.
                if (info == null) {
                    nameTextView.setText(R.string.rce_group_qrcode_invalid);
                    return;
                }
                portrait.setAvatar(info.getPortraitUrl(), R.drawable.rce_ic_group_portrait);
                nameTextView.setText(info.getName());
                countTextView.setText(getString(R.string.rce_member_count, info.getMemberCnt()));
                joinButton.setEnabled(true);
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                // The button is not re-enabled on failure, so this screen offers no retry.
                nameTextView.setText(R.string.rce_group_qrcode_invalid);
            }
        });
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                join();
            }
        });
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setOptionVisible(View.GONE);
        actionBar.setTitle(R.string.rce_join_group_title);
    }

    private void join() {
        // Disabled while the request is pending so repeated taps send only one join; only the
        // failure path re-enables it.
        joinButton.setEnabled(false);
        GroupTask.getInstance().joinGroup(groupId, new SimpleResultCallback<GroupInviteInfo>() {
            @Override
            public void onSuccessOnUiThread(GroupInviteInfo inviteInfo) {
                // The group needs approval, so the user is not a member yet; finishing without
                // setResult leaves the caller with RESULT_CANCELED.
                if (inviteInfo != null && inviteInfo.getNeedJoinPermit()) {
                    Toast.makeText(JoinGroupStatusActivity.this, R.string.rce_group_join_request_sent, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                // Direct join succeeded: the chat opens first, then RESULT_OK tells the caller the
                // user is now in the group.
                IMTask.IMKitApi.startGroupChat(JoinGroupStatusActivity.this, groupId, groupInfo.getName());
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                // Re-enabled so the user can retry; every error code is shown as a network error.
                joinButton.setEnabled(true);
                Toast.makeText(JoinGroupStatusActivity.this, R.string.rce_group_network_error, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
