/*
 * Abstract moment list screen that builds a RecyclerView list of header, feed, empty and footer
 * item models inside a pull-to-refresh layout. Subclasses supply initData, which is also rerun
 * after a feed is created, and bottomRefresh, which the scroll listener calls whenever the list
 * reaches its end. A top pull refreshes only if onTrigger fired before onPullRelease. When the
 * comment keyboard opens, the list scrolls so the item at mAdjustPosition lines up with the input
 * view, in one step if that item is laid out or through a repeating Runnable on mHandler
 * otherwise. onDestroy removes that Runnable.
 */
package io.rongcloud.moment.kit.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.rongcloud.rce.kit.ui.widget.WaterMark;

import io.rong.common.RLog;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.UserInfo;
import io.rongcloud.moment.R;
import io.rongcloud.moment.kit.Const;
import io.rongcloud.moment.kit.RongMomentKit;
import io.rongcloud.moment.kit.adapter.ItemType;
import io.rongcloud.moment.kit.adapter.MomentHeaderModel;
import io.rongcloud.moment.kit.adapter.MomentItemModel;
import io.rongcloud.moment.kit.views.MomentContentFrameLayout;
import io.rongcloud.moment.kit.views.RefreshLayout;
import io.rongcloud.moment.lib.RongMomentClient;
import io.rongcloud.moment.lib.model.FeedBean;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseMomentListActivity extends BaseActivity implements RefreshLayout.OnRefreshListener, MomentContentFrameLayout.OnInputViewTopChangedListener {
    private static final String TAG = BaseMomentListActivity.class.getSimpleName();
    protected TextView mTitleTxtView;
    protected ImageButton mBackImgBtn;
    protected ImageButton mOptImgBtn;

    protected RecyclerView mRecyclerView;
    /**
     * Adapter data; refreshHeaderCover and handleEmptyFeed assume the header model sits at index
     * 0.
     */
    protected List<MomentItemModel> mItemList = new ArrayList<>();
    protected List<FeedBean> mFeedBeanList;

    /**
     * Single header and footer instances reused across reloads; addHeaderItem and addFooterItem
     * add these same objects again after resetFeedDataList.
     */
    private MomentHeaderModel header;
    private MomentItemModel footer;

    private MomentContentFrameLayout mContentView;
    private RefreshLayout mRefreshLayout;

    private boolean isTriggered; //whether it's a top-trigger

    //settings for position adjustments
    private Handler mHandler = new Handler();
    /**
     * Last top coordinate reported for the comment input view, kept for adjustViewWhenKeyBoardShow
     * and mRunnable.
     */
    private int mCommentInputViewTop;
    /**
     * Adapter position whose bottom is aligned to the input view; set through setAdjustPosition.
     */
    private int mAdjustPosition;
    private boolean mIsKeyBoardShow;
    private int offsetDistance; //the distance between the keyboards' holding position and the original target locator position
    private int mDy; //the scrolling distance

    /**
     * Repeats every 10 ms, scrolling by mDy toward mAdjustPosition, until the view at that
     * position is laid out, then performs one corrective scroll and stops. It also stops when the
     * position is past the list's end or the list cannot scroll further that way.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            View targetLocator = mRecyclerView.getLayoutManager().findViewByPosition(mAdjustPosition);

            if (targetLocator == null) {
                //the target locator is still not in the Recycler scrolling list, then iterate.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter == null || mAdjustPosition >= adapter.getItemCount()) {
                    return;
                }
                LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                int step = mAdjustPosition < layoutManager.findFirstVisibleItemPosition() ? -mDy : mDy;
                if (!mRecyclerView.canScrollVertically(step)) {
                    return;
                }
                mRecyclerView.scrollBy(0, step);
                mHandler.postDelayed(mRunnable, 10L); //iteration interval of 10 ms
                return;
            }

            //the original target locator position according to the keyboard's holding position
            int adjustPosition = targetLocator.getBottom() - mRefreshLayout.getBeyondTopDistance();

            //solution: the net scrolling distance
            //mCommentViewTop: keyboards' holding position  adjustPosition:original target locator position
            int dY = mCommentInputViewTop - (adjustPosition) + getResources().getDimensionPixelSize(R.dimen.moment_distance_input_view_offset) + offsetDistance;

            //countdown the net scrolling distance
            mRecyclerView.scrollBy(0, -dY);
        }
    };


    protected boolean isOpenWaterMark;//水印开关
    protected String phoneNum;//用户手机号码
    protected int countDbRecord;//从数据库获取的记录条数
    protected int offsetIndex;//偏移索引

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rcm_activity_moment_list);

        mContentView = findViewById(R.id.content_view);
        mContentView.setInputViewTopChangedListener(this);
        mRefreshLayout = findViewById(R.id.refreshLayout);
        mRefreshLayout.addRefreshListener(this);

        mRecyclerView = findViewById(R.id.moment_list_recycler_view);
        mRecyclerView.addOnScrollListener(mOnScrollListener);
        ((SimpleItemAnimator) mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        mBackImgBtn = findViewById(R.id.btn_back);
        mTitleTxtView = findViewById(R.id.title);
        mOptImgBtn = findViewById(R.id.image_view_action);
        offsetIndex = 0;
        // Step size for each iteration of mRunnable while it searches for the target view.
        mDy = getResources().getDimensionPixelSize(R.dimen.moment_dimens_size_20);
        try {
            Resources resources = getResources();
            // Page size is looked up by resource name; if it is absent, getIdentifier returns 0,
            // getInteger throws, and the catch falls back to 20.
            int idCountDbRecord = getResources().getIdentifier("rcm_obtain_db_result_count", "integer", getPackageName());

            countDbRecord = resources.getInteger(idCountDbRecord);
        } catch (Exception exception) {
            exception.printStackTrace();
            countDbRecord = 20;
        }

        mFeedBeanList = new ArrayList<>();
        // Shows the back icon with no handler, so a click finishes the activity.
        setBackView(getResources().getDrawable(R.drawable.rcm_nav_back), null);

        header = new MomentHeaderModel();
        header.setItemType(ItemType.TYPE_HEADER_COVER.getType());
        footer = new MomentItemModel();
        footer.setItemType(ItemType.TYPE_FOOTER_COVER.getType());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads the whole list only when feed creation returns RESULT_OK; other request codes
        // are ignored here.
        if (requestCode == Const.REQUEST_CODE_CREATE_FEED && resultCode == RESULT_OK) {
            initData();
        }
    }

    protected abstract void initData();

    /**
     * 朋友圈背景水印
     */
    protected void setMomentListWaterMark() {
        // The callback may run synchronously on a cache hit, or later on the UI thread after a
        // provider lookup.
        RongMomentKit.getInstance().getUserInfo(RongIMClient.getInstance().getCurrentUserId(), new RongMomentKit.UserInfoProvider.UserInfoCallback() {
            @Override
            public void getUserInfoCallback(UserInfo userInfo) {
                if (userInfo != null && userInfo != null) {
                    // Watermark text is the user name followed by the last four characters of
                    // phoneNum, or of the user id when phoneNum is empty; e.g. phoneNum "12345678"
                    // appends "5678", and values of four characters or fewer are appended whole.
                    StringBuffer contentText = new StringBuffer(userInfo.getName());
                    if (!TextUtils.isEmpty(phoneNum)) {
                        if (phoneNum.length() <= 4) {
                            contentText.append(phoneNum);
                        } else {
                            contentText.append(phoneNum.substring(phoneNum.length() - 4));
                        }
                    } else {
                        String userId = userInfo.getUserId();
                        if (userId.length() <= 4) {
                            contentText.append(userId);
                        } else {
                            contentText.append(userId.substring(userId.length() - 4));
                        }
                    }
                    WaterMark waterMark = new WaterMark.Builder(BaseMomentListActivity.this)
                            .setContent(contentText.toString())
                            .build();
                    mRecyclerView.setBackground(waterMark.getBitmapDrawable());
                }
            }
        });
    }

    /**
     * A pull past the trigger shows the pull loading state; any other call, such as a first load,
     * shows the create loading animation.
     */
    protected void topRefresh() {
        //when triggered by a pull, start loading; otherwise, start the create loading animation.
        if (isTriggered) {
            mContentView.startLoading();
        } else {
            mContentView.startOnCreateLoading();
        }
    }

    protected abstract void bottomRefresh();

    /**
     * offsetDistance is added to every later alignment calculation until it is changed again.
     */
    protected void setAdjustPosition(int position, int offsetDistance) {
        mAdjustPosition = position;
        this.offsetDistance = offsetDistance;
    }

    /**
     * A null icon hides the button; a null handler makes a click finish the activity.
     */
    protected void setBackView(@Nullable Drawable icon, final OnImageButtonClick onImageButtonClick) {
        if (icon == null) {
            mBackImgBtn.setVisibility(View.GONE);
        } else {
            mBackImgBtn.setVisibility(View.VISIBLE);
            mBackImgBtn.setImageDrawable(icon);
            mBackImgBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onImageButtonClick != null) {
                        onImageButtonClick.onClick();
                    } else {
                        finish();
                    }
                }
            });
        }
    }

    protected void setTitleView(String title) {
        mTitleTxtView.setVisibility(View.VISIBLE);
        mTitleTxtView.setText(title);
    }

    /**
     * A null icon hides the button; with a null handler a click does nothing.
     */
    protected void setOptionView(@Nullable Drawable icon, final OnImageButtonClick onImageButtonClick) {
        if (icon == null) {
            mOptImgBtn.setVisibility(View.GONE);
        } else {
            mOptImgBtn.setVisibility(View.VISIBLE);
            mOptImgBtn.setImageDrawable(icon);
            mOptImgBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onImageButtonClick != null) {
                        onImageButtonClick.onClick();
                    }
                }
            });
        }
    }

    @Override
    public void onStartPull(int orientation, int height) {

    }

    @Override
    public void onPulling(int orientation, int height) {

    }

    @Override
    public void onPullRelease(int orientation, int height) {
        // orientation 1: pull from the top
        if (orientation != RefreshLayout.ORIENTATION_TOP) {
            return;
        }

        if (isTriggered) {
            topRefresh();
        } else {
            mContentView.endLoading();
        }

        isTriggered = false;
    }



    /**
     * marks that a pull from the top has reached the refresh trigger.
     *
     * @param orientation orientation
     * @param height height to the top
     */
    @Override
    public void onTrigger(int orientation, int height) {
        // Bottom pulls are ignored; the flag is read and reset in onPullRelease.
        if (orientation != RefreshLayout.ORIENTATION_TOP) {
            return;
        }

        isTriggered = true;
    }

    @Override
    public void onScrollingToIdle(int orientation, int height) {

    }

    @Override
    public void onScrollingIdleStop(int orientation, int height) {

    }

    @Override
    public void onHoldPosition(int orientation, int height) {

    }

    @Override
    public void onScrollingToHoldPosition(int orientation, int height) {

    }

    /**
     * as the keyboard is shown, adjusting the list position accordingly
     *
     * @param inputViewTop the top of the comment input view
     */
    @Override
    public void onInputViewTopChanged(int inputViewTop, boolean isOpen) {
        // Recorded on both open and close; scrolling happens only on open, in one step when the
        // target view is laid out, otherwise through mRunnable.
        mIsKeyBoardShow = isOpen;
        mCommentInputViewTop = inputViewTop;

        if (isOpen) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            View commentOrAdjustView = layoutManager.findViewByPosition(mAdjustPosition);

            if (commentOrAdjustView != null) {
                //  position needs adjustment
                int dY = inputViewTop - (commentOrAdjustView.getBottom() - mRefreshLayout.getBeyondTopDistance()) + getResources().getDimensionPixelSize(R.dimen.moment_distance_input_view_offset) + offsetDistance;
                mRecyclerView.scrollBy(0, -dY);
            } else {
                adjustPosition();
            }
        }
    }

    //same as above but with exposed api
    public void adjustViewWhenKeyBoardShow(int scrollY) {
        // Replaces offsetDistance for all later alignments; scrolls only while the keyboard is
        // recorded as open.
        offsetDistance = scrollY;
        if (mIsKeyBoardShow) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            View commentOrAdjustView = layoutManager.findViewByPosition(mAdjustPosition);

            if (commentOrAdjustView != null) {
                int adjustPosition = commentOrAdjustView.getBottom() - mRefreshLayout.getBeyondTopDistance();
                int dY = mCommentInputViewTop - (adjustPosition) + getResources().getDimensionPixelSize(R.dimen.moment_distance_input_view_offset) + offsetDistance;
                mRecyclerView.scrollBy(0, -dY);
            } else {
                adjustPosition();
            }
        }
    }

    protected void stopLoadingAnimation() {
        mContentView.endLoading();
    }

    //sets the visibility of the refresh icon
    protected void setRefreshIconVisible(int visible) {
        mContentView.setRefreshIconVisibility(visible);
    }

    /**
     * Starts the mRunnable loop; onDestroy removes it through resetRunnable.
     */
    private void adjustPosition() {
        mHandler.post(mRunnable);
    }

    public boolean isKeyBoardShow() {
        return mIsKeyBoardShow;
    }

    /**
     * Clears data without notifying the adapter; the caller must rebuild the list and refresh the
     * adapter.
     */
    protected void resetFeedDataList() {
        mFeedBeanList.clear();
        mItemList.clear();
        offsetIndex = 0;
    }

    /**
     * Passes the raw value through RongMomentClient.getCoverImageUrl, whereas refreshHeaderCover
     * stores its argument unchanged.
     */
    protected void addHeaderItem(String coverUrl) {
        header.setCoverUrl(RongMomentClient.getInstance().getCoverImageUrl(coverUrl));
        mItemList.add(header);
    }

    protected void refreshHeaderCover(String coverUrl) {
        header.setCoverUrl(coverUrl);
        mRecyclerView.getAdapter().notifyItemChanged(0);
    }


    protected void addFooterItem() {
        mItemList.add(footer);
    }

    //add an empty placeholder item if only the header is in the list or if forced
    protected void handleEmptyFeed(boolean forceShow) {
        // A size of 1 means only the header is present; forceShow appends the empty item whatever
        // the size.
        if (mItemList.size() == 1 || forceShow) {
            MomentItemModel itemModel = new MomentItemModel();
            itemModel.setItemType(ItemType.TYPE_EMPTY.getType());
            mItemList.add(itemModel);
            mRecyclerView.getAdapter().notifyItemInserted(mItemList.size() - 1);
            RLog.d(TAG, "Handle the situation of no feed by adding ItemType.TYPE_EMPTY.");
        }
    }

    /**
     * Example: range 2000 and extent 800 give max 1200; an offset of 1199 reaches max - 1 and
     * returns false. When content fits on screen, max is 0 and the method returns true, so
     * onScrolled does not load more.
     */
    private boolean canScrollVertically(RecyclerView recyclerView) {
        int offset = recyclerView.computeVerticalScrollOffset();
        int max = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
        if (max == 0) {
            return true;
        }
        return !(offset >= (max - 1));
    }

    private RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Fires on every scroll state change while at the bottom, and onScrolled may fire as
            // well, so bottomRefresh can run several times for one gesture and must tolerate
            // repeated calls.
            if (!recyclerView.canScrollVertically(1)) {
                RLog.d(TAG, "onScrollStateChanged - bottomRefresh()");
                bottomRefresh();
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            if (!canScrollVertically(mRecyclerView)) {
                RLog.d(TAG, "onScrolled - bottomRefresh()");
                bottomRefresh();
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Removes pending Runnables before destruction so none run against a destroyed view.
        resetRunnable();
        super.onDestroy();
    }

    private void resetRunnable() {
        if (null != mContentView) {
            mContentView.resetRunnable();
        }

        if (null != mHandler) {
            mHandler.removeCallbacks(mRunnable);
        }
    }


    /**
     * Click handler for the back and option buttons set through setBackView and setOptionView.
     */
    public interface OnImageButtonClick {
        void onClick();
    }
}
