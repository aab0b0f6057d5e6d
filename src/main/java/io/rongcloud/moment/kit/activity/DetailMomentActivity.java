/*
 * Shows the detail screen of one moment feed: its text and media, a row of praise avatars and the
 * list of comments. The feed arrives in the intent and is drawn at once, then fetched again from
 * the server; initData rebuilds every adapter row from mFeed, so mFeed's comment list is the
 * shared state each handler edits. Praise, comment, reply and delete actions change that list and
 * the adapter, some before the server answers and some only after it succeeds. A reply target,
 * mReplyToId, is set by tapping another user's comment and cleared by touching the list or
 * pressing back. Leaving with back posts mFeed on the event bus.
 */
package io.rongcloud.moment.kit.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.rongcloud.rce.kit.ui.widget.WaterMark;

import io.rong.eventbus.EventBus;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.UserInfo;
import io.rongcloud.moment.R;
import io.rongcloud.moment.kit.Event;
import io.rongcloud.moment.kit.RongMomentKit;
import io.rongcloud.moment.kit.adapter.DetailMomentAdapter;
import io.rongcloud.moment.kit.listener.OnMomentClickListener;
import io.rongcloud.moment.kit.utils.SystemUtils;
import io.rongcloud.moment.kit.views.AsyncImageView;
import io.rongcloud.moment.kit.views.CommentInputEditText;
import io.rongcloud.moment.kit.views.CommentInputView;
import io.rongcloud.moment.kit.views.MomentContentFrameLayout;
import io.rongcloud.moment.kit.views.PCPopupWindows;
import io.rongcloud.moment.kit.views.TagGroup;
import io.rongcloud.moment.kit.views.dialogs.ItemListDialog;
import io.rongcloud.moment.kit.views.dialogs.NormalDialog;
import io.rongcloud.moment.lib.RongMomentClient;
import io.rongcloud.moment.lib.model.CommentBean;
import io.rongcloud.moment.lib.model.CommentIdData;
import io.rongcloud.moment.lib.model.CommentType;
import io.rongcloud.moment.lib.model.FeedBean;
import io.rongcloud.moment.lib.model.FeedStatus;
import io.rongcloud.moment.lib.model.MediaData;
import io.rongcloud.moment.lib.net.MomentErrorCode;
import io.rongcloud.moment.lib.net.callback.MomentUICallback;
import io.rongcloud.moment.lib.utils.MediaUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DetailMomentActivity extends BaseActivity implements
        DetailMomentAdapter.OnItemWidgetClickListener,
        CommentInputView.OnClickListener {
    private static final String TAG = "DetailMomentActivity";
    /**
     * Read from the intent in onCreate; when false, no user lookup is made for the watermark.
     */
    private boolean isOpenWaterMark;
    /**
     * Gives the last four characters for the watermark text; when empty, the user id is used
     * instead.
     */
    private String phoneNum;
    private RecyclerView momentView;
    private DetailMomentAdapter mAdapter;
    /**
     * Must not be null: initData and initDataFromServer read it without a check. Its comment list
     * holds both praises and comments, and the handlers below add to it and remove from it
     * directly.
     */
    private FeedBean mFeed;
    private CommentInputView commentInputView;
    private int mCurrentPosition;
    /**
     * Null means a new comment goes to the feed itself; onSendBtnClicked turns null into an empty
     * reply-to id.
     */
    private String mReplyToId = null;

    private MomentContentFrameLayout momentContentFrameLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isOpenWaterMark = getIntent().getBooleanExtra("is_moment_open_water_mark", false);
        phoneNum = getIntent().getStringExtra("user_mobile_phone_num");
        mFeed = getIntent().getParcelableExtra("feed");
        // initView must run first, because initData fills mAdapter, which initView creates.
        initView();
        // 显示传递进来的数据
        initData();
        // 请求最新的数据
        initDataFromServer();
    }

    private void initView() {
        setContentView(R.layout.rcm_activity_detail_moment);
        momentContentFrameLayout = findViewById(R.id.content);
        momentView = findViewById(R.id.rcv_feed);
        momentView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // Any touch on the list ends reply mode: it hides the keyboard, restores the plain hint
        // and clears the reply target. Returning false leaves the touch free for scrolling and
        // item clicks.
        momentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                SystemUtils.hideSoftKeyboard(DetailMomentActivity.this,
                        commentInputView.getEditText());
                String hint = getResources().getString(R.string.rc_moment_comment);
                commentInputView.getEditText().setHint(hint);
                mReplyToId = null;
                return false;
            }
        });
        momentView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            boolean isFirstDrag = true;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            // Reloads when the user drags while already at the bottom: on the first DRAGGING state
            // since the last IDLE, canScrollVertically(1) is false if nothing lies below, and the
            // server is asked again. isFirstDrag is set back to true only on IDLE, so one gesture
            // sends at most one request.
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    isFirstDrag = true;
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    if (isFirstDrag) {
                        if (!recyclerView.canScrollVertically(1)) {
                            initDataFromServer();
                        }
                    }
                    isFirstDrag = false;
                }
            }
        });

        mAdapter = new DetailMomentAdapter();
        mAdapter.setOnItemWidgetClickListener(this);
        momentView.setAdapter(mAdapter);

        commentInputView = findViewById(R.id.civ_input_comment);
        commentInputView.setOnExpandListener(new CommentInputView.OnExpandListener() {
            @Override
            public void onExpand(boolean isExpand) {
                // Each change first scrolls to the last adapter row.
                mCurrentPosition = mAdapter.getItemCount() - 1;
                momentView.scrollToPosition(mCurrentPosition);
                if (isExpand) {
                    momentView.setTranslationY(0);
                } else {
                    // Lifts the list so its bottom is not hidden behind the input view. For
                    // example, a list ending at y 1800 and an input starting at y 1500 give detY
                    // -300, and the list is shifted up 300 px; a positive gap leaves the
                    // translation as it was.
                    int[] viewLocation = new int[]{0, 0};
                    momentView.getLocationOnScreen(viewLocation);
                    int locationEnd = viewLocation[1] + momentView.getHeight();

                    commentInputView.getLocationOnScreen(viewLocation);
                    int viewY = viewLocation[1];

                    int detY = viewY - locationEnd;
                    if (detY < 0) {
                        momentView.setTranslationY(detY);
                    }
                }
            }
        });
        commentInputView.setOnClickListener(this);
        // Pressing back inside the edit text clears the reply state in the same way as touching
        // the list.
        commentInputView.getEditText().setOnBackPressedListener(new CommentInputEditText.OnBackPressedListener() {
            @Override
            public boolean onBackPressed() {
                String hint = getResources().getString(R.string.rc_moment_comment);
                commentInputView.getEditText().setHint(hint);
                mReplyToId = null;
                return false;
            }
        });
        // Sets the starting hint, which reply mode later swaps for "reply to <name>".
        String hint = getResources().getString(R.string.rc_moment_comment);
        commentInputView.getEditText().setHint(hint);

        ((TextView) findViewById(R.id.title)).setText(getResources().getString(R.string.rc_moment_detail_title));
        ImageButton back = (ImageButton) findViewById(R.id.btn_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The shared title bar's action icon has no use on this screen, so it is hidden.
        findViewById(R.id.image_view_action).setVisibility(View.GONE);
        setMomentDetailWaterMark();
    }

    /**
     * The watermark text is the current user's name plus the last four characters of the phone
     * number, or of the user id when there is no number; a value of four characters or fewer is
     * added whole. For example, name "Lee" with number "12345678" gives "Lee5678". It is drawn as
     * the background of the content frame, and only if the user lookup returns non-null.
     */
    private void setMomentDetailWaterMark() {
        if (isOpenWaterMark) {
            RongMomentKit.getInstance().getUserInfo(RongIMClient.getInstance().getCurrentUserId(), new RongMomentKit.UserInfoProvider.UserInfoCallback() {
                @Override
                public void getUserInfoCallback(UserInfo userInfo) {
                    if (userInfo != null) {
                        StringBuffer name = new StringBuffer(userInfo.getName());
                        if (!TextUtils.isEmpty(phoneNum)) {
                            if (phoneNum.length() <= 4) {
                                name.append(phoneNum);
                            } else {
                                name.append(phoneNum.substring(phoneNum.length() - 4));
                            }
                        } else {
                            String userId = userInfo.getUserId();
                            if (userId.length() <= 4) {
                                name.append(userId);
                            } else {
                                name.append(userId.substring(userId.length() - 4));
                            }
                        }

                        WaterMark watermark = new WaterMark.Builder(DetailMomentActivity.this)
                                .setContent(name.toString())
                                .build();
                        momentContentFrameLayout.setBackground(watermark.getBitmapDrawable());
                    }
                }
            });
        }
    }

    /**
     * Fetches the feed by id, passing 0L as the second argument. A null or DELETED result keeps
     * the old mFeed, but initData still runs unless the activity is finishing, so the screen
     * redraws from the data it had.
     */
    private void initDataFromServer() {
        RongMomentClient.getInstance().getFeedFromServer(mFeed.getFeedId(), 0L, new MomentUICallback<FeedBean>() {
            @Override
            public void onSuccessOnUiThread(FeedBean data) {
                if (data != null && data.getFeedStatus() != FeedStatus.DELETED) {
                    mFeed = data;
                }
                if (!isFinishing()) {
                    initData();
                }
            }
        });
    }

    /**
     * Rows are built in a fixed order: one content row, then one praise row only if at least one
     * PRAISE exists, then one row per COMMENT in list order. For example, [praise A, comment X,
     * praise B, comment Y] gives content, praise(A, B), X with position 0 and Y with position 1.
     */
    private void initData() {
        List<DetailMomentAdapter.Model> datas = new ArrayList<>();

        DetailMomentAdapter.ContentModel contentModel = new DetailMomentAdapter.ContentModel();
        contentModel.content = mFeed.getContentBean().getText();
        contentModel.userId = mFeed.getCreatorId();
        contentModel.createTime = mFeed.getCreateTime();
        // True when the list holds any entry, and praises count here as well as comments.
        contentModel.hasCommentOrPraise = mFeed.getComments().size() != 0;
        List<String> urlList = new ArrayList<>();

        // An entry is dropped unless both its url and its thumbnail pass isLegalRemoteUrl. It is
        // removed through the iterator, so the list returned by getMediaData loses it, and urlList
        // keeps only the entries that passed.
        Iterator<MediaData> iterator = mFeed.getContentBean().getMediaData().iterator();
        while (iterator.hasNext()) {
            MediaData mediaData = iterator.next();
            // 过滤掉非法的远程 URL 地址
            if (!MediaUtils.isLegalRemoteUrl(mediaData.getUrl())) {
                iterator.remove();
                continue;
            }
            if (!MediaUtils.isLegalRemoteUrl(mediaData.getThumbnail())) {
                iterator.remove();
                continue;
            }
            urlList.add(mediaData.getUrl());
        }
        contentModel.urlList = urlList;
        datas.add(contentModel);

        DetailMomentAdapter.PraiseModel praiseModel = new DetailMomentAdapter.PraiseModel();
        List<CommentBean> comments = mFeed.getComments();
        List<String> praiseList = new ArrayList<>();
        for (CommentBean comment : comments) {
            if (comment.getCommentType() == CommentType.PRAISE) {
                praiseList.add(comment.getReplyFromId());
            }
        }
        if (praiseList.size() > 0) {
            praiseModel.userIds = praiseList;
            datas.add(praiseModel);
        }
        int position = 0;
        for (CommentBean comment : comments) {
            if (comment.getCommentType() == CommentType.COMMENT) {
                DetailMomentAdapter.CommentModel commentModel = new DetailMomentAdapter.CommentModel();
                commentModel.commentId = comment.getCommentId();
                commentModel.content = comment.getCommentContent();
                commentModel.fromId = comment.getReplyFromId();
                commentModel.toId = comment.getReplyToId();
                commentModel.createTime = comment.getCreateTime();
                // Counts COMMENT entries only, so praises between them do not move the numbering.
                commentModel.position = position;
                datas.add(commentModel);
                position++;
            }
        }
        // The whole data set is replaced and redrawn on every call, so repeated calls do not add
        // duplicate rows.
        mAdapter.setData(datas);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the first PRAISE from userId, or null if there is none. position[0] gets its index
     * among praise entries only, not among all comments: in [comment, praise B, praise A], looking
     * up A writes 1. An empty array skips the write.
     */
    private CommentBean getPraise(String userId, int[] position) {
        int i = 0;
        List<CommentBean> comments = mFeed.getComments();
        for (CommentBean comment : comments) {
            if (comment.getCommentType() == CommentType.PRAISE) {
                if (comment.getReplyFromId().equals(userId)) {
                    if (position.length > 0) {
                        position[0] = i;
                    }
                    return comment;
                }
                i++;
            }
        }
        return null;
    }

    @Override
    public void onNameOrPortraitClick(View view, String userId) {
        OnMomentClickListener listener = RongMomentKit.getInstance().getOnMomentClick();
        if (listener != null) {
            listener.onClick(view, userId);
        }
    }

    /**
     * The praise holds no text and an empty reply-to id. Which path runs depends on whether a
     * praise row is on screen and how many avatars it shows.
     */
    @Override
    public void onPraiseClick() {
        final CommentBean comment = new CommentBean();
        String userId = RongMomentClient.getInstance().getCurrentUserId();
        comment.setReplyFromId(userId);
        comment.setReplyToId("");
        comment.setCommentType(CommentType.PRAISE);
        comment.setFeedId(mFeed.getFeedId());

        final List<CommentBean> comments = mFeed.getComments();

        // Adapter position 1 holds the praise row whenever one exists, because the content row is
        // always at 0.
        DetailMomentAdapter.BaseViewHolder praiseView = (DetailMomentAdapter.BaseViewHolder) momentView.findViewHolderForAdapterPosition(1);
        // With no praise row laid out, the praise is added to the list and drawn before the server
        // answers, and it is taken out again if publishing fails. This path does not check whether
        // the user has already praised.
        if (praiseView == null || !(praiseView instanceof DetailMomentAdapter.PraiseViewHolder)) {
            comments.add(comment);
            initData();
            RongMomentClient.getInstance().publishComment(comment, new MomentUICallback<CommentIdData>() {
                @Override
                public void onSuccessOnUiThread(CommentIdData data) {

                }

                @Override
                public void onFailOnUiThread(MomentErrorCode code) {
                    comments.remove(comment);
                    initData();
                }
            });
            return;
        }
        final TagGroup tagGroup = ((DetailMomentAdapter.PraiseViewHolder) praiseView).itemView.findViewById(R.id.tg_praise);
        int[] position = new int[1];
        final CommentBean praise = getPraise(userId, position);
        // The user's praise is the only avatar, so after the server deletes it the whole praise
        // row is removed and the bean is taken out of the list. Nothing changes on failure.
        if (praise != null && tagGroup.getChildCount() == 1) {
            /** 取消赞 */
            Long feedId = mFeed.getFeedId();
            Long commentId = praise.getCommentId();
            RongMomentClient.getInstance().deleteComment(feedId, commentId, new MomentUICallback<Boolean>() {
                @Override
                public void onSuccessOnUiThread(Boolean data) {
                    mAdapter.removeAllPraise();

                    comments.remove(praise);
                }

                @Override
                public void onFailOnUiThread(MomentErrorCode code) {
                }
            });
        } else if (praise != null && tagGroup.getChildCount() > 1) {
            // Walks the avatars from the last to the first and looks for the one whose tag is this
            // user's id. Only the first match is deleted, after which the method returns.
            for (int i = tagGroup.getChildCount() - 1; i >= 0; i--) {
                final View praiseAvatar = tagGroup.getChildAt(i);
                if (praiseAvatar.getTag().equals(userId)) {
                    /** 取消赞 */
                    final Long feedId = mFeed.getFeedId();
                    final Long commentId = praise.getCommentId();
                    RongMomentClient.getInstance().deleteComment(feedId, commentId, new MomentUICallback<Boolean>() {
                        @Override
                        public void onSuccessOnUiThread(Boolean data) {
                            tagGroup.removeView(praiseAvatar);

                            comments.remove(praise);
                        }

                        @Override
                        public void onFailOnUiThread(MomentErrorCode code) {
                        }
                    });
                    return;
                }
            }
        } else {
            /** 点赞 */
            final AsyncImageView imageView = new AsyncImageView(this);
            imageView.setRadius((int) getResources().getDimension(R.dimen.moment_dimens_size_2));
            UserInfo userInfo = RongMomentKit.getInstance().getUserInfoFromCache(userId);

            if (userInfo == null) {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.rcm_default_portrait));
                RongMomentKit.getInstance().getUserInfo(userId, new RongMomentKit.UserInfoProvider.UserInfoCallback() {
                    @Override
                    public void getUserInfoCallback(UserInfo userInfo) {
                        if (userInfo != null && userInfo.getPortraitUri() != null) {
                            imageView.displayImage(userInfo.getPortraitUri().toString());
                        }
                    }
                });
            } else {
                if (userInfo.getPortraitUri() != null) {
                    imageView.displayImage(userInfo.getPortraitUri().toString());
                }
            }
            // The tag is the user id so that a later unpraise can find this avatar in the scan
            // above.
            imageView.setTag(userId);
            // Unlike the first path, the avatar and the bean are added only after the server
            // succeeds, so a failure leaves nothing to undo.
            RongMomentClient.getInstance().publishComment(comment, new MomentUICallback<CommentIdData>() {
                @Override
                public void onSuccessOnUiThread(CommentIdData data) {
                    tagGroup.add(imageView);
                    tagGroup.requestLayout();

                    comments.add(comment);
                }
                @Override
                public void onFailOnUiThread(MomentErrorCode code) {
                }
            });
        }
    }

    /**
     * Opens the keyboard without touching mReplyToId, so a reply target set earlier is still used
     * on send.
     */
    @Override
    public void onCommentClick() {
        mCurrentPosition = mAdapter.getItemCount() - 1;
        SystemUtils.showSoftKeyboard(this, commentInputView.getEditText());
    }

    @Override
    public void onFeedDeleteClick() {
        NormalDialog dialog = new NormalDialog();
        String message = getResources().getString(R.string.rc_moment_feed_delete_for_sures);
        String ok = getResources().getString(R.string.rc_moment_comment_delete);
        // Asks for confirmation first. A successful delete posts DeleteFeedEvent and finishes
        // without going through onBackPressed, so no UpdateFeedEvent is sent for a deleted feed.
        dialog.showNormalDialog(this, message, getResources().getString(R.string.rc_moment_cancel), ok, true, new NormalDialog.DialogCallback() {
            @Override
            public void onOkClick() {
                RongMomentClient.getInstance().deleteFeed(mFeed.getFeedId(), new MomentUICallback<Boolean>() {
                    @Override
                    public void onSuccessOnUiThread(Boolean data) {
                        Event.DeleteFeedEvent event = new Event.DeleteFeedEvent();
                        event.feedId = mFeed.getFeedId();
                        EventBus.getDefault().post(event);

                        finish();
                    }

                    @Override
                    public void onFailOnUiThread(MomentErrorCode code) {
                        super.onFailOnUiThread(code);
                    }
                });
            }
        });
    }

    @Override
    public void onCommentItemClick(final int position, final DetailMomentAdapter.CommentModel model) {
        // A comment by someone else starts a reply to its author, and the hint shows the cached
        // name or, if the name is not cached, the raw id. The user's own comment instead offers a
        // delete dialog.
        if (!RongMomentClient.getInstance().getCurrentUserId().equals(model.fromId)) {
            mCurrentPosition = position;
            mReplyToId = model.fromId;
            SystemUtils.showSoftKeyboard(this, commentInputView.getEditText());
            String reply = getResources().getString(R.string.rc_reply);
            String replyMiddle = getResources().getString(R.string.rc_reply_colon);
            UserInfo userInfo = RongMomentKit.getInstance().getUserInfoFromCache(model.fromId);
            if (userInfo != null) {
                commentInputView.getEditText().setHint(reply + userInfo.getName() + replyMiddle);
            } else {
                commentInputView.getEditText().setHint(reply + model.fromId + replyMiddle);
            }
        } else {
            ItemListDialog dialog = new ItemListDialog();
            dialog.addItem(getResources().getString(R.string.rc_moment_comment_delete), new ItemListDialog.OnDialogItemClickListener() {
                @Override
                public void onItemClick() {
                    // Deletes before the server answers: the adapter row and the matching bean are
                    // removed now, and the bean's index is remembered. If the server fails, both
                    // are put back at their old places.
                    final DetailMomentAdapter.Model deleteModel = mAdapter.remove(position);
                    final List<CommentBean> comments = mFeed.getComments();
                    int deletedCommentIndex = 0;
                    CommentBean deletedComment = null;
                    // Finds the bean whose comment id matches the row; only the first match is
                    // taken.
                    for (int i = 0; i < comments.size(); i++) {
                        if (comments.get(i).getCommentId() == model.commentId) {
                            deletedCommentIndex = i;
                            deletedComment = comments.get(i);
                            break;
                        }
                    }
                    comments.remove(deletedComment);
                    long feedId = mFeed.getFeedId();
                    final int finalDeletedCommentIndex = deletedCommentIndex;
                    final CommentBean finalDeletedComment = deletedComment;
                    RongMomentClient.getInstance().deleteComment(feedId, model.commentId, new MomentUICallback<Boolean>() {
                        @Override
                        public void onSuccessOnUiThread(Boolean data) {
                        }

                        @Override
                        public void onFailOnUiThread(MomentErrorCode code) {
                            mAdapter.add(position, deleteModel);
                            comments.add(finalDeletedCommentIndex, finalDeletedComment);
                        }
                    });
                }
            });
            dialog.show(getFragmentManager(), "");
        }
    }

    /**
     * A long press on a comment offers one item, which copies the given text to the clipboard.
     */
    @Override
    public void onCommentItemLongClick(final String textToCopy) {
        ItemListDialog dialog = new ItemListDialog();
        dialog.addItem(getResources().getString(R.string.rc_moment_copy), new ItemListDialog.OnDialogItemClickListener() {
            @Override
            public void onItemClick() {
                SystemUtils.copyToClipboard(DetailMomentActivity.this, textToCopy);
            }
        });
        dialog.show(getFragmentManager(), "");
    }

    /**
     * Does the same for the feed's text content.
     */
    @Override
    public void onContentLongClicked(final String textToCopy) {
        ItemListDialog dialog = new ItemListDialog();
        dialog.addItem(getResources().getString(R.string.rc_moment_copy), new ItemListDialog.OnDialogItemClickListener() {
            @Override
            public void onItemClick() {
                SystemUtils.copyToClipboard(DetailMomentActivity.this, textToCopy);
            }
        });
        dialog.show(getFragmentManager(), "");
    }

    /**
     * Chooses the popup's action from the current state: praise if the user has no praise yet,
     * cancel otherwise. The empty array tells getPraise not to report an index.
     */
    @Override
    public void onPopupWindowClick(PCPopupWindows popupWindows) {
        String userId = RongMomentClient.getInstance().getCurrentUserId();
        CommentBean praise = getPraise(userId, new int[]{});
        if (praise == null) {
            popupWindows.showPraise();
        } else {
            popupWindows.showCancelPraise();
        }
    }

    /**
     * Resets the input area before sending: it clears the text, hides the keyboard, undoes any
     * lift applied in onExpand and scrolls to the last row.
     */
    @Override
    public void onSendBtnClicked(String content) {
        final CommentInputEditText editText = commentInputView.getEditText();
        editText.setText("");
        SystemUtils.hideSoftKeyboard(this, editText);
        momentView.setTranslationY(0);
        momentView.scrollToPosition(mAdapter.getItemCount() - 1);

        String fromId = RongMomentClient.getInstance().getCurrentUserId();
        // mReplyToId is not cleared after sending, so the next comment replies to the same user
        // until the list is touched or back is pressed.
        String toId = mReplyToId != null ? mReplyToId : "";
        final CommentBean comment = new CommentBean();
        comment.setCommentType(CommentType.COMMENT);
        comment.setReplyFromId(fromId);
        comment.setFeedId(mFeed.getFeedId());
        comment.setCommentContent(content);
        // The time comes from the local clock, so the new row has a timestamp before the server
        // replies.
        comment.setCreateTime(System.currentTimeMillis());
        comment.setReplyToId(toId);

        final DetailMomentAdapter.CommentModel commentModel = new DetailMomentAdapter.CommentModel();
        commentModel.content = comment.getCommentContent();
        commentModel.fromId = comment.getReplyFromId();
        commentModel.toId = comment.getReplyToId();
        commentModel.createTime = comment.getCreateTime();
        // The row and the bean are added at once, without a comment id. On success the server's id
        // is written to both, so that deleting the comment later can match it by id; on failure
        // both are removed again.
        mAdapter.addComment(commentModel);

        mFeed.getComments().add(comment);
        RongMomentClient.getInstance().publishComment(comment, new MomentUICallback<CommentIdData>() {
            @Override
            public void onSuccessOnUiThread(CommentIdData data) {
                Long commentId = data.getCommentId();
                commentModel.commentId = commentId;
                comment.setCommentId(commentId);
            }
            @Override
            public void onFailOnUiThread(MomentErrorCode code) {
                mAdapter.removeComment(commentModel);
                mFeed.getComments().remove(comment);
            }
        });
    }

    /**
     * Posts the current mFeed, with any praise and comment changes, on the event bus before the
     * activity closes.
     */
    @Override
    public void onBackPressed() {
        Event.UpdateFeedEvent event = new Event.UpdateFeedEvent();
        event.feed = mFeed;
        EventBus.getDefault().post(event);
        super.onBackPressed();
    }
}
