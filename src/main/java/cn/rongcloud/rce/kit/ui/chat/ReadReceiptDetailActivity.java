/*
 * Splits a group message's members into read and unread lists, using the user ids in the message's
 * read receipt, and shows one list at a time under two tabs that show counts. The member list
 * loads in the background. refresh redraws both tabs and the adapter from the two lists and
 * showRead. It is called once at startup, when both lists are still empty, again when the load
 * finishes, and on each tab tap.
 */
package cn.rongcloud.rce.kit.ui.chat;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.group.GroupMemberAdapter;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.model.GroupMemberInfo;

import io.rong.imlib.model.Message;
import io.rong.imlib.model.ReadReceiptInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 群消息的回执详情：按“未读”/“已读”两栏列出群成员（不含发送者）
 */
public class ReadReceiptDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Filled only by the load callback. The message's sender is left out of both lists.
     */
    private final List<GroupMemberInfo> readMembers = new ArrayList<>();
    private final List<GroupMemberInfo> unreadMembers = new ArrayList<>();
    private TextView readTab;
    private TextView unreadTab;
    private GroupMemberAdapter adapter;
    /**
     * The screen opens on the unread tab.
     */
    private boolean showRead = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_read_receipt_detail);
        readTab = (TextView) findViewById(R.id.rce_read_tab);
        unreadTab = (TextView) findViewById(R.id.rce_unread_tab);
        readTab.setOnClickListener(this);
        unreadTab.setOnClickListener(this);
        adapter = new GroupMemberAdapter();
        ((ListView) findViewById(R.id.rce_receipt_list)).setAdapter(adapter);

        final Message message = getIntent().getParcelableExtra(Const.MESSAGE);
        if (message == null) {
            // Without a message there is nothing to split, so the screen closes, and the return
            // stops the rest of onCreate from running.
            finish();
            return;
        }
        ReadReceiptInfo info = message.getReadReceiptInfo();
        // A missing receipt or a missing map becomes an empty map, so every member other than the
        // sender is listed as unread.
        final HashMap<String, Long> respondUsers = info == null || info.getRespondUserIdList() == null
                ? new HashMap<String, Long>() : info.getRespondUserIdList();
        GroupTask.getInstance().getGroupMemberList(message.getTargetId(), new SimpleResultCallback<List<GroupMemberInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<GroupMemberInfo> members) {
                readMembers.clear();
                unreadMembers.clear();
                if (members != null) {
                    for (GroupMemberInfo member : members) {
                        // Example: members A, B and C, sender A, and a map holding only B give
                        // read = [B] and unread = [C].
                        if (member.getMemberId().equals(message.getSenderUserId())) {
                            continue;
                        }
                        if (respondUsers.containsKey(member.getMemberId())) {
                            readMembers.add(member);
                        } else {
                            unreadMembers.add(member);
                        }
                    }
                }
                refresh();
            }
        });
        // This runs before the load finishes, so the tabs show counts of 0 and the unread tab is
        // selected right away.
        refresh();
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setOptionVisible(View.GONE);
        actionBar.setTitle(R.string.rce_read_receipt_detail_title);
    }

    @Override
    public void onClick(View v) {
        // Any click that does not come from the read tab selects the unread tab.
        showRead = v.getId() == R.id.rce_read_tab;
        refresh();
    }

    private void refresh() {
        readTab.setText(getString(R.string.rce_read_receipt_read_count, readMembers.size()));
        unreadTab.setText(getString(R.string.rce_read_receipt_unread_count, unreadMembers.size()));
        readTab.setSelected(showRead);
        unreadTab.setSelected(!showRead);
        // The adapter is given the chosen list itself, and each later refresh passes it again.
        adapter.setMembers(showRead ? readMembers : unreadMembers);
    }
}
