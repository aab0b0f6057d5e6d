/*
 * Shows a group's notice to any member and lets the owner edit and publish it. onCreate loads the
 * GroupInfo, shows the notice through showNotice, and reveals the edit button only when the
 * current user is the group's manager. The button acts according to editing: the first press calls
 * setEditing(true), and the next calls publish. On success, publish leaves edit mode and shows the
 * new text stamped with the local time.
 */
package cn.rongcloud.rce.kit.ui.group;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.model.GroupInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 群公告：所有成员可查看；群主可编辑并发布（发布后以群公告消息通知全体成员）
 */
public class GroupNoticeActivity extends BaseActivity {
    private String groupId;
    private TextView contentTextView;
    private TextView timeTextView;
    private TextView emptyTextView;
    private EditText editText;
    private Button editButton;
    /**
     * Decides whether the next button press starts editing or publishes.
     */
    private boolean editing;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_group_notice);
        groupId = getIntent().getStringExtra(Const.GROUP_ID);
        contentTextView = (TextView) findViewById(R.id.rce_notice_content);
        timeTextView = (TextView) findViewById(R.id.rce_notice_time);
        emptyTextView = (TextView) findViewById(R.id.rce_notice_empty);
        editText = (EditText) findViewById(R.id.rce_notice_edit);
        editButton = (Button) findViewById(R.id.rce_notice_edit_button);
        // Stays hidden until the loaded group info shows the current user is the manager.
        editButton.setVisibility(View.GONE);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editing) {
                    publish();
                } else {
                    setEditing(true);
                }
            }
        });
        GroupTask.getInstance().getGroupInfo(groupId, new SimpleResultCallback<GroupInfo>() {
            @Override
            public void onSuccessOnUiThread(GroupInfo info) {
                // With no group info, the views keep their layout defaults and the edit button
                // stays hidden.
                if (info == null) {
                    return;
                }
                showNotice(info.getNotice(), info.getNoticeUpdateDt());
                // Calls equals on the current user id, so that id must be non-null here.
                if (IMTask.IMKitApi.getCurrentUserId().equals(info.getManagerId())) {
                    editButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setOptionVisible(View.GONE);
        actionBar.setTitle(R.string.rce_group_notice);
    }

    private void showNotice(String notice, long updateTime) {
        // The empty check decides visibility for the content and placeholder views together;
        // exactly one of them is ever shown.
        boolean empty = TextUtils.isEmpty(notice);
        contentTextView.setText(notice);
        contentTextView.setVisibility(empty ? View.GONE : View.VISIBLE);
        emptyTextView.setVisibility(empty ? View.VISIBLE : View.GONE);
        // The time is shown only for a non-empty notice with a positive timestamp; a zero or
        // negative time hides it.
        if (!empty && updateTime > 0) {
            timeTextView.setVisibility(View.VISIBLE);
            timeTextView.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(updateTime)));
        } else {
            timeTextView.setVisibility(View.GONE);
        }
    }

    private void setEditing(boolean editing) {
        this.editing = editing;
        if (editing) {
            // The editor starts from the text currently on screen, which is empty when there is no
            // notice yet.
            editText.setText(contentTextView.getText());
            // Places the cursor after the existing text.
            editText.setSelection(editText.getText().length());
            editText.setVisibility(View.VISIBLE);
            contentTextView.setVisibility(View.GONE);
            emptyTextView.setVisibility(View.GONE);
            editButton.setText(R.string.rce_group_notice_publish);
            Utils.showKeyBoard(this, editText);
        } else {
            editText.setVisibility(View.GONE);
            editButton.setText(R.string.rce_group_notice_edit);
        }
    }

    private void publish() {
        // The trimmed text is sent even when empty, so publishing a blank editor clears the notice
        // and brings back the placeholder.
        final String notice = editText.getText().toString().trim();
        GroupTask.getInstance().updateGroupNotice(groupId, notice, new BooleanResultCallback() {
            @Override
            public void onTrueOnUiThread() {
                Utils.closeKeyBoard(GroupNoticeActivity.this, editText);
                setEditing(false);
                // The shown update time comes from the local clock, not from the server.
                showNotice(notice, System.currentTimeMillis());
                Toast.makeText(GroupNoticeActivity.this, R.string.rce_group_notice_published, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFalseOnUiThread(RceErrorCode errorCode) {
                // A failure keeps edit mode and the typed text, so the owner can press publish
                // again.
                Toast.makeText(GroupNoticeActivity.this, R.string.rce_group_network_error, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
