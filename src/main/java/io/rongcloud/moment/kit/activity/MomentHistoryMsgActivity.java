/*
 * Lists the user's past moment comment and mention messages and the feeds they belong to. initData
 * fetches a page of messages, starting after the lastMessage cursor, and getFeedDataByMsg collects
 * their feed ids, fetches those feeds and pairs each message with its feed before handing the
 * pairs to HistoryMsgAdapter. The scrollable flag controls whether reaching the bottom, or tapping
 * the more button, loads the next page, and performanceNoMsg handles empty or failed loads.
 * EventBus delete and update events patch feeds already on screen. Registration with EventBus
 * happens in onCreate and must be undone in onDestroy.
 */
package io.rongcloud.moment.kit.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.rongcloud.rce.kit.ui.widget.WaterMark;

import io.rong.common.RLog;
import io.rong.eventbus.EventBus;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rongcloud.moment.R;
import io.rongcloud.moment.kit.Event;
import io.rongcloud.moment.kit.RongMomentKit;
import io.rongcloud.moment.kit.adapter.HistoryMsgAdapter;
import io.rongcloud.moment.kit.utils.SystemUtils;
import io.rongcloud.moment.kit.views.FeedItemDecoration;
import io.rongcloud.moment.kit.views.NpaLinearLayoutManager;
import io.rongcloud.moment.kit.views.dialogs.ItemListDialog;
import io.rongcloud.moment.kit.views.dialogs.NormalDialog;
import io.rongcloud.moment.lib.RongMomentClient;
import io.rongcloud.moment.lib.message.MomentsCommentMessage;
import io.rongcloud.moment.lib.message.MomentsMentionMessage;
import io.rongcloud.moment.lib.model.FeedBean;
import io.rongcloud.moment.lib.model.FeedStatus;
import io.rongcloud.moment.lib.model.HistoryMsgData;
import io.rongcloud.moment.lib.net.MomentErrorCode;
import io.rongcloud.moment.lib.net.callback.MomentCallback;
import io.rongcloud.moment.lib.net.callback.MomentUICallback;

import java.util.ArrayList;
import java.util.List;

/**
 * 展示历史的动态消息（评论、提及）
 */
public class MomentHistoryMsgActivity extends BaseActivity implements View.OnClickListener, HistoryMsgAdapter.OnItemClickListener, HistoryMsgAdapter.OnItemLongClickListener {

    private final String TAG = MomentHistoryMsgActivity.class.getSimpleName();

    /**
     * Intent extra giving the size of the first page only; later pages always request 20.
     */
    public static final String KEY_HISTORY_MESSAGE_COUNT = "history_message_count";
    private View title;
    private View viewNoMsg;
    private RecyclerView recyclerView;
    private TextView tvTitle;
    private View btnBack;
    private TextView tvOption;
    private HistoryMsgAdapter adapter;
    private NpaLinearLayoutManager manager;
    private RelativeLayout rlMoreMsg;
    /**
     * True only after a page has been shown and more may follow; set false as a load starts so
     * further idle scroll events cannot issue a second request for the same page.
     */
    private boolean scrollable = false;
    private RelativeLayout containerView;

    /**
     * Paging cursor: the last message of the most recent page, whose id starts the next request.
     */
    private Message lastMessage;
    private boolean isOpenWaterMark;
    /**
     * Used for the watermark text and passed on to the detail screen with the watermark flag.
     */
    private String phoneNum;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rcm_activity_history_comment_list);
        isOpenWaterMark = getIntent().getBooleanExtra("is_moment_open_water_mark", false);
        phoneNum = getIntent().getStringExtra("user_mobile_phone_num");

        //清除消息盒子的未读消息
        RongMomentClient.getInstance().clearUnReadMessage();

        // Needed for the onEventMainThread handlers below; the matching unregister is in
        // onDestroy.
        EventBus.getDefault().register(this);

        initView();

        setMomentHistoryWaterMark();

        initData(false);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initView() {
        containerView = (RelativeLayout) findViewById(R.id.layout_history_moment_container);
        viewNoMsg = findViewById(R.id.tv_no_msg);
        rlMoreMsg = (RelativeLayout) findViewById(R.id.rl_more_msg);
        // Loads the next page on tap and clears scrollable so a scroll reaching the bottom cannot
        // start a second load meanwhile.
        rlMoreMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlMoreMsg.setVisibility(View.GONE);
                initData(true);
                scrollable = false;
            }
        });

        title = findViewById(R.id.layout_title);

        tvTitle = (TextView) findViewById(R.id.title);
        tvTitle.setText(getResources().getString(R.string.rc_moment_my_posts));
        btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);

        tvOption = (TextView) findViewById(R.id.text_view_action);
        tvOption.setText(R.string.rc_moment_clear_message);
        tvOption.setTextColor(getResources().getColorStateList(R.color.rcm_select_color_publish));
        tvOption.setVisibility(View.VISIBLE);
        tvOption.setEnabled(true);
        tvOption.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.history_msg_recycler_view);
        manager = new NpaLinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new FeedItemDecoration(this));
        adapter = new HistoryMsgAdapter();
        adapter.init(this, isOpenWaterMark);
        adapter.setItemClickListener(this);
        adapter.setItemLongClickListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                //获取底部item是最后一条的 position
                int lastVisiblePosition = manager.findLastCompletelyVisibleItemPosition();
                int itemCount = adapter.getItemCount();
                // Fires only when the last item is fully visible, e.g. with 20 items the last
                // completely visible position must be 19.
                if (lastVisiblePosition + 1 == itemCount) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && scrollable) {
                        // The footer shown here is removed when the feeds arrive or in
                        // performanceNoMsg.
                        adapter.addFootView();
                        scrollable = false;
                        initData(true);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    private void setMomentHistoryWaterMark() {
        if (isOpenWaterMark) {
            RongMomentKit.getInstance().getUserInfo(RongIMClient.getInstance().getCurrentUserId(), new RongMomentKit.UserInfoProvider.UserInfoCallback() {
                @Override
                public void getUserInfoCallback(UserInfo userInfo) {
                    if (userInfo != null) {
                        String userName;
                        // The watermark text is the user name plus the last four characters of the
                        // phone number, or of the user id when no phone number was passed;
                        // substring(length - 4) needs at least four characters.
                        if (!TextUtils.isEmpty(phoneNum)) {
                            //如果手机号不为空拿手机尾号
                            userName = userInfo.getName() + phoneNum.substring(phoneNum.length() - 4);
                        } else {
                            //如果手机号为空尾号为UserId后4位
                            userName = userInfo.getName() + userInfo.getUserId().substring(userInfo.getUserId().length() - 4);
                        }
                        WaterMark waterMark = new WaterMark
                                .Builder(MomentHistoryMsgActivity.this)
                                .setContent(userName).build();
                        // The watermark bitmap becomes the container background, so it sits behind
                        // the whole list.
                        containerView.setBackground(waterMark.getBitmapDrawable());
                    }
                }
            });

        }
    }


    @Override
    public void onItemClicked(FeedBean feedBean) {
        // A detail screen opens only for a feed with a known status that is not DELETED and with a
        // creator id; anything else shows the deleted-feed dialog instead.
        if (feedBean.getFeedStatus() != null && feedBean.getFeedStatus() != FeedStatus.DELETED && !TextUtils.isEmpty(feedBean.getCreatorId())) {
            Intent intent = new Intent(this, DetailMomentActivity.class);
            intent.putExtra("is_moment_open_water_mark", isOpenWaterMark);
            intent.putExtra("user_mobile_phone_num", phoneNum);
            intent.putExtra("feed", feedBean);
            startActivity(intent);
        } else {
            NormalDialog dialog = new NormalDialog();
            dialog.showConfirmDialog(this, getString(R.string.rc_moment_feed_deleted), getString(R.string.rc_moment_confirm), true, null);
        }
    }

    @Override
    public void onItemLongClicked(FeedBean feedBean, final Message message, final int position) {
        ItemListDialog itemListDialog = new ItemListDialog();
        itemListDialog.addItem(getResources().getString(R.string.rc_moment_comment_delete), new ItemListDialog.OnDialogItemClickListener() {
            @Override
            public void onItemClick() {
                // The row is removed locally before the stored message is deleted, and the null
                // callback means the deletion result is not checked.
                adapter.removeData(position);
                RongMomentClient.getInstance().deleteHistoryByMessageId(message.getMessageId(), null);
            }
        });
        itemListDialog.show(getFragmentManager(), "");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        } else if (v.getId() == R.id.text_view_action) {
            String msg = getResources().getString(R.string.rc_moment_tips_clear_msg);
            String left = getResources().getString(R.string.rc_moment_cancel);
            String right = getResources().getString(R.string.rc_moment_clear_message);
            NormalDialog normalDialog = new NormalDialog();
            normalDialog.showNormalDialog(this, msg, left, right, true, new NormalDialog.DialogCallback() {
                @Override
                public void onOkClick() {
                    // On success the list is emptied, the clear action disabled and the empty view
                    // shown; on failure nothing on screen changes.
                    RongMomentClient.getInstance().clearHistoryMessage(new MomentCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean aBoolean) {
                            adapter.clearData();
                            tvOption.setEnabled(false);
                            viewNoMsg.setVisibility(View.VISIBLE);
                            rlMoreMsg.setVisibility(View.GONE);
                        }

                        @Override
                        public void onFail(MomentErrorCode errorCode) {
                        }
                    });
                }
            });

        }
    }

    private void initData(final boolean loadMore) {
        // Until a page has arrived, lastMessage is null and -1 is passed as the message id.
        int messageId = -1;
        int count;
        if (loadMore) {
            count = 20;
        } else {
            count = getIntent().getIntExtra(KEY_HISTORY_MESSAGE_COUNT, 20);
        }
        if (lastMessage != null) {
            messageId = lastMessage.getMessageId();
        }
        RongMomentClient.getInstance().getMomentMessage(count, messageId, new MomentCallback<List<Message>>() {
            @Override
            public void onSuccess(List<Message> list) {
                // A null or empty page ends loading through performanceNoMsg; lastMessage is then
                // left unchanged.
                if (list == null || list.size() <= 0) {
                    performanceNoMsg();
                    return;
                }
                getFeedDataByMsg(loadMore, list);
                // The cursor moves to this page's last message once the feed request has been
                // started.
                lastMessage = list.get(list.size() - 1);
            }

            @Override
            public void onFail(MomentErrorCode errorCode) {
                RLog.e(TAG, "initData get unread msg error" + errorCode);
                performanceNoMsg();
            }
        });
    }

    private void getFeedDataByMsg(final boolean loadMore, final List<Message> messages) {
        // Ids are added in message order; a message that is neither a comment nor a mention adds
        // no id.
        final List<Long> feedIds = new ArrayList<>();
        for (Message message : messages) {
            MessageContent messageContent = message.getContent();
            if (messageContent instanceof MomentsCommentMessage) {
                MomentsCommentMessage commentMsg = (MomentsCommentMessage) messageContent;
                feedIds.add(commentMsg.getFeedId());
            }

            if (messageContent instanceof MomentsMentionMessage) {
                MomentsMentionMessage mentionMessage = (MomentsMentionMessage) messageContent;
                feedIds.add(mentionMessage.getFeedId());
            }

        }

        RongMomentClient.getInstance().getFeedsByFeedIds(feedIds, new MomentUICallback<List<FeedBean>>() {
            @Override
            public void onSuccessOnUiThread(List<FeedBean> list) {
                List<HistoryMsgData> historyData = new ArrayList<>();
                if (list != null && list.size() > 0) {
                    // Walks feedIds and list together; list keeps feedIds' order but lacks the
                    // deleted feeds, so a pair is kept only when the feed ids match.
                    for (int i = 0, j = 0; i < feedIds.size() && j < list.size(); i++) {
                        // Example: feedIds [5, 7, 9] and list [5, 9] pair i=0 with j=0, skip i=1
                        // because 7 is not 9, then pair i=2 with j=1; messages.get(i) uses the
                        // same index i.
                        FeedBean feedBean = list.get(j);
                        if (feedBean != null && feedIds.get(i) == feedBean.getFeedId()) {
                            HistoryMsgData data = new HistoryMsgData();
                            data.setMessage(messages.get(i));
                            data.setFeedBean(feedBean);
                            historyData.add(data);
                            j++;
                        }
                    }
                } else {
                    performanceNoMsg();
                    return;
                }
                adapter.removeFootView();
                // A later page is appended and re-enables paging; the first page replaces the
                // data.
                if (loadMore) {
                    adapter.addData(historyData);
                    scrollable = true;
                } else {
                    if (historyData.size() == 0) {
                        performanceNoMsg();
                    }
                    adapter.setData(historyData);
                    // Estimates the list height as rows times the row dimension plus the title
                    // height, e.g. 12 rows of 150px and a 144px title give 1944, which reaches a
                    // 1920px screen, so bottom-scroll paging is enabled and the more button
                    // hidden; a shorter list leaves scrollable false.
                    int mRvHeight = historyData.size() * getResources().getDimensionPixelSize(R.dimen.moment_dimens_size_50) + title.getHeight();
                    if (mRvHeight >= SystemUtils.getScreenHeight(MomentHistoryMsgActivity.this)) {
                        scrollable = true;
                        rlMoreMsg.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * 对评论\删除动态事件进行处理
     */

    public void onEventMainThread(Event.DeleteFeedEvent event) {
        // Every row sharing the feed id is marked DELETED and redrawn, so a later tap on it shows
        // the deleted dialog.
        int itemCount = this.adapter.getItemCount();
        for (int loop = 0; loop < itemCount; loop++) {
            FeedBean data = adapter.getData(loop).getFeedBean();
            if (event.feedId == data.getFeedId()) {
                data.setFeedStatus(FeedStatus.DELETED);
                adapter.notifyItemChanged(loop);
            }
        }
    }

    /**
     * Only the comment list is copied from the event's feed into each matching row before
     * redrawing.
     */
    public void onEventMainThread(Event.UpdateFeedEvent event) {
        int itemCount = this.adapter.getItemCount();
        for (int loop = 0; loop < itemCount; loop++) {
            FeedBean data = adapter.getData(loop).getFeedBean();
            if (event.feed.getFeedId() == data.getFeedId()) {
                data.setComments(event.feed.getComments());
                adapter.notifyItemChanged(loop);
            }
        }
    }

    /**
     * Stops paging and removes the footer; the empty view and the disabled clear action appear
     * only when no rows remain, so a failed later page keeps the rows already shown.
     */
    private void performanceNoMsg() {
        rlMoreMsg.setVisibility(View.GONE);
        adapter.removeFootView();
        scrollable = false;
        if (adapter.getItemCount() == 0) {
            viewNoMsg.setVisibility(View.VISIBLE);
            tvOption.setEnabled(false);
        }
    }

}
