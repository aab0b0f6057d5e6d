/*
 * Shows the list of incoming friend requests. It loads the list from FriendTask into
 * NewFriendsListAdapter, and shows an empty-state view when there are none. Opening the screen
 * clears the unread request count. EventBus events reload the list, update one row in place, or
 * close the screen, and the subscription lives from onCreate to onDestroy.
 */
package cn.rongcloud.rce.kit.ui.contact;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.lib.FriendTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.FriendRequestInfo;

import io.rong.eventbus.EventBus;

import java.util.List;

public class NewFriendsListActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private RelativeLayout rlEmptyResult;
    private ImageView imgEmpty;
    private TextView tvEmpty;
    private NewFriendsListAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_friends_list);
        // Registers before the first load so that request events arriving during loading still
        // reach the handlers below.
        EventBus.getDefault().register(this);
        initView();
        initData();
        // Clears the unread friend-request count with no callback, so its result is not observed
        // here.
        FriendTask.getInstance().clearFriendRequestUnreadCount(null);
    }

    private void initView() {
        rlEmptyResult = (RelativeLayout) findViewById(R.id.empty_result);
        imgEmpty = (ImageView) findViewById(R.id.img_empty);
        tvEmpty = (TextView) findViewById(R.id.text_empty);

        findViewById(R.id.divider_1).setVisibility(View.GONE);
        recyclerView = (RecyclerView) this.findViewById(R.id.list_friends);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new NewFriendsListAdapter();
        adapter.init(this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Can run many times, once from onCreate and again from several event handlers. Each
     * successful non-empty load replaces the adapter's contents rather than appending.
     */
    private void initData() {

        FriendTask.getInstance().getFriendRequestList(new SimpleResultCallback<List<FriendRequestInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<FriendRequestInfo> result) {
                if (result != null && result.size() > 0) {
                    // the empty view may be showing from an earlier load
                    recyclerView.setVisibility(View.VISIBLE);
                    rlEmptyResult.setVisibility(View.GONE);
                    adapter.addDatas(result);
                } else {
                    recyclerView.setVisibility(View.GONE);
                    rlEmptyResult.setVisibility(View.VISIBLE);

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rlEmptyResult.getLayoutParams();
                    layoutParams.topMargin = getResources().getDimensionPixelOffset(R.dimen.rce_dimen_size_120);
                    rlEmptyResult.setLayoutParams(layoutParams);
                    imgEmpty.setBackgroundResource(R.drawable.rce_ic_no_friend_request);
                    tvEmpty.setText(R.string.rce_tips_no_friend_request);
                }
            }
        });
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setOptionVisible(View.GONE);
        actionBar.setTitle(R.string.rce_new_friends);
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the register call in onCreate, so the destroyed activity no longer receives
        // events.
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus calls onEventMainThread methods on the main thread. Here the list is reloaded only
     * when the event carries a non-zero unread count.
     */
    public void onEventMainThread(Event.FriendRequestEvent event) {
        if (event.getRequestUnreadCount() != 0) {
            initData();
        }
    }

    public void onEventMainThread(Event.BackToConversationListEvent event) {
        finish();
    }

    /**
     * Updates the matching row in place instead of reloading the whole list.
     */
    public void onEventMainThread(Event.FriendAcceptRequestEvent event) {
        adapter.onFriendRequestAccepted(event.getUserId());
    }

    /**
     * An empty or null alias triggers no reload.
     */
    public void onEventMainThread(Event.AliasChangedEvent event) {
        if (!TextUtils.isEmpty(event.getAlias())) {
            initData();
        }
    }

    public void onEventMainThread(Event.StaffInfoUpdateEvent event) {
        initData();
    }

    public void onEventMainThread(Event.FriendRequestUpdateEvent event) {
        initData();
    }

}
