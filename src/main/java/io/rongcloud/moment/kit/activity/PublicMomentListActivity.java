/*
 * Shows the public moments feed as a RecyclerView whose rows are inherited mItemList entries: a
 * header row first, then feed rows sorted by feed id from newest to oldest, and sometimes a footer
 * or empty row last. The first page is read from the local database, and then topRefresh rebuilds
 * the whole list from the server. Scrolling to the bottom pages more from the database, falling
 * back to the server once the database is exhausted. New comments and comment deletions are shown
 * before the server answers and are reverted on failure, while praise changes are applied only
 * after the server succeeds. One comment box is shared by all feeds: mCurrentFeedPosition picks
 * its target feed and mCommentDrafts keeps unsent text per feed id. The EventBus and moment-update
 * observer registrations made in onCreate are removed in onDestroy.
 */
package io.rongcloud.moment.kit.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import io.rong.common.RLog;
import io.rong.eventbus.EventBus;
import io.rong.imlib.model.UserInfo;
import io.rongcloud.moment.R;
import io.rongcloud.moment.kit.Const;
import io.rongcloud.moment.kit.Event;
import io.rongcloud.moment.kit.RongMomentKit;
import io.rongcloud.moment.kit.adapter.ItemType;
import io.rongcloud.moment.kit.adapter.MomentItemModel;
import io.rongcloud.moment.kit.adapter.PublicMomentAdapter;
import io.rongcloud.moment.kit.adapter.viewholder.BaseFeedViewHolder;
import io.rongcloud.moment.kit.adapter.viewholder.PublicHeaderViewHolder;
import io.rongcloud.moment.kit.listener.OnMomentClickListener;
import io.rongcloud.moment.kit.utils.SystemUtils;
import io.rongcloud.moment.kit.views.CommentInputEditText;
import io.rongcloud.moment.kit.views.CommentInputView;
import io.rongcloud.moment.kit.views.PCPopupWindows;
import io.rongcloud.moment.kit.views.dialogs.ItemListDialog;
import io.rongcloud.moment.kit.views.dialogs.NormalDialog;
import io.rongcloud.moment.lib.IUpdateMomentObserver;
import io.rongcloud.moment.lib.RongMomentClient;
import io.rongcloud.moment.lib.model.CommentBean;
import io.rongcloud.moment.lib.model.CommentIdData;
import io.rongcloud.moment.lib.model.CommentType;
import io.rongcloud.moment.lib.model.FeedBean;
import io.rongcloud.moment.lib.model.FeedBeansSection;
import io.rongcloud.moment.lib.model.FeedStatus;
import io.rongcloud.moment.lib.model.MediaData;
import io.rongcloud.moment.lib.net.MomentErrorCode;
import io.rongcloud.moment.lib.net.callback.MomentUICallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the adapter's item click listener, the comment box's send listener and a moment-update
 * observer, so all row, comment box and unread-count callbacks arrive here.
 */
public class PublicMomentListActivity extends BaseMomentListActivity implements
                                                                                                  IUpdateMomentObserver, PublicMomentAdapter.OnItemClickListener, CommentInputView.OnClickListener {

    private static final String TAG = PublicMomentListActivity.class.getSimpleName();
    private CommentInputView mCommentInputView;
    private PublicMomentAdapter mAdapter;
    /**
     * User id the next comment replies to. Null means a plain comment, which is sent with an empty
     * reply-to id. It is set by tapping someone else's comment and cleared by touching the list or
     * pressing back in the comment box.
     */
    private String mReplyToId;
    /**
     * Adapter position of the feed that the popup, comment box and drafts act on. It starts at 0,
     * the header position, until a feed callback sets it.
     */
    private int mCurrentFeedPosition = 0;
    /**
     * Maps an adapter position to the pixel top its row had when its content was expanded, so
     * collapsing can scroll back to that offset.
     */
    private HashMap<Integer, Integer> mExpandRecords = new HashMap<>();
    /**
     * Unsent comment text, keyed by the feed id written as a decimal string. It lives only in
     * memory while this activity exists.
     */
    private Map<String, String> mCommentDrafts = new HashMap<>();
    /**
     * Set from the server's end flag. Once true, bottomRefresh stops loading and the empty or end
     * state is shown.
     */
    private boolean isReallyEnd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //请求无标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature has to be called before any content view is set, so it stays ahead
        // of super.onCreate.
        super.onCreate(savedInstanceState);
        // Registering makes the onEventMainThread methods below receive feed, delete, cover and
        // user info events. The matching unregister is in onDestroy.
        EventBus.getDefault().register(this);

        // The watermark flag and phone number must be read from the intent before the views and
        // data are set up, and before the watermark check below.
        handleIntent();
        initView();
        initData();
        //监听朋友圈刷新事件
        RongMomentClient.getInstance().addMomentUpdateObserver(this);
        //获取朋友圈消息数量
        RongMomentClient.getInstance().notifyUnReadMessage();
        if (isOpenWaterMark) {
            setMomentListWaterMark();
        }

    }

    @Override
    protected void onPause() {
        // Hiding the box also stores any typed text as a draft and closes the soft keyboard before
        // the screen loses focus.
        hideCommentInputView();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Undoes the observer registration made in onCreate, so update callbacks stop reaching a
        // destroyed activity.
        RongMomentClient.getInstance().removeMomentUpdateObserver(this);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Reads the launch settings only from an ACTION_VIEW intent that carries a data URI. Any other
     * launch leaves the inherited isOpenWaterMark and phoneNum unchanged.
     */
    private void handleIntent() {
        Intent intent = getIntent();
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri data = intent.getData();
            if (data != null) {
                // Boolean.parseBoolean returns true only for the text "true" in any letter case. A
                // missing parameter yields false.
                isOpenWaterMark = Boolean.parseBoolean(data.getQueryParameter("is_moment_open_water_mark"));
                phoneNum = data.getQueryParameter("user_mobile_phone_num");
            }
        }
    }

    private void initView() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mAdapter = new PublicMomentAdapter(mItemList, this);
        mRecyclerView.setAdapter(mAdapter);
        // Any touch on the list closes the comment box and drops a pending reply target. Returning
        // false keeps the touch going to the RecyclerView, so scrolling still works.
        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideCommentInputView();
                mReplyToId = null;
                return false;
            }
        });

        mCommentInputView = (CommentInputView) findViewById(R.id.comment_input);
        // Pressing back inside the comment box closes it and drops the reply target, the same way
        // a list touch does.
        mCommentInputView.getEditText().setOnBackPressedListener(new CommentInputEditText.OnBackPressedListener() {
            @Override
            public boolean onBackPressed() {
                hideCommentInputView();
                mReplyToId = null;
                return false;
            }
        });
        mCommentInputView.setOnClickListener(this);
        mCommentInputView.setOnTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Cuts text beyond the configured limit. If the cut splits a surrogate pair, the
                // leftover high surrogate is removed as well. Example with a limit of 5 and a
                // 7-char text whose emoji sits at indexes 4 and 5: chars 5 and 6 are deleted,
                // index 4 is then a lone high surrogate, so it is deleted too and 4 chars remain.
                // Deleting from s runs this watcher again, but the text is then within the limit,
                // so it stops.
                int maxChars = getResources().getInteger(R.integer.rcm_max_chars_count_comment);
                if (s.length() > maxChars) {
                    char[] cutChars = new char[2];
                    cutChars[0] = s.charAt(maxChars - 1);
                    cutChars[1] = s.charAt(maxChars);
                    s.delete(maxChars, s.length());
                    if (Character.isLowSurrogate(cutChars[1])
                            && Character.isSurrogatePair(cutChars[0], cutChars[1])) {
                        //删除左半部分代理对
                        s.delete(s.length() - 1, s.length());
                    }

                    String limitCharsMsg =
                            PublicMomentListActivity.this.getResources().getString
                                    (R.string.rc_moment_limit_chars_for_comment, maxChars);
                    SystemUtils
                            .showMomentToast(PublicMomentListActivity.this, limitCharsMsg);
                }
            }
        });


        setTitleView(getResources().getString(R.string.rc_moment_name));

        // The create button opens the new-feed screen under Const.REQUEST_CODE_CREATE_FEED.
        setOptionView(getResources().getDrawable(R.drawable.rc_create_feed_button_selector), new
                OnImageButtonClick() {
                    @Override
                    public void onClick() {
                        Intent intent = new Intent(PublicMomentListActivity.this,
                                CreateNewFeedActivity.class);
                        startActivityForResult(intent, Const.REQUEST_CODE_CREATE_FEED);
                    }
                });
    }

    @Override
    protected void initData() {
        resetFeedDataList();
        //朋友圈返回列表第一项是封面背景
        offsetIndex = 0;
        //获取头部数据
        addHeaderItem(RongMomentClient.getInstance().getCurrentUserId());
        //第一次加载头部从本地取出数据。
        RongMomentClient.getInstance().getPublicFeedsFromDB(offsetIndex, countDbRecord, new
                MomentUICallback<List<FeedBean>>() {
                    @Override
                    public void onSuccessOnUiThread(List<FeedBean> feedBeans) {
                        RLog.d(TAG, "initData() - Feeds from Db - size() = " + feedBeans.size() + ", offsetIndex = " + offsetIndex);
                        if (feedBeans.size() > 0) {
                            // The offset grows by the requested page size countDbRecord, not by
                            // the number of records returned. For example, with countDbRecord 20
                            // and 7 records returned, the offset moves from 0 to 20.
                            offsetIndex += countDbRecord;
                            addNewFeedData(feedBeans);
                        } else {
                            // With an empty database, isReallyEnd still holds its default false,
                            // because no server answer has arrived yet.
                            handlePublicEmptyFeed(isReallyEnd);
                        }
                        mAdapter.notifyDataSetChanged();

                        RongMomentClient.getInstance().notifyUnReadMessage();
                        //启动成功联网更新
                        topRefresh();
                    }

                    @Override
                    public void onFailOnUiThread(MomentErrorCode errorCode) {
                        topRefresh();
                    }
                });
    }

    @Override
    protected void topRefresh() {
        super.topRefresh();
        //获取最新纪录
        RongMomentClient.getInstance().getPublicFeedsFromServer(0, -1, true, new MomentUICallback<FeedBeansSection>() {
            @Override
            public void onSuccessOnUiThread(FeedBeansSection feedBeansSection) {
                List<FeedBean> feedBeans = feedBeansSection.getFeedBeans();
                int size = feedBeans.size();
                RLog.d(TAG, "topRefresh() - Feeds from Server - size() = " + size);

                // The end flag has to be stored before handlePublicEmptyFeed and bottomRefresh
                // read it.
                isReallyEnd = feedBeansSection.isEnd();
                //重新加载数据。

                resetFeedDataList();
                // The server page size is added to offsetIndex right after the reset, so later
                // database paging continues after this page.
                offsetIndex += size;
                //获取头部数据
                addHeaderItem(RongMomentClient.getInstance().getCurrentUserId());//朋友圈返回列表第一项是封面背景
                //重新加载数据。
                addNewFeedData(feedBeans);
                handlePublicEmptyFeed(isReallyEnd);
                // A full redraw is needed because every row was rebuilt.
                mAdapter.notifyDataSetChanged();
                //刷新完毕
                stopLoadingAnimation();
                //清除未读消息
                RongMomentKit.getInstance().clearMomentUpdate();
            }

            @Override
            public void onFailOnUiThread(MomentErrorCode errorCode) {
                RLog.d(TAG, "getPublicFeedsFromServer - errorCode: " + errorCode);
                //刷新完毕
                stopLoadingAnimation();
            }
        });

    }

    /**
     * 朋友圈内容更新时刷新对应条目
     */
    public void onEventMainThread(Event.UpdateFeedEvent event) {
        if (event.feed != null) {
            for (int i = mItemList.size() - 1; i >= 0; i--) {
                if (mItemList.get(i).getFeedBean() != null && event.feed.getFeedId() == mItemList.get(i).getFeedBean().getFeedId()) {
                    mItemList.get(i).setFeedBean(event.feed);
                    mAdapter.notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    /**
     * Removes the row of the deleted feed and animates just that removal. mFeedBeanList is left
     * unchanged.
     */
    public void onEventMainThread(Event.DeleteFeedEvent event) {
        for (int i = mItemList.size() - 1; i >= 0; i--) {
            FeedBean item = mItemList.get(i).getFeedBean();
            if (item != null && item.getFeedId() == event.feedId ) {
                mItemList.remove(i);
                mAdapter.notifyItemRemoved(i);
                break;
            }
        }
    }

    public void onEventMainThread(Event.ChangedCoverEvent event) {
        // The header shows the new cover at once. For covers not changed from the private list, it
        // is also saved to the server, and a failure there only shows a toast while the new cover
        // stays on screen.
        refreshHeaderCover(event.coverUrl);
        if (!event.isPrivateActivity) {
            RongMomentClient.getInstance().setMomentCover(event.coverUrl, new MomentUICallback<Long>() {

                @Override
                public void onSuccessOnUiThread(Long aLong) {
                    RLog.d(TAG, "Modifying cover is OK");
                }

                @Override
                public void onFailOnUiThread(MomentErrorCode errorCode) {
                    SystemUtils.showMomentToast(getApplicationContext(), getResources().getString(R.string.rc_moment_change_cover_failed));
                    RLog.e(TAG, "Modifying cover is failed");

                }
            });
        }
    }

    /**
     * Stores the new user info in the kit cache and redraws all rows, so names and portraits that
     * come from the cache are updated.
     */
    public void onEventMainThread(UserInfo userInfo) {
        RongMomentKit.getInstance().refreshUserInfoCache(userInfo);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }


    /**
     * 点击头部封面
     */
    @Override
    public void onCoverClicked(View v) {
        // Offers one action, changing the cover. The false extra tells ChangeCoverActivity that it
        // was opened from the public list.
        ItemListDialog itemListDialog = new ItemListDialog();
        itemListDialog.addItem(getResources().getString(R.string.rc_moment_change_cover),
                new ItemListDialog.OnDialogItemClickListener() {
                    @Override
                    public void onItemClick() {
                        Intent intent = new Intent(PublicMomentListActivity.this,
                                ChangeCoverActivity.class);
                        intent.putExtra("change_cover_from_private_moment_list_activity",
                                false);
                        startActivity(intent);
                    }
                });
        itemListDialog.show(getFragmentManager(), "");
    }

    @Override
    public void onPopUpWindowClicked(PCPopupWindows pcPopupWindows, int feedPosition) {
        mCurrentFeedPosition = feedPosition;
        String myId = RongMomentClient.getInstance().getCurrentUserId();
        List<CommentBean> commentBeans = mAdapter.getItem(feedPosition).getComments();
        boolean hasPraised = false;
        for (CommentBean comment : commentBeans) {
            if (comment.getCommentType() == CommentType.PRAISE && comment.getReplyFromId().equals
                    (myId)) {
                hasPraised = true;
                break;
            }
        }
        if (hasPraised) {
            pcPopupWindows.showCancelPraise();
        } else {
            pcPopupWindows.showPraise();
        }
    }

    @Override
    public void onContentLongClicked(String title) {
        ItemListDialog dialog = new ItemListDialog();
        final String text = title;
        dialog.addItem(getResources().getString(R.string.rc_moment_copy),
                new ItemListDialog.OnDialogItemClickListener() {
                    @Override
                    public void onItemClick() {
                        SystemUtils.copyToClipboard(PublicMomentListActivity.this, text);
                    }
                });

        dialog.show(getFragmentManager(), "");
    }

    @Override
    public void onCommentButtonClicked(int feedPosition) {
        // An offset of 0 is recorded for the layout adjustment done when the keyboard opens. This
        // handler does not set mCurrentFeedPosition, so the draft lookup and the later send use
        // the last stored position, such as the one set by onPopUpWindowClicked.
        setAdjustPosition(feedPosition, 0);
        showCommentInputView();
        String commentTitle = getResources().getString(R.string.rc_moment_comment);
        mCommentInputView.getEditText().setHint(commentTitle);
    }


    @Override
    public void onCommentItemClicked(int feedPosition, long commentId, int distanceToBottom) {
        if (isKeyBoardShow()) {
            adjustViewWhenKeyBoardShow(distanceToBottom);
        } else {
            setAdjustPosition(feedPosition, distanceToBottom);
        }
        mCurrentFeedPosition = feedPosition;
        List<CommentBean> comments = mAdapter.getItem(feedPosition).getComments();
        String myId = RongMomentClient.getInstance().getCurrentUserId();
        CommentBean clickedComment = null;
        // Finds the tapped comment by its id among the comments of this feed.
        for (CommentBean comment : comments) {
            if (comment.getCommentId() == commentId) {
                clickedComment = comment;
                break;
            }
        }
        if (myId.equals(clickedComment.getReplyFromId())) {
            final CommentBean finalClickedComment = clickedComment;
            ItemListDialog itemListDialog = new ItemListDialog();
            itemListDialog.addItem(getResources().getString(R.string.rc_moment_comment_delete),
                    new ItemListDialog.OnDialogItemClickListener() {
                        @Override
                        public void onItemClick() {
                            // The comment disappears before the server call. On failure it is
                            // added back with List.add, so it may move to the end of the comment
                            // list.
                            removeCommentLocal(feedPosition, finalClickedComment);
                            long feedId= mAdapter.getItem(feedPosition).getFeedId();
                            RongMomentClient.getInstance().deleteComment(feedId, commentId,
                                    new MomentUICallback<Boolean>() {
                                        @Override
                                        public void onSuccessOnUiThread(Boolean aBoolean) {
                                            RLog.i(TAG, "remove comment success");
                                        }

                                        @Override
                                        public void onFailOnUiThread(MomentErrorCode errorCode) {
                                            RLog.i(TAG, "remove comment fail : " + errorCode.getCode());
                                            addCommentLocal(feedPosition, finalClickedComment);
                                        }
                                    });
                        }
                    });
            itemListDialog.show(getFragmentManager(), "");
        } else {
            mReplyToId = clickedComment.getReplyFromId();
            showCommentInputView();
            String replyText = getResources().getString(R.string.rc_reply);
            String replyColon = getResources().getString(R.string.rc_reply_colon);
            // The hint shows the cached display name. Without a cached entry it falls back to the
            // raw user id.
            UserInfo userInfo = RongMomentKit.getInstance().getUserInfoFromCache(clickedComment.getReplyFromId());
            if (userInfo == null) {
                mCommentInputView.getEditText().setHint(replyText + clickedComment.getReplyFromId() + replyColon);
            } else {
                mCommentInputView.getEditText().setHint(replyText + userInfo.getName() + replyColon);
            }
        }
    }

    @Override
    public void onCommentItemLongClicked(String text) {
        ItemListDialog dialog = new ItemListDialog();
        final String finalText = text;
        dialog.addItem(getResources().getString(R.string.rc_moment_copy),
                new ItemListDialog.OnDialogItemClickListener() {
                    @Override
                    public void onItemClick() {
                        SystemUtils.copyToClipboard(PublicMomentListActivity.this, finalText);
                    }
                });
        dialog.show(getFragmentManager(), "");
    }

    @Override
    public void onPraiseButtonClicked(int feedPosition) {
        String myId = RongMomentClient.getInstance().getCurrentUserId();
        CommentBean myPraise = null;
        boolean hasPraised = false;
        for (CommentBean comment : mAdapter.getItem(feedPosition).getComments()) {
            if (comment.getCommentType() == CommentType.PRAISE && comment.getReplyFromId().equals
                    (myId)) {
                myPraise = comment;
                hasPraised = true;
                break;
            }
        }

        if (hasPraised) {
            long feedId = mAdapter.getItem(feedPosition).getFeedId();
            long commentId = myPraise.getCommentId();
            final CommentBean finalMyPraise = myPraise;
            // Cancelling deletes the found praise by its comment id and removes that same object
            // locally once the server agrees.
            RongMomentClient.getInstance().deleteComment(feedId, commentId, new MomentUICallback<Boolean>() {
                @Override
                public void onSuccessOnUiThread(Boolean aBoolean) {
                    RLog.i(TAG, "remove praise success");
                    removeCommentLocal(feedPosition, finalMyPraise);
                }

                @Override
                public void onFailOnUiThread(MomentErrorCode errorCode) {
                    RLog.i(TAG, "remove praise fail : " + errorCode.getCode());
                }
            });
        } else {
            // A new praise has no text and an empty reply-to id. The returned CommentIdData is
            // only logged, and the local bean is added as built here.
            final CommentBean praise = new CommentBean();
            praise.setFeedId(mAdapter.getItem(feedPosition).getFeedId());
            praise.setCommentType(CommentType.PRAISE);
            praise.setReplyFromId(myId);
            praise.setReplyToId("");
            RongMomentClient.getInstance().publishComment(praise, new MomentUICallback<CommentIdData>() {
                @Override
                public void onSuccessOnUiThread(CommentIdData commentIdData) {
                    RLog.i(TAG, "praise success : " + commentIdData);
                    addCommentLocal(feedPosition, praise);
                }

                @Override
                public void onFailOnUiThread(MomentErrorCode errorCode) {
                    RLog.i(TAG, "praise fail : " + errorCode.getCode());
                    // Only a deleted-feed error tells the user. Other errors are just logged.
                    if (errorCode == MomentErrorCode.DELETED_FEED) {
                        SystemUtils.showMomentToast(PublicMomentListActivity.this, getResources().getString(R.string.rc_moment_feed_deleted));
                    }
                }
            });
        }
    }

    @Override
    public void onNameOrPortraitClicked(View view, String userId) {
        hideCommentInputView();
        OnMomentClickListener listener = RongMomentKit.getInstance().getOnMomentClick();
        if (listener != null) {
            // 调用自定义用户信息展示页面
            listener.onClick(view, userId);
        }
    }

    @Override
    public void onHeaderPortraitClick() {
        // Opens the current user's own moment list and passes on the watermark settings this
        // screen received.
        Intent intent = new Intent(this, PrivateMomentListActivity.class);
        intent.putExtra("USER_ID", RongMomentClient.getInstance().getCurrentUserId());
        intent.putExtra("is_moment_open_water_mark", isOpenWaterMark);
        intent.putExtra("user_mobile_phone_num", phoneNum);
        this.startActivity(intent);

    }

    @Override
    public void onContentExpandClick(int position, boolean isExpand) {
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        if (isExpand) {
            View view = linearLayoutManager.findViewByPosition(position);
            int top = view.getTop();
            mExpandRecords.put(position, top);
        } else {
            linearLayoutManager.scrollToPositionWithOffset(position, mExpandRecords.get
                    (position));
            mExpandRecords.remove(position);
        }
    }

    @Override
    public void onContainerItemClicked(int feedPosition, int position, String url) {
        // Collects the URL of every media item of the feed. The tapped index picks which URL the
        // picture viewer shows first.
        List<MediaData> mediaData = mItemList.get(feedPosition).getFeedBean().getContentBean().getMediaData();
        ArrayList<String> imageUrls = new ArrayList<>();
        for (MediaData imageData : mediaData) {
            imageUrls.add(imageData.getUrl());
        }
        Intent intent = new Intent(PublicMomentListActivity.this, ScanPicturesActivity.class);
        intent.putStringArrayListExtra("image_uri_all", imageUrls);
        intent.putExtra("image_uri_current", imageUrls.get(position));
        startActivity(intent);
        hideCommentInputView();
    }

    @Override
    public void onSendBtnClicked(String text) {
        final CommentBean commentBean = new CommentBean();
        commentBean.setCommentContent(text);
        commentBean.setFeedId(mAdapter.getItem(mCurrentFeedPosition).getFeedId());
        commentBean.setReplyFromId(RongMomentClient.getInstance().getCurrentUserId());
        // A null reply target means a plain comment, so an empty string is sent.
        commentBean.setReplyToId(mReplyToId == null ? "" : mReplyToId);
        commentBean.setCommentType(CommentType.COMMENT);

        addCommentLocal(mCurrentFeedPosition, commentBean);
        // hideCommentInputView still sees the sent text and stores it as a draft. The removal
        // below must follow it, or the sent text would reappear next time.
        hideCommentInputView();
        String draftKey = mAdapter.getItem(mCurrentFeedPosition).getFeedId() + "";
        mCommentDrafts.remove(draftKey);

        // The position is captured because mCurrentFeedPosition can change before the callback
        // runs.
        final int position = mCurrentFeedPosition;
        RongMomentClient.getInstance().publishComment(commentBean, new MomentUICallback<CommentIdData>() {
            @Override
            public void onSuccessOnUiThread(CommentIdData commentIdData) {
                RLog.i(TAG, "comment success : " + commentIdData);
            }

            @Override
            public void onFailOnUiThread(MomentErrorCode errorCode) {
                RLog.i(TAG, "comment fail : " + errorCode.getCode());
                removeCommentLocal(position, commentBean);
                if (errorCode == MomentErrorCode.DELETED_FEED) {
                    SystemUtils.showMomentToast(PublicMomentListActivity.this, getResources().getString(R.string.rc_moment_feed_deleted));
                }
            }
        });

    }

    @Override
    public void onDeleteFeedClicked(int feedPosition) {
        showConfirmDialog(feedPosition);
    }

    @Override
    public void onMessageUnReadClicked(int count) {
        RLog.i(TAG, "onMessageUnReadClicked()");

        Intent intent = new Intent();
        intent.putExtra("history_message_count", count);
        intent.putExtra("is_moment_open_water_mark", isOpenWaterMark);
        intent.putExtra("user_mobile_phone_num", phoneNum);
        intent.setClass(this, MomentHistoryMsgActivity.class);
        startActivity(intent);
    }

    @Override
    public void onUnReadMsgCountChanged(String ownId, int count) {

        //顶部的头像刷新
        PublicHeaderViewHolder viewHolder = (PublicHeaderViewHolder)
                mRecyclerView.findViewHolderForAdapterPosition(0);

        if (viewHolder != null) {
            viewHolder.showUnReadMsg(ownId, count);
            RLog.i(TAG, "onUnReadMsgCountChanged() - " +
                    "" + "creatorId" + ":" + ownId + " " + "count" + ":" + count);
        }
        // 消息提醒控件的刷新
        if (mCurrentFeedPosition != 0) {
            RecyclerView.ViewHolder holder = mRecyclerView
                    .findViewHolderForAdapterPosition(mCurrentFeedPosition);
            // instanceof is false for null, so this check also covers a feed row that is off
            // screen.
            if (holder != null && holder instanceof BaseFeedViewHolder) {
                ((BaseFeedViewHolder) holder).updateUnReadMsgCount(count);
            }
        }

    }

    @Override
    public void onCommendsUpdate(CommentBean commendUpdate) {
        updateFeedBeanComments(commendUpdate);
    }

    @Override
    public void onMomentUpdate(String momentUpdate) {

    }

    /**
     * Shows the box with any saved draft for the current feed and puts the caret after the draft's
     * last character. The soft keyboard opens only when the emoji panel is gone.
     */
    private void showCommentInputView() {
        mCommentInputView.setVisibility(View.VISIBLE);
        CommentInputEditText editText = mCommentInputView.getEditText();
        String draftKey = mAdapter.getItem(mCurrentFeedPosition).getFeedId() + "";
        String content = mCommentDrafts.get(draftKey);
        if (content != null) {
            editText.setText(content);
            editText.setSelection(editText.length());
        }

        if (mCommentInputView.getEmojiViewVisibility() == View.GONE) {
            SystemUtils.showSoftKeyboard(this, editText);
        }
    }

    /**
     * Before the box is cleared, any non-empty text is saved as the draft of the current feed. A
     * null feed at that position skips the draft. The box is emptied on every call, so nothing is
     * carried over to another feed.
     */
    private void hideCommentInputView() {
        CommentInputEditText editText = mCommentInputView.getEditText();
        FeedBean feed = mAdapter.getItem(mCurrentFeedPosition);
        if (feed != null && !TextUtils.isEmpty(editText.getText().toString())) {
            String draftKey = feed.getFeedId() + "";
            mCommentDrafts.put(draftKey, editText.getText().toString());
        }

        mCommentInputView.setVisibility(View.GONE);
        editText.setText("");
        SystemUtils.hideSoftKeyboard(this, editText);
    }

    /**
     * Builds the delete confirmation. Only the confirm button calls deleteFeed, and cancelling
     * leaves the row as it is.
     */
    private void showConfirmDialog(final int position) {
        NormalDialog dialog = new NormalDialog();
        String title = getResources().getString(R.string.rc_moment_feed_delete_for_sures);
        String cancel = getResources().getString(R.string.rc_moment_cancel);
        String enter = getResources().getString(R.string.rc_moment_comment_delete);
        dialog.showNormalDialog(this, title, cancel, enter, true,
                new NormalDialog.DialogCallback() {
                    @Override
                    public void onOkClick() {
                        deleteFeed(position);
                    }
                });
    }

    /**
     * The row is marked deleted in the UI straight away. It is switched back to its feed type
     * when the server answers false or the call fails, unless the feed is already deleted there.
     */
    private void deleteFeed(final int feedPosition) {

        //将此Item status 设置为删除状态
        mItemList.get(feedPosition).setItemType(ItemType.TYPE_DELETE.getType());

        // Redraws the row in its deleted state before the server call.
        mAdapter.notifyItemChanged(feedPosition);
        RongMomentClient.getInstance().deleteFeed(mItemList.get(feedPosition).getFeedBean().getFeedId(), new MomentUICallback<Boolean>() {

            @Override
            public void onSuccessOnUiThread(Boolean aBoolean) {

                if (!aBoolean) {// 删除失败将删除标记改回
                    // The row type goes back to the value of the feed type, the same value
                    // addNewFeedData uses when it builds a row.
                    mItemList.get(feedPosition).setItemType(mItemList.get(feedPosition).getFeedBean().getFeedType().getValue());
                    mAdapter.notifyItemChanged(feedPosition);
                    SystemUtils.showMomentToast(PublicMomentListActivity.this, getResources().getString(R.string.rc_moment_feed_delete_failed));
                }
            }

            @Override
            public void onFailOnUiThread(MomentErrorCode errorCode) {
                if (errorCode == MomentErrorCode.DELETED_FEED) {
                    return;
                }
                mItemList.get(feedPosition).setItemType(mItemList.get(feedPosition).getFeedBean().getFeedType().getValue());
                mAdapter.notifyItemChanged(feedPosition);
                SystemUtils.showMomentToast(PublicMomentListActivity.this, getResources().getString(R.string.rc_moment_feed_delete_failed));
            }
        });
    }

    /**
     * Adds the comment to every row with the same feed id, because the loop does not stop at the
     * first match. A praise is skipped when that user already has a praise on the feed, so
     * repeated notices do not double it. Other comments are always appended. Synchronized on this
     * activity.
     */
    private synchronized void updateFeedBeanComments(CommentBean insertedOrDeletedCommend) {
        long feedId = insertedOrDeletedCommend.getFeedId();
        RLog.i(TAG, "updateFeedBeanComments feedId = " + feedId);
        for (int i = 0; i < mItemList.size(); i++) {
            if (mItemList.get(i).getFeedBean() != null &&
                    feedId == mItemList.get(i).getFeedBean().getFeedId()) {
                boolean contained = false;
                if (insertedOrDeletedCommend.getCommentType() == CommentType.PRAISE) {
                    for (CommentBean comment : mItemList.get(i).getFeedBean()
                            .getComments()) {
                        if (comment.getCommentType() == CommentType.PRAISE && comment
                                .getReplyFromId()
                                .equals(insertedOrDeletedCommend.getReplyFromId())) {
                            contained = true;
                            break;
                        }
                    }
                }

                if (!contained) {
                    mItemList.get(i).getFeedBean().getComments().add(insertedOrDeletedCommend);
                }

                // The cast assumes every row with a matching feed bean is bound to a
                // BaseFeedViewHolder. The result is null when the row is off screen; the row is
                // then marked changed, since a cached row comes back without a new bind.
                BaseFeedViewHolder viewHolder = (BaseFeedViewHolder)
                        mRecyclerView.findViewHolderForAdapterPosition(i);
                if (viewHolder != null) {
                    viewHolder.updateCommentAndPraise();
                } else {
                    mAdapter.notifyItemChanged(i);
                }
            }
        }
    }

    private void addCommentLocal(int feedPosition, CommentBean commentBean) {
        // Appends to the feed's comments and redraws the comments and praises if the row is bound.
        // No adapter notification is sent for a row that is off screen.
        mAdapter.getItem(feedPosition).getComments().add(commentBean);
        BaseFeedViewHolder viewHolder = (BaseFeedViewHolder)
                mRecyclerView.findViewHolderForAdapterPosition(feedPosition);
        if (viewHolder != null) {
            viewHolder.updateCommentAndPraise();
        }
    }

    private void removeCommentLocal(int feedPosition, CommentBean commentBean) {
        // List.remove uses equals and removes only the first equal entry. If the bean is absent,
        // nothing changes.
        mItemList.get(feedPosition).getFeedBean().getComments().remove(commentBean);
        BaseFeedViewHolder viewHolder = (BaseFeedViewHolder)
                mRecyclerView.findViewHolderForAdapterPosition(feedPosition);
        if (viewHolder != null) {
            viewHolder.updateCommentAndPraise();
        }
    }

    /**
     * @param feedBeans 添加新的feed数据进入到列表,并进行排序
     * @return 新增条数
     */
    private int addNewFeedData(List<FeedBean> feedBeans) {
        // Every bean goes into mFeedBeanList, but only feeds not marked DELETED become rows. The
        // returned count covers only those rows. The whole item list is then sorted again.
        int addCount = 0;
        mFeedBeanList.addAll(feedBeans);
        for (FeedBean feedBean : feedBeans) {
            if (feedBean.getFeedStatus() != FeedStatus.DELETED) {
                mItemList.add(new MomentItemModel(feedBean,
                        feedBean.getFeedType().getValue(), false));
                addCount++;
            }
        }

        Collections.sort(mItemList, new Comparator<MomentItemModel>() {
            @Override
            public int compare(MomentItemModel lhs, MomentItemModel rhs) {
                // Rows without a feed bean, or with feed id 0, sort ahead of feeds, which keeps
                // the header first. Feeds follow by falling id. Example: header and ids 12, 30, 18
                // sort to header, 30, 18, 12. Collections.sort is stable, so equal ids keep their
                // order.
                if(lhs.getFeedBean()==null||lhs.getFeedBean().getFeedId()==0){
                    return -1;
                }
                if(rhs.getFeedBean()==null||rhs.getFeedBean().getFeedId()==0){
                    return 1;
                }

                if (lhs.getFeedBean().getFeedId() > rhs.getFeedBean().getFeedId()) {
                    return -1;
                }
                return lhs.getFeedBean().getFeedId() < rhs.getFeedBean().getFeedId() ? 1 : 0;
            }
        });
        return addCount;
    }

    @Override
    protected void bottomRefresh() {
        MomentItemModel item = mItemList.get(mItemList.size() - 1);
        if (item.getItemType() == ItemType.TYPE_FOOTER_COVER.getType() || isReallyEnd) {
            return;
        }
        addFooterItem();
        mAdapter.notifyItemInserted(mItemList.size() - 1);
        RongMomentClient.getInstance().getPublicFeedsFromDB(offsetIndex, countDbRecord, new
                MomentUICallback<List<FeedBean>>() {
                    @Override
                    public void onSuccessOnUiThread(List<FeedBean> feedBeans) {
                        RLog.d(TAG, "bottomRefresh() - Feeds from Db - size() = " + feedBeans.size() + ", offsetIndex = " + offsetIndex);
                        if (feedBeans.size() > 0) {
                            offsetIndex += countDbRecord;
                            updateBottomData(feedBeans);
                        } else {
                            // With the database exhausted, the server is asked from the id of the
                            // last bean appended to mFeedBeanList. The id is 0 when that list is
                            // empty.
                            long feedId = 0;
                            int size = mFeedBeanList.size();
                            if (size > 0) {
                                feedId = mFeedBeanList.get(size - 1).getFeedId();
                            }
                            RongMomentClient.getInstance().getPublicFeedsFromServer(feedId, -1, false, new MomentUICallback<FeedBeansSection>() {
                                @Override
                                public void onSuccessOnUiThread(FeedBeansSection feedBeansSection) {
                                    List<FeedBean> feedBeans = feedBeansSection.getFeedBeans();
                                    int size = feedBeans.size();
                                    RLog.d(TAG, "bottomRefresh() - Feeds from Server - size() = " + size);

                                    isReallyEnd = feedBeansSection.isEnd();
                                    offsetIndex += size;
                                    updateBottomData(feedBeansSection.getFeedBeans());
                                }

                                @Override
                                public void onFailOnUiThread(MomentErrorCode errorCode) {
                                    RLog.d(TAG, "getPublicFeedsFromServer - errorCode: " + errorCode);
                                    //删除footItem
                                    updateBottomData(null);
                                }
                            });
                        }
                    }
                });
    }

    /**
     * With no data, the footer is removed 2000 ms later, if it is still last, and the list is
     * redrawn. The Handler is created here on the calling thread's Looper. With data, the new rows
     * are added only while the footer is still the last row; otherwise the beans are not added.
     */
    private void updateBottomData(List<FeedBean> feedBeans) {
        if (feedBeans == null || feedBeans.size() == 0) {
            RLog.d(TAG, "updateBottomItemsData() - feedBeans.size() = 0");
            new Handler()
                    .postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int index = mItemList.size() - 1;
                            MomentItemModel item = mItemList.get(index);
                            if (item.getItemType() == ItemType.TYPE_FOOTER_COVER.getType()) {
                                mItemList.remove(index);
                            }
                            handlePublicEmptyFeed(isReallyEnd);
                            mAdapter.notifyDataSetChanged();
                        }
                    }, 2000);
            return;
        }
        int index = mItemList.size() - 1;
        MomentItemModel item = mItemList.get(index);
        RLog.d(TAG, "updateBottomData() - the FeedType of last item is " + item.getItemType());
        if (item.getItemType() == ItemType.TYPE_FOOTER_COVER.getType()) {

            // The footer and any empty row must go before addNewFeedData sorts, or the sort would
            // move them. The range notice also relies on the new, older feeds landing after the
            // existing rows.
            mItemList.remove(index);
            mAdapter.notifyItemRemoved(index);

            int footIndex = mItemList.size() - 1;
            MomentItemModel footItem = mItemList.get(footIndex);
            if (footItem.getItemType() == ItemType.TYPE_EMPTY.getType()) {
                mItemList.remove(footIndex);
                mAdapter.notifyItemRemoved(footIndex);
                footIndex = mItemList.size() - 1;
            }
            int addedCount = addNewFeedData(feedBeans);
            // Example: header, 10 feeds and a footer make 12 rows. Removing the footer leaves 11,
            // so footIndex is 10, and adding 5 feeds notifies 5 insertions starting at position
            // 11.
            mAdapter.notifyItemRangeInserted(footIndex + 1, addedCount);

            handlePublicEmptyFeed(isReallyEnd);
        }
    }

    @Override
    protected void resetFeedDataList() {
        super.resetFeedDataList();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void addHeaderItem(String title) {
        super.addHeaderItem(RongMomentClient.getInstance().getCurrentUserId());
        final String creatorId = RongMomentClient.getInstance().getCurrentUserId();
        RongMomentClient.getInstance().getMomentCover(creatorId, new MomentUICallback<String>() {
            @Override
            public void onSuccessOnUiThread(String s) {
                refreshHeaderCover(s);
            }

        });

    }

    private void handlePublicEmptyFeed(boolean isReallyEnd) {
        // Reads the last row, so the list must not be empty. Each row with its divider off is
        // turned back on.
        int indexNews = mItemList.size() - 1;
        MomentItemModel newsItem = mItemList.get(indexNews);
        int lastItemType = newsItem.getItemType();

        int index = 0;
        for (MomentItemModel news : mItemList) {
            if (!news.isShowDivider()) {
                news.setDividerVisible(true);
                mAdapter.notifyItemChanged(index);
            }
            index++;
        }

        // A last row that is a text, image, video or text-and-image feed loses its divider. A
        // footer or any other type keeps the dividers on. The base handleEmptyFeed then handles
        // the empty or end state.
        if (lastItemType == ItemType.TYPE_TEXT.getType() || lastItemType == ItemType.TYPE_IMAGE
                .getType()
                || lastItemType == ItemType.TYPE_VIDEO.getType() || lastItemType == ItemType
                .TYPE_TEXT_AND_IMAGE.getType()) {
            newsItem.setDividerVisible(false);
            mAdapter.notifyItemChanged(indexNews);
        }
        handleEmptyFeed(isReallyEnd);
    }

}
