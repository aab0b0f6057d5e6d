/*
 * Shows one staff member's detail page: avatar, display name, star-contact switch,
 * distribution-group row, chat, call and moments entries, and a friend-request button. newInstance
 * puts a StaffInfo into the arguments. onCreate and initVariables read that StaffInfo, the
 * watermark flag and flags from the host activity's intent. onCreateView inflates the layout once
 * and reuses it on later calls, and onViewCreated loads the friend relationship and hands it to
 * the updateUIWithFriendState hook. Toggling the star switch goes through markContact, then
 * setBackIntent, then updateBaseInfo, which writes the alias and a star-changed flag into the
 * activity's intent and refreshes the name, IM user cache and star icon.
 */
package cn.rongcloud.rce.kit.ui.contact;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.config.MomentModule;
import cn.rongcloud.rce.kit.ui.distrigroup.DistributionGroupH5Activity;
import cn.rongcloud.rce.kit.ui.setting.SetAliasActivity;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.kit.ui.widget.ListItemSwitchButton;
import cn.rongcloud.rce.kit.ui.widget.ListItemTextView;
import cn.rongcloud.rce.kit.ui.widget.WaterMark;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.FriendTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.ITaskObserver;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.DistributionGroupInfo;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.FriendInfo;
import cn.rongcloud.rce.lib.model.FriendRelationship;
import cn.rongcloud.rce.lib.model.FriendStatus;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.UserType;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;

import io.rong.imkit.RongContext;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base detail fragment whose protected views and fields are bound in initView; subclasses can
 * override the empty hooks updateUIWithFriendState and updateFriendInfo.
 */
public class UserDetailBaseFragment extends Fragment {

    private static final String TAG = "UserDetailBaseFragment";
    public static final String PORTRAIT = "PORTRAIT";
    public static final String DISPLAY_NAME = "DISPLAY_NAME";
    /**
     * Guard for the star switch listener: code sets it to false just before changing the switch
     * itself, so the listener skips markContact for that one change, and the listener sets it back
     * to true after every change.
     */
    private boolean broadcasting = true;
    /**
     * Holds the user id taken from staffInfo; used for the friend relationship lookup, the private
     * conversation, moments, events and the IM cache entry.
     */
    protected String userId;
    protected String name;
    protected StaffInfo staffInfo;
    protected LinearLayout detailInfoLayout;
    protected LinearLayout basicInfoLayout;
    protected OptionShowObserver optionShowObserver;
    protected String alias;
    // Avatar
    protected String portrait;
    protected ImageView favContactView;
    protected LinearLayout llChatButton;
    // Name
    protected TextView showName;
    // Button
    protected Button startCallBtn;
    protected LinearLayout momentLayout;
    protected LinearLayout friendRequestLayout;
    // Button
    protected Button btFriend;
    /**
     * Read from the HIDE_FULL_NAME intent extra (default false); protected so subclasses can read
     * it.
     */
    protected boolean hideFullName;
    // 是否开启水印
    protected boolean isOpenWaterMark;
    private Button btnDeleteFriend;
    protected StaffInfo myStaffInfo;
    private ListItemSwitchButton markSwitchButton;
    private View markSwitchTop;
    private View markSwitchBottom;
    private AsyncImageView userPortrait;
    private String displayName;
    /**
     * Star state as first loaded by updateMarkState; setBackIntent compares the switch against it
     * to decide whether to report a change.
     */
    private boolean isFavContact;
    private ListItemTextView liv_alias_name;
    /**
     * Taken from the USER_ID intent extra, not from staffInfo; the star calls, alias screen and
     * distribution-group lookup all use this id.
     */
    private String staffId;
    private boolean fromFriendRequestList;// from FriendRequestListActivity
    protected FriendRelationship friendRelationship;
    /**
     * Set from the "config" intent JSON; when true, the star row and the chat and call buttons are
     * hidden.
     */
    private boolean hideSendMessage;
    private boolean isFromSearchSelect;
    private View liv_TongXunGroup_bottom;
    private View liv_TongXunGroup_top;
    private ListItemTextView liv_TongXunGroup;
    /**
     * Inflated once and kept, so onCreateView returns the same view tree on later calls instead of
     * inflating again and fetching again.
     */
    private View rootView;
    /**
     * Same ScrollView as rootView; initFriendRequestView looks up its divider and content views
     * through it.
     */
    private ScrollView view;
    private TextView tvFriendRequestContent;

    public UserDetailBaseFragment() {
        super();
    }

    /**
     * Stores the StaffInfo under the "staffInfo" key, which onCreate reads back; arguments survive
     * fragment recreation, unlike constructor parameters.
     */
    public static UserDetailBaseFragment newInstance(StaffInfo staffInfo) {
        final UserDetailBaseFragment instance = new UserDetailBaseFragment();
        final Bundle args = new Bundle();
        args.putParcelable("staffInfo", staffInfo);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onViewCreated(View contentView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(contentView, savedInstanceState);
        // userId was set in onCreate, which runs earlier; the hook is skipped when userId is empty,
        // but friendRelationship is still stored for later clicks.
        FriendTask.getInstance().getFriendRelationShip(userId, new SimpleResultCallback<FriendRelationship>() {
            @Override
            public void onSuccessOnUiThread(FriendRelationship relationship) {
                friendRelationship = relationship;
                if(!TextUtils.isEmpty(userId)) {
                    updateUIWithFriendState();
                }
            }
        });
    }

    /**
     * Empty hook that subclasses override; when it runs, friendRelationship already holds the
     * loaded relationship.
     */
    protected void updateUIWithFriendState() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments or a null StaffInfo, userId, name and alias stay null, and showStaffInfo
        // later does nothing.
        if (getArguments() != null) {
            staffInfo = getArguments().getParcelable("staffInfo");

            if (staffInfo != null) {
                userId = staffInfo.getUserId();
                name = staffInfo.getName();
                alias = staffInfo.getAlias();
            }
        }
        // 从这里获取水印配置信息
        isOpenWaterMark = FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_WATER_MARK_ENABLE);
        // Runs after the arguments are read; the fragment is attached by onCreate, so the
        // getActivity calls inside return the host activity.
        initVariables(savedInstanceState);
    }

    private void initVariables(Bundle savedInstanceState) {
        myStaffInfo = CacheTask.getInstance().getMyStaffInfo();
        // All three flags default to false when the extra is absent.
        fromFriendRequestList = getActivity().getIntent().getBooleanExtra(Const.FROM_FRIEND, false);
        hideFullName = getActivity().getIntent().getBooleanExtra(Const.HIDE_FULL_NAME, false);
        isFromSearchSelect = getActivity().getIntent().getBooleanExtra(Const.IS_SELECT, false);
        // Activity state has saved, so recover state from Bundle
        if (savedInstanceState != null) {
            // displayName is only used as the last fallback for the shown name in updateBaseInfo,
            // when both alias and name are empty.
            portrait = savedInstanceState.getString(PORTRAIT);
            displayName = savedInstanceState.getString(DISPLAY_NAME);
        }
        final Intent intent = getActivity().getIntent();
        String configStr = intent.getStringExtra("config");
        // A "visible" value of 2 hides messaging and any other number shows it; for example
        // {"visible":2} gives true and {"visible":1} gives false. Bad JSON or a missing key throws
        // JSONException, which is caught, so the flag keeps its default false.
        if(!TextUtils.isEmpty(configStr)){
            try {
                JSONObject jsonObject = new JSONObject(configStr);
                int visible = jsonObject.getInt("visible");
                if(visible == 2) {
                    hideSendMessage = true;
                }else {
                    hideSendMessage = false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // portrait is written only when set. DISPLAY_NAME falls back to name when alias is empty,
        // e.g. alias "" and name "N" saves "N".
        if (portrait != null) {
            outState.putString(PORTRAIT, portrait);
        }
        String nickname = TextUtils.isEmpty(alias) ? name : alias;
        outState.putString(DISPLAY_NAME, nickname);
        super.onSaveInstanceState(outState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // A View can have only one parent, so the cached root is detached from its old container
        // before being returned again. Only the first call inflates it, starts the star lookup and
        // fills in the staff info.
        if(rootView != null){
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if(parent != null){
                parent.removeView(rootView);
            }
        }else {
            rootView = initView(inflater, container);
            initStarContactInfo();
            showStaffInfo(rootView, staffInfo);
        }
        // Runs on every call, after initView, so this background replaces the one initView set on
        // the same view.
        setSelectGroupWaterMark(rootView);
        return rootView;
    }

    /**
     * userId comes from info when it is non-null, and the star lookup runs after info is stored. The avatar URL on info
     * is overwritten with the generated portrait. When info is null, showStaffInfo below does
     * nothing.
     */
    public void upDateStaffInfo(StaffInfo info){
        if(info != null) {
            userId = info.getUserId();
        }

        if(info != null) {
            //如果头像为空，从默认转化中获取。
            portrait = DefaultPortraitGenerate.generateDefaultAvatar(info);
            // Writes the generated avatar back onto info, so the info stored below and passed to
            // refreshUserInfo carries it.
            info.setPortraitUrl(portrait);

            if(staffInfo == null){
                // With no previous staffInfo there is nothing to compare against, so the IM cache
                // is refreshed directly, using alias if non-empty, else name.
                UserInfo user = new UserInfo(info.getUserId(), TextUtils.isEmpty(info.getAlias()) ? info.getName() : info.getAlias(), Uri.parse(portrait));
                IMTask.IMKitApi.refreshUserInfoCache(user);
            }else{
                // Must run before the assignment below, because refreshUserInfo compares the old
                // this.staffInfo with info.
                refreshUserInfo(info);
            }

            staffInfo = info;
        }
        initStarContactInfo();

        showStaffInfo(rootView, info);

    }

    private void setSelectGroupWaterMark(View mContentView){
        // Checks the feature flag again instead of using isOpenWaterMark; this watermark is built
        // without name content.
        if (FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_WATER_MARK_ENABLE)){
            final WaterMark waterMark = new WaterMark.Builder(getActivity()).build();
            mContentView.setBackground(waterMark.getBitmapDrawable());
        }
    }

    private void showStaffInfo(View view, StaffInfo staffInfo) {
        // Needs both a StaffInfo and the bound views; before initView has run, rootView is null
        // and the call does nothing.
        if( staffInfo != null && rootView != null){
            basicInfoLayout.setVisibility(View.VISIBLE);
            portrait = DefaultPortraitGenerate.generateDefaultAvatar(staffInfo);
            userPortrait.setAvatar(Uri.parse(portrait));
            showBaseInfo(view, staffInfo);
        }
    }

    /**
     * Reads name and alias from the field this.staffInfo. Both callers make sure the field already
     * holds the info being shown.
     */
    private void showBaseInfo(View view, StaffInfo staffInfo) {
        name = this.staffInfo.getName();
        alias = this.staffInfo.getAlias();

        userPortrait.setAvatar(Uri.parse(portrait));

        // The avatar opens a full-size view only when a portrait URL exists; the big URL is used
        // if present, otherwise the normal one.
        if (!TextUtils.isEmpty(this.staffInfo.getPortraitUrl())) {
            userPortrait.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), UserBigPortraitActivity.class);
                    if (!TextUtils.isEmpty(UserDetailBaseFragment.this.staffInfo.getPortraitBigUrl())) {
                        intent.putExtra(Const.PORTRAIT, UserDetailBaseFragment.this.staffInfo.getPortraitBigUrl());
                    } else {
                        intent.putExtra(Const.PORTRAIT, UserDetailBaseFragment.this.staffInfo.getPortraitUrl());
                    }
                    startActivity(intent);
                }
            });
        }

        // isAdded guards getResources, which throws when the fragment is not attached, e.g. when
        // upDateStaffInfo runs after detach.
        if(isOpenWaterMark && isAdded()) {
            view.findViewById(R.id.ll_user_basic_info).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }

    }

    /**
     * hasFriendRequest true needs a non-null friendRelationship, because its content is shown. The
     * button gets a small top margin and accept text, or a large margin and add text, and its
     * click listener is rebound each time for the current mode.
     */
    protected void initFriendRequestView(boolean hasFriendRequest){
        btFriend.setVisibility(View.VISIBLE);
        if(hasFriendRequest){
            //有好友请求时，按钮用于接受好友请求
            LinearLayout.LayoutParams RBParam = (LinearLayout.LayoutParams) btFriend.getLayoutParams();
            RBParam.topMargin = getResources().getDimensionPixelSize(R.dimen.rce_dimen_size_20);
            btFriend.setLayoutParams(RBParam);
            btFriend.setText(R.string.rce_friends_request_agreed);

            //显示好友申请内容
            rootView.findViewById(R.id.ll_friend_request_content).setVisibility(View.VISIBLE);
            tvFriendRequestContent.setText(friendRelationship.getContent());
            if(isOpenWaterMark) {
                view.findViewById(R.id.view_divider_friend_request_content).setBackgroundColor(getResources().getColor(R.color.color_activity_bg));
                view.findViewById(R.id.tv_friend_request_content).setBackgroundColor(getResources().getColor(android.R.color.transparent));
            }
        }else {
            //否则，按钮用于添加好友
            LinearLayout.LayoutParams RBParam = (LinearLayout.LayoutParams) btFriend.getLayoutParams();
            RBParam.topMargin = getResources().getDimensionPixelSize(R.dimen.rce_dimen_size_96);
            btFriend.setLayoutParams(RBParam);
            btFriend.setText(R.string.rce_add_friends);
        }
        setFriendRequestButtonClickListener(hasFriendRequest);
    }

    /**
     * The mode is captured when the listener is created; initFriendRequestView rebinds it whenever
     * the mode changes.
     */
    private void setFriendRequestButtonClickListener(final boolean haveFriendRequest){
        btFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click can arrive after the fragment has detached, when Toasts and Intents
                // have no context.
                if(getActivity() == null){
                    return;
                }
                if(haveFriendRequest){
                    //如果是接受好友申请
                    if (!Utils.isNetWorkAvailable(getActivity())) {
                        Toast.makeText(getActivity(), R.string.rce_tips_net_work_error, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // On a timeout the relationship is marked TIME_OUT locally and the view is
                    // redrawn in add-friend mode, so the next click opens the invite screen; other
                    // errors only show a toast.
                    FriendTask.getInstance().acceptRequest(friendRelationship.getRequestId(), new BooleanResultCallback() {
                        @Override
                        public void onFalseOnUiThread(RceErrorCode code) {
                            RceLog.d(TAG, "Accept request failed "+code);
                            if(code.equals(RceErrorCode.FRIEND_REQUEST_TIMEOUT)){
                                Toast.makeText(getActivity(), getString(R.string.rce_friends_request_timeout), Toast.LENGTH_SHORT).show();
                                friendRelationship.setStatus(FriendStatus.TIME_OUT);
                                initFriendRequestView(false);
                            }else {
                                Toast.makeText(getActivity(), getString(R.string.rce_operation_failed), Toast.LENGTH_SHORT).show();
                            }
                        }


                        @Override
                        public void onTrueOnUiThread() {
                            // On success only the local relationship is marked as friend and an
                            // accept event carrying userId is posted; this fragment does not redraw
                            // the button here.
                            Toast.makeText(getActivity(), R.string.rce_request_friend_accepted, Toast.LENGTH_SHORT).show();
                            //刷新好友请求列表
                            friendRelationship.setFriend(true);
                            RongContext.getInstance().getEventBus().post(new Event.FriendAcceptRequestEvent(userId));
                        }
                    });
                }else {
                    //邀请好友
                    Intent intent = new Intent(getActivity(), InviteFriendActivity.class);
                    // An existing request id is passed on only when non-empty; the target user id
                    // is always passed.
                    if(!TextUtils.isEmpty(friendRelationship.getRequestId())){
                        intent.putExtra(Const.REQUEST_ID, friendRelationship.getRequestId());
                    }
                    intent.putExtra(Const.USER_ID, userId);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * refresh user info cache and view when the staff info has changed.
     */
    private void refreshUserInfo(StaffInfo staffInfo) {
        // Nothing happens when the ids differ or Utils reports no change. The UserInfo uses the
        // portrait field that upDateStaffInfo has just regenerated. The POSITION extra defaults to
        // -1 when the intent lacks it.
        if (this.staffInfo.getUserId().equals(staffInfo.getUserId())) {
            if (Utils.isUserInfoChanged(this.staffInfo, staffInfo)) {
                UserInfo user = new UserInfo(staffInfo.getUserId(), TextUtils.isEmpty(staffInfo.getAlias()) ? staffInfo.getName() : staffInfo.getAlias(), Uri.parse(portrait));
                if(showName != null) {
                    showName.setText(TextUtils.isEmpty(staffInfo.getAlias()) ? staffInfo.getName() : staffInfo.getAlias());
                }
                IMTask.IMKitApi.refreshUserInfoCache(user);

                RongContext.getInstance().getEventBus().post(new Event.StaffInfoUpdateEvent(staffInfo, getActivity().getIntent().getIntExtra(Const.POSITION, -1)));
            }
        }
    }

    /**
     * A non-null result means the user is starred and shows the star icon; null hides it. rootView
     * is checked because upDateStaffInfo can start this lookup before any view exists.
     */
    protected void initStarContactInfo() {
        if (staffInfo != null) {
            UserTask.getInstance().getStarContact(staffInfo.getUserId(), new SimpleResultCallback<StaffInfo>() {
                @Override
                public void onSuccessOnUiThread(StaffInfo starStaffInfo) {
                    if(rootView == null) return;
                    if (starStaffInfo != null) {
                        favContactView.setVisibility(View.VISIBLE);
                    } else {
                        favContactView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in and needs no call permission.
     * Any failure, such as no app handling the intent, shows a toast if the fragment is still
     * attached.
     */
    protected void dial(String phoneNumber) {
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(intent);
        } catch (Exception e) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.rce_unavailable_function, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The conversation title is the alias when set, otherwise name; the host activity is finished
     * so the detail page leaves the back stack.
     */
    private void onTextChatClick(View view) {
        String title = name;
        if(!TextUtils.isEmpty(alias)){
            title = alias;
        }
        if (getActivity() != null) {
            IMTask.IMKitApi.startConversation(getActivity(), Conversation.ConversationType.PRIVATE, userId, title);
            getActivity().finish();
        }
    }

    /**
     * Shows or hides the superior row together with its divider so they never fall out of step.
     */
    protected void setSuperiorVisibility(boolean isVisible, View view) {
        int visibility = View.GONE;
        if (isVisible) {
            visibility = View.VISIBLE;
        }
        view.findViewById(R.id.liv_superior).setVisibility(visibility);
        view.findViewById(R.id.view_divider_superior).setVisibility(visibility);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initSettingView(View view) {
        // Overwrites the alias read from staffInfo in onCreate with the USER_ALIAS intent extra;
        // staffId also comes from the intent.
        alias = getActivity().getIntent().getStringExtra(Const.USER_ALIAS);
        staffId = getActivity().getIntent().getStringExtra(Const.USER_ID);
        RceLog.e("wuboUSER_ALIAS11111",alias);
        liv_alias_name = (ListItemTextView) view.findViewById(R.id.liv_alias_name);
        liv_alias_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goSetAliasActivity = new Intent(getActivity(), SetAliasActivity.class);
                goSetAliasActivity.putExtra(Const.USER_ALIAS, alias);
                RceLog.e("wuboUSER_ALIAS", alias);
                goSetAliasActivity.putExtra(Const.USER_ID, staffId);
                goSetAliasActivity.putExtra(Const.USER_NAME, getActivity().getIntent().getStringExtra(Const.USER_NAME));
                // Started through the activity, not the fragment, so the result with request code
                // 41 goes to the host activity's onActivityResult.
                getActivity().startActivityForResult(goSetAliasActivity, 41);
            }
        });
        liv_TongXunGroup = (ListItemTextView) view.findViewById(R.id.liv_TongXunGroup);
        liv_TongXunGroup_top = view.findViewById(R.id.liv_TongXunGroup_top);
        liv_TongXunGroup_bottom = view.findViewById(R.id.liv_TongXunGroup_bottom);
        // The detail is cleared and its width capped before the group lookup below fills it.
        liv_TongXunGroup.setDetail("");
        liv_TongXunGroup.setDetailMaxWidth(200);

        liv_TongXunGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), DistributionGroupH5Activity.class);

                // The page URL is built from the app host and staffId; the H5 activity reads it
                // from the "base_web_url" extra.
                String url = RceApp.appHostHttps + "/mobile/#/contactsGroup/show?id=" + staffId + "&from=1";
                intent.putExtra("base_web_url",url );
                startActivity(intent);
            }
        });

        markSwitchButton = (ListItemSwitchButton) view.findViewById(R.id.lisBtn_mark);
        markSwitchTop = view.findViewById(R.id.lisBtn_mark_top);
        markSwitchBottom = view.findViewById(R.id.lisBtn_mark_bottom);
        // The star row and both of its dividers are shown or hidden together.
        if(hideSendMessage){
            markSwitchButton.setVisibility(View.GONE);
            markSwitchTop.setVisibility(View.GONE);
            markSwitchBottom.setVisibility(View.GONE);
        }else {
            markSwitchButton.setVisibility(View.VISIBLE);
            markSwitchTop.setVisibility(View.VISIBLE);
            markSwitchBottom.setVisibility(View.VISIBLE);
        }
        markSwitchButton.setSwitchButtonChangedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (broadcasting) {
                    markContact(isChecked);
                }
                broadcasting = true;
            }
        });
        // Loads the current star state; it disables the switch until the answer arrives.
        updateMarkState();

        // Group names are joined with commas into the row detail. With a null or empty list, the
        // row stays visible but is disabled, shows placeholder text and hides its arrow.
        UserTask.getInstance().getDisGroupByStaffId(staffId, new SimpleResultCallback<List<DistributionGroupInfo>>() {
            @Override
            public void onSuccessOnUiThread(final List<DistributionGroupInfo> disGroupInfos) {
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(disGroupInfos != null && disGroupInfos.size() > 0){
                            liv_TongXunGroup.setDetail(listToString(disGroupInfos,','));
                            liv_TongXunGroup.setVisibility(View.VISIBLE);
                            liv_TongXunGroup.setArrowVisibility(View.VISIBLE);
                            liv_TongXunGroup_top.setVisibility(View.VISIBLE);
                            liv_TongXunGroup_bottom.setVisibility(View.VISIBLE);

                            liv_TongXunGroup.setEnabled(true);
                        }else {
                            liv_TongXunGroup.setVisibility(View.VISIBLE);
                            liv_TongXunGroup_top.setVisibility(View.VISIBLE);
                            liv_TongXunGroup_bottom.setVisibility(View.VISIBLE);
                            liv_TongXunGroup.setArrowVisibility(View.GONE);
                            liv_TongXunGroup.setDetail("暂无数据");
                            liv_TongXunGroup.setEnabled(false);
                        }
                    }
                });
            }

            @Override
            public void onFailOnUiThread(RceErrorCode code) {
                super.onFailOnUiThread(code);
            }
        });
    }

    /**
     * The separator goes only between items, e.g. names A, B, C give "A,B,C", one item gives "A",
     * an empty list gives "". A null list throws NullPointerException, so the caller checks for
     * null first.
     */
    public String listToString(List<DistributionGroupInfo> list, char separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            sb.append(list.get(i).getName());
            if( i < list.size() -1) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    /**
     * Writes into the host activity's own intent, so the extras also stay there for whatever reads
     * that intent later. The star-changed flag is set only when the switch differs from the first
     * loaded state.
     */
    private void setBackIntent() {
        Intent data = getActivity().getIntent();

        data.putExtra(Const.ALIAS, alias);
        RceLog.e("wubosetuserprofile", alias);

        boolean status = markSwitchButton.isChecked();
        if (isFavContact != status) {
            data.putExtra(Const.FAV_CONTACT_CHANGED, true);
        }

        updateBaseInfo(data);
    }

    private View initView(LayoutInflater inflater, ViewGroup container) {
        // initSettingView runs right after inflation; it depends on hideSendMessage, which
        // initVariables set in onCreate.
        view = (ScrollView) inflater.inflate(R.layout.rce_fragment_base_user_detail, container, false);
        initSettingView(view);
        detailInfoLayout = (LinearLayout) view.findViewById(R.id.ll_detail_info);
        basicInfoLayout = (LinearLayout) view.findViewById(R.id.ll_user_basic_info);
        userPortrait = (AsyncImageView) view.findViewById(R.id.img_user_portrait);
        showName = (TextView) view.findViewById(R.id.tv_show_name);
        llChatButton = (LinearLayout) view.findViewById(R.id.ll_chat_button_group);
        favContactView = (ImageView) view.findViewById(R.id.favContact);
        btFriend = (Button) view.findViewById(R.id.button_friend);
        tvFriendRequestContent = (TextView) view.findViewById(R.id.tv_friend_request_content);
        startCallBtn = (Button) view.findViewById(R.id.btn_start_call);
        momentLayout = (LinearLayout) view.findViewById(R.id.ll_personal_moments);
        friendRequestLayout = (LinearLayout) view.findViewById(R.id.ll_friend_request_content);
        // A selection launched from search, or config visible=2, hides both the chat button group
        // and the start-conversation button.
        if(isFromSearchSelect || hideSendMessage){
            llChatButton.setVisibility(View.GONE);
            view.findViewById(R.id.btn_start_conversation).setVisibility(View.GONE);
        }

        // call
        if(!isFromSearchSelect && (FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_AUDIO)
                || FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_VIDEO)) && !hideSendMessage) {
            // Calls are offered only if audio or video is enabled and the conference-call flag for
            // the current user's type (staff or visitor) is on. If that flag is off, the button
            // keeps its layout visibility.
            final boolean conferenceCallEnable = myStaffInfo.getUserType().equals(UserType.STAFF)
                    ? FeatureConfigManager.getInstance().conferenceCallEnableAsStaff()
                    : FeatureConfigManager.getInstance().conferenceCallEnableAsVisitor();
            if (conferenceCallEnable) {
                startCallBtn.setVisibility(View.VISIBLE);
                startCallBtn.setText(R.string.rce_call);
            }
        } else {
            startCallBtn.setVisibility(View.GONE);
        }

        //text chat
        view.findViewById(R.id.btn_start_conversation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 发送信息
                onTextChatClick(v);

            }
        });

        // moments
        if (MomentModule.isEnabled() && !isFromSearchSelect) {
            view.findViewById(R.id.ll_personal_moments).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tv_personal_moments).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 朋友圈
                    MomentModule.startPrivateMomentActivity(v, userId, null);
                }
            });
        }
        if (isOpenWaterMark) {
            // The watermark text is the current user's own name from the cache. The moments row
            // and dividers are recolored so they stay readable on top of it.
            String name = CacheTask.getInstance().getMyStaffInfo().getName();
            WaterMark waterMark = new WaterMark.Builder(getActivity()).setContent(name).build();
            view.setBackground(waterMark.getBitmapDrawable());
            if(momentLayout.getVisibility() == View.VISIBLE) {
                view.findViewById(R.id.tv_personal_moments).setBackground(getResources().getDrawable(R.drawable.rce_selector_item_hover_transparent));
                view.findViewById(R.id.view_divider_pm_top).setBackgroundColor(getResources().getColor(R.color.color_activity_bg));
            }
            view.findViewById(R.id.view_divider_pm_down).setBackgroundColor(getResources().getColor(R.color.color_activity_bg));
        }
        return view;
    }

    /**
     * The number is read from the row's detail text at click time, so it uses whatever text was
     * set last; an empty detail does nothing.
     */
    protected void initCellPhoneAction(View view) {
        final ListItemTextView livCellPhone = (ListItemTextView) view.findViewById(R.id.liv_cellphone);
        livCellPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String number = livCellPhone.getDetail();
                if (!TextUtils.isEmpty(number)) {
                    dial(number);
                }
            }
        });
    }

    protected FriendRelationship getFriendRelationship(){
        return this.friendRelationship;
    }

    protected boolean isFromFriendRequestList(){
        return this.fromFriendRequestList;
    }

    protected boolean isFromSearchSelect(){
        return this.isFromSearchSelect;
    }

    /**
     * A non-empty ALIAS extra is stored locally, on staffInfo, and on the server through
     * updateStaffAlias with no callback. A null or empty extra only clears the local alias. The
     * shown name is alias, else name, else displayName; e.g. an empty alias with name "N" shows
     * "N".
     */
    public void updateBaseInfo(Intent data) {
        if(data != null) {
            String nick = data.getStringExtra(Const.ALIAS);
            RceLog.e("wubouserdetail", nick);
            boolean favContactChanged = data.getBooleanExtra(Const.FAV_CONTACT_CHANGED, false);
            if (!TextUtils.isEmpty(nick)) {
                alias = nick;
                RceLog.e("wubouserdetail2", alias);
                staffInfo.setAlias(alias);
                UserTask.getInstance().updateStaffAlias(staffInfo.getUserId(), alias, null);
            }

            if (nick == null || nick.equals("")) {
                alias = "";
            }

            String displayText = "";

            if (!TextUtils.isEmpty(alias)) {
                displayText = alias;
                RceLog.e("wuboalias", alias);
            } else {
                if (TextUtils.isEmpty(name)) {
                    displayText = displayName;
                } else {
                    displayText = name;
                }
            }

            RongContext.getInstance().getEventBus().post(new Event.AliasChangedEvent(userId,alias,getActivity().getIntent().getIntExtra(Const.POSITION, -1)));
            RceLog.e("wubouserDisplayName", displayText);
            showName.setText(displayText);


            // Falls back to a generated avatar from name and userId when no portrait was produced
            // yet, so Uri.parse below gets a real value.
            if(TextUtils.isEmpty(portrait)){
                portrait = DefaultPortraitGenerate.generateDefaultAvatar(name, userId);
            }

            UserInfo user = new UserInfo(userId, displayText, Uri.parse(portrait));
            IMTask.IMKitApi.refreshUserInfoCache(user);

            // When the star state changed, the star icon is flipped from its current visibility
            // rather than set from the switch, and listeners are told through
            // onStarContactChanged.
            if (favContactChanged) {
                UserTask.getInstance().onStarContactChanged();
                favContactView.setVisibility(favContactView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Stored in a protected field; this class never calls it, so subclasses decide when to use it.
     */
    public void setOptionObserver(OptionShowObserver optionShowObserver) {
        this.optionShowObserver = optionShowObserver;
    }

    protected void updateFriendInfo(FriendInfo friendInfo){

    }

    /**
     * An empty manager id hides the superior row without a lookup. Otherwise the row is shown only
     * when the loaded manager has a non-empty name, and that name becomes its detail.
     */
    protected void updateManagerInfo(String managerId,final View view) {
        if(TextUtils.isEmpty(managerId)){
            setSuperiorVisibility(false,view);
        }else {
            UserTask.getInstance().getStaffInfo(managerId, new SimpleResultCallback<StaffInfo>() {
                @Override
                public void onSuccessOnUiThread(StaffInfo managerInfo) {
                    setSuperiorVisibility(!TextUtils.isEmpty(managerInfo.getName()),view);
                    ((ListItemTextView) view.findViewById(R.id.liv_superior)).setDetail(managerInfo.getName());
                    if (isOpenWaterMark){
                        view.findViewById(R.id.liv_superior).setBackground(getResources().getDrawable(R.drawable.rce_selector_item_hover_transparent));
                    }
                }
            });
        }
    }

    /**
     * friendRequestLayout is bound in initView, so calls made before the view exists are ignored.
     */
    protected void setFriendRequestContentVisible(boolean visible){
        if(friendRequestLayout != null){
            if(visible){
                friendRequestLayout.setVisibility(View.VISIBLE);
            }else {
                friendRequestLayout.setVisibility(View.GONE);
            }
        }
    }

    public interface OptionShowObserver extends ITaskObserver {
        void showOption(boolean isShow);
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public String getPortrait() {
        return portrait;
    }
    /**
     * Adds or removes the star for staffId. On success setBackIntent reports the change. On
     * failure the switch is reverted, with broadcasting cleared first so the revert does not call
     * markContact again.
     */
    private void markContact(boolean checked) {
        if (checked) {
            UserTask.getInstance().addStarContact(staffId, new BooleanResultCallback() {

                @Override
                public void onTrueOnUiThread() {
                    setBackIntent();

                }

                @Override
                public void onFalseOnUiThread(RceErrorCode code) {
                    broadcasting = false;
                    markSwitchButton.setChecked(false);
                }
            });
        } else {
            UserTask.getInstance().deleteStarContact(staffId, new BooleanResultCallback() {

                @Override
                public void onTrueOnUiThread() {
                    setBackIntent();

                }

                @Override
                public void onFalseOnUiThread(RceErrorCode code) {
                    broadcasting = false;
                    markSwitchButton.setChecked(true);
                }
            });
        }
    }
    /**
     * 获取星标联系人状态并更新开关
     */
    private void updateMarkState() {
        // The switch stays unclickable until the lookup answers, so the user cannot toggle it from
        // a stale state.
        markSwitchButton.setClickable(false);
        UserTask.getInstance().isStarContact(staffId, new BooleanResultCallback() {
            @Override
            public void onTrueOnUiThread() {
                isFavContact = true;
                // broadcasting is cleared so that this setCheckedImmediately call is not treated
                // as a user toggle and does not re-add the star.
                broadcasting = false;
                markSwitchButton.setCheckedImmediately(true);
                markSwitchButton.setClickable(true);
            }

            @Override
            public void onFalseOnUiThread(RceErrorCode code) {
                // Any error code is treated as not starred.
                isFavContact = false;
                markSwitchButton.setCheckedImmediately(false);
                markSwitchButton.setClickable(true);
            }
        });
    }

}
