/*
 * Lists the user's encrypted conversations, swapping between a list fragment and an empty-state
 * fragment that share one container. Which one is visible is decided from the encrypted
 * conversation list fetched on every resume, switched to empty when a removal leaves none, and
 * switched to the list when an encrypted message arrives through EventBus. The action bar option
 * fetches staff ids and opens the screen for starting a new secret chat, passing those ids as
 * uncheckable.
 */
package cn.rongcloud.rce.kit.secretchat.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.secretchat.fragment.EmptySecretChatListFragment;
import cn.rongcloud.rce.kit.secretchat.fragment.SecretChatListFragment;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.lib.OrganizationTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.log.RceLog;

import io.rong.common.RLog;
import io.rong.eventbus.EventBus;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.Event;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.List;

public class SecretChatListActivity extends BaseActivity {
    private static final String TAG = SecretChatListActivity.class.getSimpleName();
    private static final String TAG_CHAT_LIST = "SecretChatListFragment";
    private static final String TAG_EMPTY_CHAT_LIST = "EmptySecretChatListFragment";

    /**
     * Set in onCreate; every fragment lookup and transaction goes through it.
     */
    private FragmentManager mFragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        RceLog.e(TAG, "");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_secret_chat_activity_chat_list);

        EventBus.getDefault().register(this);
        mFragmentManager = getSupportFragmentManager();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fetched again on each resume so that returning from another screen reflects
        // conversations created or removed there; a null or empty list, or an error, shows the
        // empty fragment.
        RongIM.getInstance().getConversationList(new RongIMClient.ResultCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> conversations) {
                if (conversations != null && conversations.size() > 0) {
                    showSecretChatList();
                } else {
                    showEmptySecretChatList();
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
                RLog.e(TAG, "getConversationList error: " + e.getMessage());
                showEmptySecretChatList();
            }
        }, Conversation.ConversationType.ENCRYPTED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Both fragments are added to container_chat_list under their own tags, so which one is seen
     * is decided only by show and hide.
     */
    private SecretChatListFragment getSecretChatListFragment() {
        FragmentManager fragmentManager = mFragmentManager;
        SecretChatListFragment listFragment = (SecretChatListFragment) fragmentManager.findFragmentByTag(TAG_CHAT_LIST);
        if (listFragment == null) {
            listFragment = new SecretChatListFragment();
            Uri uri = Uri.parse("rong://" + getApplicationInfo().packageName).buildUpon()
                    .appendPath("conversationlist")
                    .appendQueryParameter(Conversation.ConversationType.ENCRYPTED.getName(), "false")
                    .build();
            listFragment.setUri(uri);
            fragmentManager.beginTransaction().add(R.id.container_chat_list, listFragment, TAG_CHAT_LIST).commitAllowingStateLoss();
        }
        return listFragment;
    }

    private EmptySecretChatListFragment getEmptySecretChatListFragment() {
        FragmentManager fragmentManager = mFragmentManager;
        EmptySecretChatListFragment emptyFragment = (EmptySecretChatListFragment) fragmentManager.findFragmentByTag(TAG_EMPTY_CHAT_LIST);
        if (emptyFragment == null) {
            emptyFragment = new EmptySecretChatListFragment();
            fragmentManager.beginTransaction().add(R.id.container_chat_list, emptyFragment, TAG_EMPTY_CHAT_LIST).commitAllowingStateLoss();
        }
        return emptyFragment;
    }

    @Override
    public void onCreateActionBar(BaseActivity.ActionBar actionBar) {
        super.onCreateActionBar(actionBar);

        actionBar.setTitle(R.string.rce_secret_chat);
        actionBar.setOptionDrawable(getResources().getDrawable(R.drawable.rce_ic_nav_option_add));
    }

    @Override
    public void onOptionClick() {
        super.onOptionClick();
        loadUncheckableStaffIds();
    }

    /**
     * The ids arrive asynchronously and the next screen opens only in the success callback on the
     * UI thread; the cast requires the returned list to be an ArrayList.
     */
    private void loadUncheckableStaffIds() {
                OrganizationTask.getInstance().getAllExecutiveIdsExceptFriends(new SimpleResultCallback<List<String>>() {
            @Override
            public void onSuccessOnUiThread(List<String> staffIds) {
                Intent intent = new Intent(SecretChatListActivity.this, CreateSecretChatActivity.class);
                intent.putStringArrayListExtra("uncheckable_ids",
                        (ArrayList<String>) staffIds);
                SecretChatListActivity.this.startActivity(intent);
            }
        });
    }

    /**
     * Only the empty state is handled here: while conversations remain, the list stays visible,
     * and an error leaves the screen unchanged.
     */
    public void onEventMainThread(Event.ConversationRemoveEvent event) {
        // 没有剩余的密聊会话时显示空页面
        RongIM.getInstance().getConversationList(new RongIMClient.ResultCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> conversations) {
                if (conversations == null || conversations.size() == 0) {
                    showEmptySecretChatList();
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {

            }
        }, Conversation.ConversationType.ENCRYPTED);
    }

    /**
     * An encrypted message means at least one conversation exists, so the list is shown; messages
     * of other conversation types are ignored.
     */
    public void onEventMainThread(Message message) {
        if (message.getConversationType() == Conversation.ConversationType.ENCRYPTED) {
            showSecretChatList();
        }
    }

    /**
     * Each getter may first add its fragment in its own transaction; this transaction then shows
     * one and hides the other, allowing state loss so it can run from async callbacks after state
     * is saved.
     */
    private void showSecretChatList() {
        mFragmentManager.beginTransaction()
                .show(getSecretChatListFragment())
                .hide(getEmptySecretChatListFragment())
                .commitAllowingStateLoss();
    }

    private void showEmptySecretChatList() {
        mFragmentManager.beginTransaction()
                .show(getEmptySecretChatListFragment())
                .hide(getSecretChatListFragment())
                .commitAllowingStateLoss();
    }
}
