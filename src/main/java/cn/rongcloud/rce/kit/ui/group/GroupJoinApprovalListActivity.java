/*
 * Lists the group join requests that the approval robot sent to the current user in a private
 * conversation, and lets the user approve each one. onCreate clears the unread state of that
 * conversation and the approval unread count. It then loads one page of the robot's history and
 * keeps only the GroupJoinVerifyNotifyMessage entries. approve adds the request's target users to
 * its group and, on success, records the message UId as true in SharedPreferences. isApproved
 * reads that flag back, which disables the row's button. Approval state is kept only on this
 * device, so approvals made elsewhere are not reflected.
 */
package cn.rongcloud.rce.kit.ui.group;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.provider.GroupJoinVerifyNotifyMessageProvider;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.message.GroupJoinVerifyNotifyMessage;
import cn.rongcloud.rce.lib.model.GroupInviteInfo;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 入群审批列表：审批助手发给群主的入群申请（GroupJoinVerifyNotifyMessage），新的在前。
 * 同意即由群主把被邀请人加入群聊；已处理的申请按消息 uid 记在本地。
 */
public class GroupJoinApprovalListActivity extends BaseActivity {
    /**
     * Only one page of this many robot messages is fetched. Robot messages that are not join
     * requests count against the cap too, so fewer requests than this may appear.
     */
    private static final int HISTORY_COUNT = 100;
    /**
     * Preference file whose keys are message UIds and whose values become true once a request has
     * been approved.
     */
    private static final String PREF_NAME = "rce_group_join_approval";

    private final List<Message> requests = new ArrayList<>();
    /**
     * Used only to build each row's summary text, so rows read the same as the notices in the
     * robot conversation.
     */
    private final GroupJoinVerifyNotifyMessageProvider noticeProvider = new GroupJoinVerifyNotifyMessageProvider();
    private ApprovalAdapter adapter;
    private View emptyView;
    private SharedPreferences approvedPref;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_group_join_approval_list);
        approvedPref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        emptyView = findViewById(R.id.rce_approval_empty);
        adapter = new ApprovalAdapter();
        ((ListView) findViewById(R.id.rce_approval_list)).setAdapter(adapter);

        // The robot id picks out the private conversation that both the unread clearing and the
        // history load act on.
        String robotId = FeatureConfigManager.getInstance().getApprovalRobotId();
        IMTask.IMKitApi.clearMessagesUnreadStatus(Conversation.ConversationType.PRIVATE, robotId, null);
        // The result is ignored. A failure to clear the count does not affect the list.
        GroupTask.getInstance().clearApprovalUnreadCount(new BooleanResultCallback() {
            @Override
            public void onTrueOnUiThread() {
            }
        });
        // The history query runs once per activity creation, so the list does not refresh while
        // the screen stays open.
        IMTask.IMLibApi.getHistoryMessages(Conversation.ConversationType.PRIVATE, robotId, -1, HISTORY_COUNT,
                new RongIMClient.ResultCallback<List<Message>>() {
                    @Override
                    public void onSuccess(List<Message> messages) {
                        requests.clear();
                        if (messages != null) {
                            for (Message message : messages) {
                                // The instanceof filter drops every other kind of robot message,
                                // including any whose content is null, so later casts in approve
                                // and getView always hold.
                                if (message.getContent() instanceof GroupJoinVerifyNotifyMessage) {
                                    requests.add(message);
                                }
                            }
                        }
                        emptyView.setVisibility(requests.isEmpty() ? View.VISIBLE : View.GONE);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode e) {
                        // On error the empty view is shown, but requests and the adapter are left
                        // untouched.
                        emptyView.setVisibility(View.VISIBLE);
                    }
                });
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setOptionVisible(View.GONE);
        actionBar.setTitle(R.string.rce_group_join_approval_title);
    }

    /**
     * Requests default to unapproved. Only a successful approve on this device ever writes true.
     */
    private boolean isApproved(Message message) {
        return approvedPref.getBoolean(message.getUId(), false);
    }

    private void approve(final Message message) {
        // The cast holds because requests only ever receives GroupJoinVerifyNotifyMessage entries.
        final GroupJoinVerifyNotifyMessage content = (GroupJoinVerifyNotifyMessage) message.getContent();
        // All target users from the request are added in one call. Nothing is recorded until the
        // call succeeds, so after a failure toast the button stays enabled and the user can retry.
        GroupTask.getInstance().addMemberToGroup(content.getGroupId(), content.getTargetUserIds(), new SimpleResultCallback<GroupInviteInfo>() {
            @Override
            public void onSuccessOnUiThread(GroupInviteInfo result) {
                // apply saves asynchronously, but the in-memory preferences change at once, so the
                // refresh below already sees the row as approved and disables its button.
                approvedPref.edit().putBoolean(message.getUId(), true).apply();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                Toast.makeText(GroupJoinApprovalListActivity.this, R.string.rce_group_network_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private class ApprovalAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return requests.size();
        }

        @Override
        public Message getItem(int position) {
            return requests.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rce_item_group_join_approval, parent, false);
            }
            // Declared final so the click listener below can approve exactly the message this row
            // was bound to.
            final Message message = getItem(position);
            // 与审批助手会话里这条通知的文字相同
            ((TextView) convertView.findViewById(R.id.rce_approval_content)).setText(noticeProvider.getContentSummary(
                    GroupJoinApprovalListActivity.this, (GroupJoinVerifyNotifyMessage) message.getContent()));
            ((TextView) convertView.findViewById(R.id.rce_approval_time)).setText(
                    new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(message.getSentTime())));
            Button approveButton = (Button) convertView.findViewById(R.id.rce_approval_accept);
            // Button state is derived from the preference on every bind, so recycled rows never
            // carry over another request's state.
            boolean approved = isApproved(message);
            approveButton.setEnabled(!approved);
            approveButton.setText(approved ? R.string.rce_group_join_approved : R.string.rce_group_join_approve);
            // The listener is replaced on each bind because rows are recycled; a stale listener
            // would approve the message the row showed before.
            approveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    approve(message);
                }
            });
            return convertView;
        }
    }
}
