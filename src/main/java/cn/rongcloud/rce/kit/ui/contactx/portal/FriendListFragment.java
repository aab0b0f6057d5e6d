/*
 * Shows the user's friends in a staff list, optionally topped by a file-transfer robot entry,
 * along with a badge of unread friend requests. loadFriends starts two independent asynchronous
 * lookups: the friend list and the robot's info. Both feed the shared mFriendList, and each
 * callback, on success or failure, calls initFriendList, which binds the adapter only after the
 * second one arrives. The badge is set from FriendTask when the view is built and is then kept
 * current by friend-request events from the RongContext event bus, which the fragment joins in
 * onCreateView and leaves in onDestroy. Item clicks go to an outside listener when one is set, and
 * otherwise to a detail screen.
 */
package cn.rongcloud.rce.kit.ui.contactx.portal;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.contact.NewFriendsListActivity;
import cn.rongcloud.rce.kit.ui.contact.RobotDetailActivity;
import cn.rongcloud.rce.kit.ui.contact.UserDetailActivity;
import cn.rongcloud.rce.kit.ui.contactx.common.OnStaffItemClickListener;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.widget.WaterMark;
import cn.rongcloud.rce.lib.FriendTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.UserBasicInfo;

import io.rong.imkit.RongContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class FriendListFragment extends BaseStaffListFragment implements View.OnClickListener
        , OnStaffItemClickListener {

    private RelativeLayout emptyLayout;
    protected LinearLayout newFriendLayout;
    private TextView remindCount;
    private List<StaffInfo> mFriendList;
    /**
     * Counts the two pending lookups; it is only read with getCount on the UI thread and is never
     * awaited.
     */
    private CountDownLatch mCountDown;

    /**
     * Defaults to true and is read in loadFriends, so setExistFileTransferRobot must be called
     * before onViewCreated to have any effect.
     */
    private boolean existFileTransferRobot = true;

    /**
     * Taken from the feature config in loadFriends and compared with clicked ids in
     * onStaffItemClick to choose the robot detail screen.
     */
    private String fileTransferRobotId;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.rce_contactx_friends_fragment, container, false);
        emptyLayout = (RelativeLayout) contentView.findViewById(R.id.emptyLayout);
        newFriendLayout = (LinearLayout) contentView.findViewById(R.id.newFriendLayout);
        remindCount = (TextView) contentView.findViewById(R.id.tv_friend_request_remind);
        RongContext.getInstance().getEventBus().register(this);
        newFriendLayout.setOnClickListener(this);
        // Seeds the badge with the current unread count; later changes arrive through
        // onEventMainThread.
        upDateRemind(FriendTask.getInstance().getFriendRequestUnreadCount());
        setWaterMark(contentView);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each view creation starts a fresh load with a new list and a new latch.
        loadFriends();
    }

    @Override
    protected BaseStaffListAdapter onResolveAdapter() {
        // The adapter reports row clicks back to this fragment's onStaffItemClick.
        StaffListAdapter adapter = new StaffListAdapter(this);
        adapter.setOnStaffItemClickListener(this);
        return adapter;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.newFriendLayout) {
            Intent intent = new Intent(getActivity(), NewFriendsListActivity.class);
            startActivity(intent);
        }
    }

    private void setWaterMark(View contentView) {
        // The view gets a water-mark background only when the water-mark feature is on; otherwise
        // the layout's own background stays.
        if (FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_WATER_MARK_ENABLE) == true) {
            Drawable waterMarker = new WaterMark.Builder(getActivity()).build().getBitmapDrawable();
            contentView.setBackground(waterMarker);
        }
    }

    private void loadFriends() {
        mFriendList = new ArrayList<>();
        // Two arrivals are expected: the friend list and the robot lookup. When the robot is
        // disabled, the else branch below counts the second one down at once.
        mCountDown = new CountDownLatch(2);

        FriendTask.getInstance().getFriendList(new SimpleResultCallback<List<StaffInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<StaffInfo> staffInfos) {
                // An empty result adds nothing but still counts down, so the empty view can
                // appear.
                if (staffInfos.size() > 0) {
                    mFriendList.addAll(staffInfos);
                }
                initFriendList();
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                super.onFailOnUiThread(errorCode);
                // A failed load still counts down, so the robot entry alone, or the empty view, is
                // shown rather than nothing.
                initFriendList();
            }
        });

        fileTransferRobotId = FeatureConfigManager.getInstance().getFileTransferRobotId();
        if (existFileTransferRobot) {
            UserTask.getInstance().getRobotUserInfo(fileTransferRobotId, new SimpleResultCallback<UserBasicInfo>() {
                @Override
                public void onSuccessOnUiThread(UserBasicInfo userBasicInfo) {
                    // If the fragment is detached, the robot entry is dropped before getResources
                    // is touched.
                    if (!isAdded()) {
                        return;
                    }
                    StaffInfo staff = new StaffInfo();
                    // The entry shows the rce_file_transfer label instead of the robot's own name.
                    staff.setName(getResources().getString(R.string.rce_file_transfer));
                    staff.setId(userBasicInfo.getId());
                    staff.setUserType(userBasicInfo.getUserType());
                    staff.setPortraitUrl(userBasicInfo.getPortraitUrl());

                    List<StaffInfo> robotList = new ArrayList<>();
                    robotList.add(staff);

                    for (StaffInfo info : robotList) {
                        // Inserting at index 0 keeps the robot first whichever callback finishes
                        // first; if it arrives before the friends, addAll later appends them
                        // behind it.
                        mFriendList.add(0, info);
                    }
                    initFriendList();
                }

                @Override
                public void onFailOnUiThread(RceErrorCode errorCode) {
                    super.onFailOnUiThread(errorCode);
                    initFriendList();
                }
            });
        } else {
            initFriendList();
        }
    }

    private void initFriendList() {
        // Example: the friends arrive first, so the count goes from 2 to 1 and the method returns;
        // the robot callback then drops it to 0 and the list is bound.
        mCountDown.countDown();

        if (mCountDown.getCount() > 0) {
            return;
        }

        // With no friends and no robot, the list is hidden and the empty layout is shown.
        if (mFriendList.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            // The adapter receives this same list object, not a copy.
            baseStaffListAdapter.setStaffList(mFriendList);
            baseStaffListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStaffItemClick(String userId) {
        // When an outside listener is set, it takes every click and no screen is opened here.
        if (onStaffItemClickListener != null) {
            onStaffItemClickListener.onStaffItemClick(userId);
        } else {
            if (fileTransferRobotId.equals(userId)) {
                Intent intent = new Intent(getContext(), RobotDetailActivity.class);
                intent.putExtra(Const.USER_ID, fileTransferRobotId);
                startActivity(intent);
            } else {
                Intent intent = new Intent(getContext(), UserDetailActivity.class);
                intent.putExtra(Const.USER_ID, userId);
                // Marks the detail screen as opened from a list.
                intent.putExtra("from", "list");
                startActivity(intent);
            }
        }
    }

    /**
     * Called by the event bus joined in onCreateView whenever a friend request event is posted;
     * the event carries the new unread count.
     */
    public void onEventMainThread(Event.FriendRequestEvent event) {
        upDateRemind(event.getRequestUnreadCount());
    }

    private void upDateRemind(int count) {
        // Zero or negative counts hide the badge, and any positive count shows the number; for
        // example, 3 shows "3".
        if (count > 0) {
            remindCount.setVisibility(View.VISIBLE);
            remindCount.setText(String.valueOf(count));
        } else {
            remindCount.setVisibility(View.GONE);
        }
    }

    public void setExistFileTransferRobot(boolean existFileTransferRobot) {
        this.existFileTransferRobot = existFileTransferRobot;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreateView, so events keep arriving until the fragment
        // itself is destroyed.
        RongContext.getInstance().getEventBus().unregister(this);
    }
}
