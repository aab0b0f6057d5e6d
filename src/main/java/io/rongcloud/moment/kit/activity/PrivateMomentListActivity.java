/*
 * Shows one user's moment timeline, with the user id taken from a VIEW intent's URI or from intent
 * extras. The list always starts with a header row. It is filled first from the local database and
 * then replaced by a server page, and it grows at the bottom by reading further database pages
 * before falling back to the server, continuing after the last received feed id. mItemList,
 * mFeedBeanList, offsetIndex and isReallyEnd are shared by every load path. EventBus registration
 * in onCreate is paired with unregistration in onDestroy so that the update, delete, cover and
 * user-info events only reach a live screen.
 */
package io.rongcloud.moment.kit.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;

import io.rong.common.RLog;
import io.rong.eventbus.EventBus;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.UserInfo;
import io.rongcloud.moment.R;
import io.rongcloud.moment.kit.Const;
import io.rongcloud.moment.kit.Event;
import io.rongcloud.moment.kit.RongMomentKit;
import io.rongcloud.moment.kit.adapter.ItemType;
import io.rongcloud.moment.kit.adapter.MomentItemModel;
import io.rongcloud.moment.kit.adapter.PrivateMomentAdapter;
import io.rongcloud.moment.kit.listener.OnMomentClickListener;
import io.rongcloud.moment.kit.utils.SystemUtils;
import io.rongcloud.moment.kit.utils.TimeUtils;
import io.rongcloud.moment.kit.views.dialogs.ItemListDialog;
import io.rongcloud.moment.lib.RongMomentClient;
import io.rongcloud.moment.lib.model.FeedBean;
import io.rongcloud.moment.lib.model.FeedBeansSection;
import io.rongcloud.moment.lib.model.FeedStatus;
import io.rongcloud.moment.lib.net.MomentErrorCode;
import io.rongcloud.moment.lib.net.callback.MomentUICallback;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class PrivateMomentListActivity extends BaseMomentListActivity {
    private static final String TAG = "PrivateMomentListActivity";
    private PrivateMomentAdapter mAdapter;
    /**
     * Anchor for date grouping: the last feed row appended by addNewFeedData, compared with each
     * new feed to decide year rows and the symbol flag.
     */
    private MomentItemModel mLatestFeedItem;
    /**
     * Id of the timeline's owner; compared with the current user id to decide cover editing, the
     * history button and the title.
     */
    private String mCurrentId;
    /**
     * Set only from a server section's isEnd(); once true, bottomRefresh stops paging, and the
     * value is also passed to handleEmptyFeed.
     */
    private boolean isReallyEnd;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventBus.getDefault().register(this);
        // handleCurrentId must run before initData because the adapter, header and every load read
        // mCurrentId.
        handleCurrentId();
        if (TextUtils.isEmpty(mCurrentId)) {
            return;
        }
        initData();
        setRefreshIconVisible(View.INVISIBLE);

        if (isOpenWaterMark) {
            setMomentListWaterMark();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Without setIntent, handleCurrentId would still read the intent that first created the
        // activity.
        setIntent(intent);
        handleCurrentId();
        if (TextUtils.isEmpty(mCurrentId)) {
            return;
        }
        initData();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void initData() {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // A new adapter is built on every initData call, so onNewIntent replaces the previous
        // adapter together with its list state.
        mAdapter = new PrivateMomentAdapter(mItemList,
                mCurrentId, new PrivateMomentAdapter.OnItemClickListener() {
            @Override
            public void onCoverClicked(View v) {
                // Only the timeline's owner gets the change-cover dialog; a tap on another user's
                // cover does nothing.
                if (mCurrentId.equals(RongMomentClient.getInstance().getCurrentUserId())) {
                    ItemListDialog dialog = new ItemListDialog();
                    dialog.addItem(getResources().getString(R.string.rc_moment_change_cover), new ItemListDialog.OnDialogItemClickListener() {
                        @Override
                        public void onItemClick() {
                            Intent intent = new Intent(PrivateMomentListActivity.this, ChangeCoverActivity.class);
                            intent.putExtra("change_cover_from_private_moment_list_activity", true);
                            startActivity(intent);
                        }
                    });
                    dialog.show(getFragmentManager(), "");
                }
            }

            @Override
            public void onPortraitClicked(View v, String id) {
                // Portrait taps are forwarded to the kit-wide listener only if one is registered;
                // otherwise they are dropped.
                OnMomentClickListener onImageUserClick = RongMomentKit.getInstance().getOnMomentClick();
                if (onImageUserClick != null) {
                    onImageUserClick.onClick(v, id);
                }
            }

            @Override
            public void onCreateFeedClicked() {
                Intent intent = new Intent(PrivateMomentListActivity.this,
                        CreateNewFeedActivity.class);
                startActivityForResult(intent, Const.REQUEST_CODE_CREATE_FEED);
            }

            @Override
            public void onItemClick(int position) {
                // A negative position or a row without a FeedBean (such as the header) opens
                // nothing; the bean itself travels to the detail screen in the intent.
                if (position >= 0
                        && mItemList.get(position).getFeedBean() != null) {
                    Intent intent = new Intent(PrivateMomentListActivity.this,
                            DetailMomentActivity.class);
                    intent.putExtra("is_moment_open_water_mark", isOpenWaterMark);
                    intent.putExtra("user_mobile_phone_num", phoneNum);
                    intent.putExtra("feed", mItemList.get(position).getFeedBean());
                    startActivity(intent);
                }
            }
        });
        mRecyclerView.setAdapter(mAdapter);

        // The list is cleared and the header re-added first, so the header stays at index 0, which
        // handleMyFirstFeed and the UserInfo handler rely on.
        resetFeedDataList();
        addHeaderItem(mCurrentId);
        // 获取本地缓存的 feed 数据
        RongMomentClient.getInstance().getFeedsFromDb(mCurrentId,
                offsetIndex, countDbRecord, new MomentUICallback<List<FeedBean>>() {
            @Override
            public void onSuccessOnUiThread(List<FeedBean> feedBeans) {
                RLog.d(TAG, "initData() - Feeds from Db - size() = " + feedBeans.size()
                        + ", offsetIndex = " + offsetIndex);
                // offsetIndex advances by the requested page size countDbRecord, not by the number
                // of rows returned.
                offsetIndex += countDbRecord;
                addNewFeedData(feedBeans);
                // Today's-feed handling is only needed when rows were added; an empty read instead
                // goes to handleEmptyFeed with the isReallyEnd value still held from any earlier
                // server load.
                if (feedBeans.size() > 0) {
                    handleMyFirstFeed();
                } else {
                    handleEmptyFeed(isReallyEnd);
                }
                new Handler(getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                }, 500);
                // 刷新本地数据后立即从服务端刷新数据
                topRefresh();
            }
        });
    }

    /**
     * Asks the server for the first page (start 0, count -1) and rebuilds the whole list from it:
     * reset, header, then feeds. offsetIndex grows by the server count so that later database
     * paging starts past those rows.
     */
    protected void topRefresh() {
        super.topRefresh();
        RongMomentClient.getInstance().getUserFeedsFromServer(mCurrentId, 0,
                -1, true, new MomentUICallback<FeedBeansSection>() {

            @Override
            public void onSuccessOnUiThread(FeedBeansSection section) {
                int feedCount = section.getFeedBeans().size();
                RLog.d(TAG, "topRefresh() - Feeds from Server - size() = " + feedCount);
                // isReallyEnd is stored before handleEmptyFeed and before any later bottomRefresh
                // reads it.
                isReallyEnd = section.isEnd();
                resetFeedDataList();
                offsetIndex += feedCount;
                addHeaderItem(mCurrentId);
                addNewFeedData(section.getFeedBeans());
                handleEmptyFeed(isReallyEnd);
                // This runs after the feeds are added because it inspects the row at index 1.
                handleMyFirstFeed();
                mAdapter.notifyDataSetChanged();
                stopLoadingAnimation();
            }

            @Override
            public void onFailOnUiThread(MomentErrorCode errorCode) {
                RLog.d(TAG, "getUserFeedsFromServer - errorCode: " + errorCode);
                stopLoadingAnimation();
            }
        });
    }

    /**
     * Bottom paging stops when the server reported the end or a footer is already last, so a
     * second scroll during a load starts no duplicate request. The footer is added and shown
     * before the asynchronous read, and updateBottomItemsData removes it again.
     */
    protected void bottomRefresh() {
        if (isReallyEnd) {
            return;
        }

        // get(size - 1) assumes the list is never empty, which holds while the header row is
        // present.
        if (mItemList.get(mItemList.size() - 1)
                .getItemType() == ItemType.TYPE_FOOTER_COVER.getType()) {
            return;
        }

        addFooterItem();
        mAdapter.notifyItemInserted(mItemList.size() - 1);

        if (mItemList.get(mItemList.size() - 1)
                .getItemType() == ItemType.TYPE_FOOTER_COVER.getType()) {
            RongMomentClient.getInstance().getFeedsFromDb(mCurrentId, offsetIndex,
                    countDbRecord, new MomentUICallback<List<FeedBean>>() {
                        @Override
                        public void onSuccessOnUiThread(List<FeedBean> feedBeans) {
                            RLog.d(TAG, "bottomRefresh() - Feeds from Db - size() = " + feedBeans.size()
                                    + ", offsetIndex = " + offsetIndex);
                            if (feedBeans.size() > 0) {
                                offsetIndex += countDbRecord;
                                updateBottomItemsData(feedBeans);
                            } else {
                                // mFeedBeanList also holds DELETED beans (addNewFeedData stores
                                // them before filtering), so the server cursor is the last feed
                                // received in any status, or 0 when nothing has been received.
                                long feedId = mFeedBeanList.size() > 0 ?
                                        mFeedBeanList.get(mFeedBeanList.size() - 1).getFeedId() : 0;
                                RongMomentClient.getInstance().getUserFeedsFromServer(mCurrentId, feedId,
                                        -1, false, new MomentUICallback<FeedBeansSection>() {
                                            @Override
                                            public void onSuccessOnUiThread(FeedBeansSection section) {
                                                int feedCount = section.getFeedBeans().size();
                                                RLog.d(TAG, "bottomRefresh() - Feeds from Server - size() = " + feedCount);
                                                // Server rows also count toward offsetIndex, keeping
                                                // the database offset in step with what is already
                                                // listed.
                                                offsetIndex += feedCount;
                                                isReallyEnd = section.isEnd();
                                                updateBottomItemsData(section.getFeedBeans());
                                            }

                                            @Override
                                            public void onFailOnUiThread(MomentErrorCode errorCode) {
                                                RLog.d(TAG, "getPublicFeedsFromServer - errorCode: " + errorCode);
                                                // Passing null takes the empty branch, which removes
                                                // the footer after a delay so the spinner does not
                                                // stay forever.
                                                updateBottomItemsData(null);
                                            }
                                        });
                            }
                        }
                    });
        }
    }

    /**
     * The list is searched from the end, and the first row with the same feed id gets the new
     * bean and is rebound.
     */
    public void onEventMainThread(Event.UpdateFeedEvent event) {
        for (int index = mItemList.size() - 1; index >= 0; index--) {
            MomentItemModel item = mItemList.get(index);
            if (item.getFeedBean() == null) {
                continue;
            }
            if (event.feed.getFeedId() == item.getFeedBean().getFeedId()) {
                item.setFeedBean(event.feed);
                mAdapter.notifyItemChanged(index);
                break;
            }
        }
    }

    /**
     * Only the first matching row is removed, with an animated removal; any year row above it
     * stays.
     */
    public void onEventMainThread(Event.DeleteFeedEvent event) {
        for (int index = mItemList.size() - 1; index >= 0; index--) {
            MomentItemModel item = mItemList.get(index);
            if (item.getFeedBean() == null) {
                continue;
            }
            if (event.feedId == item.getFeedBean().getFeedId()) {
                mItemList.remove(index);
                mAdapter.notifyItemRemoved(index);
                break;
            }
        }
    }

    /**
     * Runs only on the owner's own timeline. The header is always refreshed, but the new cover is
     * saved to the server only when event.isPrivateActivity is set; a failure shows a toast and
     * leaves the header on the new image.
     */
    public void onEventMainThread(Event.ChangedCoverEvent event) {
        if (mCurrentId != null && mCurrentId.equals(RongMomentClient.getInstance().getCurrentUserId())) {
            refreshHeaderCover(event.coverUrl);
            if (event.isPrivateActivity) {
                RongMomentClient.getInstance().setMomentCover(event.coverUrl, new MomentUICallback<Long>() {
                    @Override
                    public void onSuccessOnUiThread(Long result) {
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
    }

    /**
     * The header at position 0 is rebound for this user. The title changes only for other users,
     * because the owner's title is the fixed "me" string.
     */
    public void onEventMainThread(UserInfo updataUser) {
        String userId = updataUser.getUserId();
        if (userId.equals(mCurrentId)) {
            mRecyclerView.getAdapter().notifyItemChanged(0);
            if (!mCurrentId.equals(RongMomentClient.getInstance().getCurrentUserId())) {
                setTitleView(updataUser.getName());
            }
        }
    }

    /**
     * A null or empty page removes the footer after 2000 ms (only if it is still last) and
     * refreshes the whole list. Otherwise rows are appended only when a footer is last: the footer
     * is removed, then an empty placeholder if one is now last, then the feeds are inserted after
     * the new end. For example, [header, feed, footer] loses index 2, so lastIndex becomes 1, and
     * three same-year feeds are announced as inserted at 2..4.
     */
    private void updateBottomItemsData(final List<FeedBean> feedBeans) {
        if (feedBeans == null || feedBeans.size() == 0) {
            RLog.d(TAG, "updateBottomItemsData() - feedBeans.size() = 0");
            // new Handler() binds to the calling thread's looper, which is the UI thread here
            // because the callers are the UI-thread callbacks.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    int headFooterIndex = mItemList.size() - 1;
                    MomentItemModel headFooterItem = mItemList.get(headFooterIndex);
                    if (headFooterItem.getItemType() == ItemType.TYPE_FOOTER_COVER.getType()) {
                        mItemList.remove(headFooterIndex);
                    }
                    handleEmptyFeed(isReallyEnd);
                    mAdapter.notifyDataSetChanged();
                }
            }, 2000);
            return;
        }
        int lastIndex = mItemList.size() - 1;
        MomentItemModel last = mItemList.get(lastIndex);
        RLog.d(TAG, "updateBottomItemsData() - last.getFeedType() = " + last.getItemType());
        if (last.getItemType() == ItemType.TYPE_FOOTER_COVER.getType()) {
            mItemList.remove(lastIndex);
            mAdapter.notifyItemRemoved(lastIndex);
            lastIndex = mItemList.size() - 1;
            MomentItemModel momentItemModel = mItemList.get(lastIndex);
            if (momentItemModel.getItemType() == ItemType.TYPE_EMPTY.getType()) {
                mItemList.remove(lastIndex);
                mAdapter.notifyItemRemoved(lastIndex);
                lastIndex = mItemList.size() - 1;
            }
            addNewFeedData(feedBeans);
            mAdapter.notifyItemRangeInserted(lastIndex + 1, mItemList.size() - 1 - lastIndex);
            handleEmptyFeed(isReallyEnd);
        }
    }

    /**
     * Every received bean goes into mFeedBeanList, but DELETED beans are removed from the caller's
     * own list, which must therefore support Iterator.remove. For example, three beans with one
     * DELETED: all three are stored, two rows are built, and 2 is returned. Year separator rows
     * are not counted in the return value.
     */
    private int addNewFeedData(List<FeedBean> feedBeans) {
        if (feedBeans == null || feedBeans.size() == 0) {
            return 0;
        }
        mFeedBeanList.addAll(feedBeans);

        Iterator<FeedBean> fi = feedBeans.iterator();
        while (fi.hasNext()) {
            if (fi.next().getFeedStatus() == FeedStatus.DELETED) {
                fi.remove();
            }
        }

        int i = 0;
        // When there is no anchor yet, or only the header remains, the first feed becomes a fresh
        // anchor and keeps its symbol flag, even if it shares a day with an older anchor.
        if ((mLatestFeedItem == null || mItemList.size() <= 1) && feedBeans.size() > 0) {
            mLatestFeedItem = new MomentItemModel(feedBeans.get(i), feedBeans.get(i).getFeedType().getValue(), true);
            mItemList.add(mLatestFeedItem);
            i++;
        }
        for (; i < feedBeans.size(); i++) {
            FeedBean feedBean = feedBeans.get(i);
            MomentItemModel newItem = new MomentItemModel(
                    feedBean, feedBean.getFeedType().getValue(), true);
            if (isSameYear(mLatestFeedItem.getFeedBean(), feedBean)) {
                // A feed from the same year and day as the previous row has its symbol flag
                // cleared; a feed from another year is preceded by a TYPE_YEAR row.
                if (isSameDay(mLatestFeedItem.getFeedBean(), feedBean)) {
                    newItem.setSymbol(false);
                }
            } else {
                // The separator row carries a bare FeedBean holding only the create time, so it
                // has a non-null bean but no feed id.
                FeedBean date = new FeedBean();
                date.setCreateTime(feedBean.getCreateTime());
                MomentItemModel yearDateItem = new MomentItemModel(date, ItemType.TYPE_YEAR.getType());
                mItemList.add(yearDateItem);
            }
            mItemList.add(newItem);
            mLatestFeedItem = newItem;
        }
        return feedBeans.size();
    }

    /**
     * On the owner's own timeline, the first row after the header has its symbol flag cleared when
     * it was created today; the null check skips rows without a bean at index 1. The current user
     * id here comes from RongIMClient, unlike the other checks, which use RongMomentClient.
     */
    private void handleMyFirstFeed() {
        if (mCurrentId.equals(RongIMClient.getInstance().getCurrentUserId())
                && mItemList.size() > 1
                && mItemList.get(1).getFeedBean() != null
                && isSameDay(mItemList.get(1).getFeedBean(), System.currentTimeMillis())) {
            mItemList.get(1).setSymbol(false);
        }
    }

    @Override
    protected void resetFeedDataList() {
        super.resetFeedDataList();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The userId argument is ignored in favour of mCurrentId. The header is added at once, and the
     * cover arrives asynchronously through refreshHeaderCover; a failed cover load leaves the
     * header unchanged.
     */
    protected void addHeaderItem(final String userId) {
        super.addHeaderItem(mCurrentId);
        RongMomentClient.getInstance().getMomentCover(mCurrentId,
                new MomentUICallback<String>() {
                    @Override
                    public void onSuccessOnUiThread(String s) {
                        refreshHeaderCover(s);
                    }
                });
    }

    /**
     * A VIEW intent supplies the id and options as URI query parameters, and any other intent
     * supplies them as extras. An empty id logs an error and finishes the activity. Owners get the
     * history-message button and the "me" title; others get no button and an asynchronously loaded
     * name.
     */
    private void handleCurrentId() {
        Intent intent = getIntent();

        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri != null) {
                mCurrentId = uri.getQueryParameter("USER_ID");
                // parseBoolean yields false for a missing parameter or for anything other than
                // "true" in any letter case.
                isOpenWaterMark = Boolean.parseBoolean(uri.getQueryParameter("is_moment_open_water_mark"));
                phoneNum = uri.getQueryParameter("user_mobile_phone_num");
            }
        } else {
            mCurrentId = intent.getStringExtra("USER_ID");
            isOpenWaterMark = intent.getBooleanExtra("is_moment_open_water_mark", false);
            phoneNum = intent.getStringExtra("user_mobile_phone_num");
        }
        if (TextUtils.isEmpty(mCurrentId)) {
            RLog.e(TAG, "mCurrentId is null");
            finish();
            return;
        }

        if (mCurrentId.equals(RongMomentClient.getInstance().getCurrentUserId())) {
            setOptionView(getResources().getDrawable(R.drawable.rcm_ic_nav_more_msg), new OnImageButtonClick() {
                @Override
                public void onClick() {
                    Intent intent = new Intent(PrivateMomentListActivity.this, MomentHistoryMsgActivity.class);
                    intent.putExtra("is_moment_open_water_mark", isOpenWaterMark);
                    intent.putExtra("user_mobile_phone_num", phoneNum);
                    startActivity(intent);
                }
            });
        } else {
            setOptionView(null, null);
        }

        if (mCurrentId.equals(RongMomentClient.getInstance().getCurrentUserId())) {
            setTitleView(getResources().getString(R.string.rc_moment_name_me));
        } else {
            RongMomentKit.getInstance().getUserInfo(mCurrentId, new RongMomentKit.UserInfoProvider.UserInfoCallback() {
                @Override
                public void getUserInfoCallback(UserInfo userInfo) {
                    setTitleView(userInfo.getName());
                }
            });
        }
    }

    /**
     * Both the year and DAY_OF_YEAR must match, since the day-of-year number repeats every year;
     * the long argument is autoboxed from System.currentTimeMillis().
     */
    private boolean isSameDay(FeedBean lastFeed, Long timestamp) {
        Calendar calendarCurrent = TimeUtils.getCalendar(lastFeed.getCreateTime());
        Calendar calendar = TimeUtils.getCalendar(timestamp);
        return calendarCurrent.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) && calendarCurrent.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR);
    }

    private boolean isSameDay(FeedBean first, FeedBean second) {
        Calendar calendarCurrent = TimeUtils.getCalendar(first.getCreateTime());
        Calendar calendarLast = TimeUtils.getCalendar(second.getCreateTime());
        return calendarCurrent.get(Calendar.YEAR) == calendarLast.get(Calendar.YEAR)
                && calendarCurrent.get(Calendar.DAY_OF_YEAR) == calendarLast.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Compares only the calendar year; addNewFeedData uses it to decide when to insert a year
     * separator row.
     */
    private boolean isSameYear(FeedBean first, FeedBean second) {
        Calendar calendarCurrent = TimeUtils.getCalendar(first.getCreateTime());
        Calendar calendarLast = TimeUtils.getCalendar(second.getCreateTime());
        return calendarCurrent.get(Calendar.YEAR) == calendarLast.get(Calendar.YEAR);
    }
}
