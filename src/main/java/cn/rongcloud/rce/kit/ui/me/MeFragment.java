/*
 * Shows the signed-in user's profile page: portrait, name, email and phone rows, plus entries for
 * settings, about, moments, wallet and several web pages. The name and portrait come from the
 * local cache when the view is built. Staff data is fetched from the server again each time the
 * fragment resumes or becomes visible, and flushUI writes the result into the rows. The fragment
 * registers with the event bus in onCreate and as a staff-change observer in onCreateView, and
 * removes both in onDestroy. A host sets a RemindVersionCallback to hear about non-forced upgrades
 * and unread moment counts.
 */
package cn.rongcloud.rce.kit.ui.me;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.config.MomentModule;
import cn.rongcloud.rce.kit.config.RedpacketModule;
import cn.rongcloud.rce.kit.ui.oa.RceWebViewActivity;
import cn.rongcloud.rce.kit.ui.oa.RceWebworkActivity;
import cn.rongcloud.rce.kit.ui.pin.PinEvent;
import cn.rongcloud.rce.kit.ui.setting.ChangePhoneActivity;
import cn.rongcloud.rce.kit.ui.setting.EmailBindingActivity;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.widget.ListItemTextView;
import cn.rongcloud.rce.kit.update.RemindVersionCallback;
import cn.rongcloud.rce.kit.update.UpdateApp;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.Callback;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.AppVersionInfo;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.UserType;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;

import io.rong.eventbus.EventBus;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.UserInfo;

/**
 * 我的页面界面
 */
public class MeFragment extends Fragment implements View.OnClickListener, UserTask.StaffChangedObserver {
    private static final String TAG = "MeFragment";
    private View live_work;
    private TextView nameTextView;
    private ListItemTextView emailView;
    private ListItemTextView phoneView;
    private ListItemTextView dutyView;
    private AsyncImageView portraitImageView;
    /**
     * Made visible only when checkUpdate reports a non-forced upgrade and remindCallback is
     * already set at that moment.
     */
    private ImageView aboutRed;//更新红点
    /**
     * Download URL of a non-forced upgrade; stays null otherwise and is handed to AboutActivity as
     * it is.
     */
    private String updateUrl;
    /**
     * Last successful result of UpdateApp.checkUpdate, kept for every success whether forced or
     * not; null until then, and forwarded to AboutActivity as an extra.
     */
    private AppVersionInfo versionInfo;
    /**
     * Set only through setNotificationVersionListener, so it may be null; every path that calls it
     * tests for that first.
     */
    private RemindVersionCallback remindCallback;
    private TextView tvMomentRemind;
    private View viewRemind;
    private AsyncImageView imgMomentPortrait;
    /**
     * Latest unread moment count from UnReadMsgCountChangedEvent, reused when a MomentUpdateEvent
     * or ClearMomentUpdateEvent reports to remindCallback; 0 until the first such event.
     */
    private int remindCount;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RceLog.e("MeFragment-onCreate", "");
        // Registration lets the onEventMainThread handlers below receive bus events; onDestroy
        // unregisters to match, so each call must stay paired with the other.
        EventBus.getDefault().register(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            StaffInfo staffInfo = CacheTask.getInstance().getMyStaffInfo();
            if (staffInfo != null) {
                RceLog.e("_staffInfo",staffInfo.getName()+"-----"+staffInfo.getUserId()+"----"
                        +staffInfo.getEmail() +"----"+staffInfo.getMobile() +"----" );
            }
            UserTask.getInstance().getStaffInfoFromServer(CacheTask.getInstance().getUserId(), new SimpleResultCallback<StaffInfo>() {
                @Override
                public void onSuccessOnUiThread(StaffInfo result) {
                    UserTask.getInstance().updateCurrentUserInfo(result);
                    // flush ui
                    flushUI(result);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        StaffInfo staffInfo = CacheTask.getInstance().getMyStaffInfo();
        if (staffInfo != null) {
            RceLog.e("_staffInfo",staffInfo.getName()+"-----"+staffInfo.getUserId()+"----"
                    +staffInfo.getEmail() +"----"+staffInfo.getMobile() +"----" );
        }
        UserTask.getInstance().getStaffInfoFromServer(CacheTask.getInstance().getUserId(), new SimpleResultCallback<StaffInfo>() {
            @Override
            public void onSuccessOnUiThread(StaffInfo result) {
                UserTask.getInstance().updateCurrentUserInfo(result);
                // flush ui
                flushUI(result);
            }
        });
    }

    /**
     * Picks the email row text from email_state and the address. State 1 with an address shows the
     * address, state 0 with an address shows the unverified label, and state 0 or 2 with no
     * address shows the unbound label. Any other pair, such as state 1 with no address or state 2
     * with an address, leaves the row's previous text in place. The phone row always gets the
     * mobile number or an empty string.
     */
    private void flushUI(StaffInfo info){
        if (1 == info.getEmail_state() && !TextUtils.isEmpty(info.getEmail())) {
            emailView.setDetail(String.format("%s", info.getEmail()==null?"":info.getEmail()));
        } else if(0 == info.getEmail_state() && !TextUtils.isEmpty(info.getEmail())) {
            emailView.setDetail("未验证");
        } else if((0 == info.getEmail_state() || 2 == info.getEmail_state()) && TextUtils.isEmpty(info.getEmail())) {
            emailView.setDetail("未绑定");
        }
        phoneView.setDetail(info.getMobile()==null?"":info.getMobile());
        updatePortraitImage(info);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.rce_fragment_me, container, false);
        StaffInfo staffInfo = CacheTask.getInstance().getMyStaffInfo();
        portraitImageView = (AsyncImageView) rootView.findViewById(R.id.img_user_portrait);
        nameTextView = (TextView) rootView.findViewById(R.id.tv_user_name);
        rootView.findViewById(R.id.ll_set_user_info).setOnClickListener(MeFragment.this);
        rootView.findViewById(R.id.liv_me_setting).setOnClickListener(this);
        emailView = (ListItemTextView) rootView.findViewById(R.id.liv_me_email);
        emailView.setOnClickListener(this);
        phoneView = (ListItemTextView) rootView.findViewById(R.id.liv_me_phone);
        phoneView.setOnClickListener(this);
        phoneView.setVisibility(View.VISIBLE);

        dutyView = (ListItemTextView) rootView.findViewById(R.id.liv_me_duty);
        dutyView.setOnClickListener(this);
        dutyView.setVisibility(View.GONE);
        aboutRed = (ImageView) rootView.findViewById(R.id.rce_about_red);
        RelativeLayout aboutItem = (RelativeLayout) rootView.findViewById(R.id.rce_about_item);
        aboutItem.setOnClickListener(this);

        RelativeLayout addYiJiaItem = (RelativeLayout) rootView.findViewById(R.id.rce_add_yijia_item);
        // The join, help and privacy rows all open RceWebworkActivity and differ only in the
        // service name extra they pass.
        addYiJiaItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),RceWebworkActivity.class);
                intent.putExtra(Const.PUBLIC_SERVICE_NAME,"加入科协一家");
                startActivity(intent);
            }
        });

        RelativeLayout helpItem = (RelativeLayout) rootView.findViewById(R.id.rce_help_item);
        helpItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),RceWebworkActivity.class);
                intent.putExtra(Const.PUBLIC_SERVICE_NAME,"帮助");
                startActivity(intent);
            }
        });

        RelativeLayout feedbackItem = (RelativeLayout) rootView.findViewById(R.id.rce_feedback_item);
        feedbackItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the rows above, feedback opens a plain web view on the feedback address
                // of the app's settings, passed in the Const.URL extra.
                Intent intent= new Intent(getActivity(), RceWebViewActivity.class);
                intent.putExtra(Const.URL,getString(R.string.url_feedback));
                startActivity(intent);
            }
        });

        RelativeLayout policyItem = (RelativeLayout) rootView.findViewById(R.id.rce_yinsi_item);
        policyItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),RceWebworkActivity.class);
                intent.putExtra(Const.PUBLIC_SERVICE_NAME,"隐私政策");
                startActivity(intent);
            }
        });

        View me_all_moments = rootView.findViewById(R.id.liv_all_moment);
        View me_moments = rootView.findViewById(R.id.liv_me_moment);
        live_work = rootView.findViewById(R.id.live_work);
        live_work.setVisibility(View.GONE);
        tvMomentRemind = (TextView) rootView.findViewById(R.id.tv_moment_remind);
        imgMomentPortrait = (AsyncImageView) rootView.findViewById(R.id.img_moment_portrait);
        viewRemind = rootView.findViewById(R.id.view_moment_remind);

        // Moment rows get listeners and are made visible only when the moment module is enabled;
        // otherwise their layout visibility is left untouched and they receive no clicks.
        if (MomentModule.isEnabled()) {
            me_all_moments.setOnClickListener(this);
            me_all_moments.setVisibility(View.VISIBLE);
            me_moments.setOnClickListener(this);
            me_moments.setVisibility(View.VISIBLE);
        }
        live_work.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        View liv_my_wallet = rootView.findViewById(R.id.liv_my_wallet);
        // The wallet row and its divider show only when the red-packet feature is on in the
        // feature config and the red-packet module is mounted. In every other case both are hidden
        // and the row gets no listener.
        if (FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_REDPACKET) //红包是否开启
                && RedpacketModule.isMounted()) {
            liv_my_wallet.setOnClickListener(this);
            liv_my_wallet.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.rce_divider_wallet).setVisibility(View.VISIBLE);
        } else {
            liv_my_wallet.setVisibility(View.GONE);
            rootView.findViewById(R.id.rce_divider_wallet).setVisibility(View.GONE);
        }


        // Fill staff info
        if (staffInfo != null) {
            updatePortraitImage(staffInfo);
            nameTextView.setText(staffInfo.getName());
        }
        // Subscribes to onChanged for the current user's staff changes; onDestroy removes this
        // observer.
        UserTask.getInstance().addStaffChangedObserver(this);
        UpdateApp.checkUpdate(getActivity(), new Callback<AppVersionInfo>() {

            @Override
            public void onSuccess(AppVersionInfo result) {
                versionInfo = result;
                // forceUpgrade 0 marks a non-forced upgrade. Only then, and only if a reminder
                // listener was set before this callback ran, are the red dot and download URL set.
                if (versionInfo.getForceUpgrade() == 0) {
                    if (remindCallback != null) {
                        aboutRed.setVisibility(View.VISIBLE);
                        updateUrl = versionInfo.getDownloadUrl();
                    }
                }
            }

            @Override
            public void onFail(RceErrorCode rceErrorCode) {
            }
        });

        return rootView;
    }

    @Override
    public void onChanged(StaffInfo staffInfo) {
        updatePortraitImage(staffInfo);
        String name = staffInfo.getName();
        if (!TextUtils.isEmpty(staffInfo.getAlias())){
            name = staffInfo.getAlias();
        }
        nameTextView.setText(name);

        UserInfo userInfo = new UserInfo(staffInfo.getUserId(), name, staffInfo.getPortraitUrl() == null ? null : Uri.parse(staffInfo.getPortraitUrl()));
        IMTask.IMKitApi.refreshUserInfoCache(userInfo);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_set_user_info) {
            Intent intent = null;
            StaffInfo staffInfo = CacheTask.getInstance().getMyStaffInfo();
            if (staffInfo != null && staffInfo.getUserType() == UserType.VISITOR) {
                intent = new Intent(getActivity(), SetMyVisitorProfileActivity.class);
            } else {
                intent = new Intent(getActivity(), SetMyStaffProfileActivity.class);
            }
            // Request code 40 is matched in onActivityResult to read back the edited portrait and
            // name.
            startActivityForResult(intent, 40);
        } else if (v.getId() == R.id.liv_all_moment) {
            // The callback hides the moment-update portrait and dot only when the module reports
            // true.
            MomentModule.startPublicMomentActivity(v, new SimpleResultCallback<Boolean>() {
                @Override
                public void onSuccessOnUiThread(Boolean result) {
                    if (result){
                        imgMomentPortrait.setVisibility(View.GONE);
                        viewRemind.setVisibility(View.GONE);
                    }
                }
            });

        } else if (v.getId() == R.id.liv_my_wallet) {
            RedpacketModule.startWalletActivity(getActivity());
        } else if(v.getId() == R.id.liv_me_setting){
            startActivity(new Intent(getActivity(),SettingActivity.class));
        } else if(v.getId() == R.id.rce_about_item){
            Intent intent = new Intent(getActivity(),AboutActivity.class);
            // updateUrl is null unless a non-forced upgrade was found while a listener was set.
            // versionInfo is null until the update check first succeeds.
            intent.putExtra("app_download_url",updateUrl);
            intent.putExtra("app_download_version_info",versionInfo);
            startActivity(intent);
        }else if (v.getId() == R.id.liv_me_moment) {
            // The user's own moments are opened with the IM client's current user id, not the id
            // from the cached staff record.
            String userId = RongIMClient.getInstance().getCurrentUserId();
            MomentModule.startPrivateMomentActivity(v, userId, null);
        } else if (v.getId() == R.id.liv_me_email){
            startActivity(new Intent(getActivity(), EmailBindingActivity.class));
        } else if(v.getId() == R.id.liv_me_phone){
            Intent intent = new Intent(getActivity(),ChangePhoneActivity.class);
            // Passes the phone row's current text as the starting value, which flushUI set from
            // the server record; a null detail becomes an empty string.
            intent.putExtra("phone", phoneView.getDetail()==null?"":phoneView.getDetail());
            startActivity(intent);
        }else if (v.getId() == R.id.liv_me_duty){
        }
    }

    /**
     * On a new moment, looks up the creator's staff record and shows a generated avatar plus the
     * reminder dot. It then tells remindCallback there is unread content, passing the last stored
     * remindCount rather than a fresh one.
     */
    public void onEventMainThread(Event.MomentUpdateEvent event){
        String creatorId = event.getCreatorId();
        UserTask.getInstance().getStaffInfo(creatorId, new SimpleResultCallback<StaffInfo>() {
            @Override
            public void onSuccessOnUiThread(StaffInfo result) {
                String url = DefaultPortraitGenerate.generateDefaultAvatar(result);
                Uri uri = Uri.parse(url);
                imgMomentPortrait.setVisibility(View.VISIBLE);
                viewRemind.setVisibility(View.VISIBLE);
                imgMomentPortrait.setAvatar(uri);
                if (remindCallback != null) {
                    remindCallback.onMomentUnReadMessage(true,remindCount);
                }
            }
        });

    }

    /**
     * Chooses the badge text and width from the count. 1 to 99 shows the number at the narrow
     * width, and 100 to 999 shows the rce_message_unread_count_99 text at the wide width. Above
     * 999 it shows the rce_no_read_message text at the narrow width, and 0 or less hides the
     * badge. For example, 150 selects the 99 text with the 24-size width. Every branch reports the
     * count to remindCallback when setNotificationVersionListener has set one.
     */
    public void onEventMainThread(Event.UnReadMsgCountChangedEvent event){
        String creatorId = event.getCreatorId();
        int count = event.getCount();
        remindCount = count;
        if (count <= 0) {
            tvMomentRemind.setVisibility(View.GONE);
            if (remindCallback != null) {
                remindCallback.onMomentUnReadMessage(false,remindCount);
            }
        } else if(count > 0 && count < 100){
            tvMomentRemind.setVisibility(View.VISIBLE);
            setRemindViewParms(true);
            tvMomentRemind.setText(String.valueOf(count));
            if (remindCallback != null) {
                remindCallback.onMomentUnReadMessage(true,remindCount);
            }
        } else if (count >= 100 && count <= 999){
            tvMomentRemind.setVisibility(View.VISIBLE);
            setRemindViewParms(false);
            tvMomentRemind.setText(getString(R.string.rce_message_unread_count_99));
            if (remindCallback != null) {
                remindCallback.onMomentUnReadMessage(true,remindCount);
            }
        } else if (count > 999){
            tvMomentRemind.setVisibility(View.VISIBLE);
            setRemindViewParms(true);
            tvMomentRemind.setText(getString(R.string.rce_no_read_message));
            if (remindCallback != null) {
                remindCallback.onMomentUnReadMessage(true,remindCount);
            }
        }
    }

    /**
     * true selects the 18-size width and false the 24-size width. The layout params are cast to
     * RelativeLayout's, so the badge must stay inside a RelativeLayout.
     */
    private void setRemindViewParms(boolean narrow){
        RelativeLayout.LayoutParams params= (RelativeLayout.LayoutParams) tvMomentRemind.getLayoutParams();
        if (narrow) {
            params.width = MeFragment.this.getResources().getDimensionPixelSize(R.dimen.rce_dimen_size_18);
        } else {
            params.width = MeFragment.this.getResources().getDimensionPixelSize(R.dimen.rce_dimen_size_24);
        }
        tvMomentRemind.setLayoutParams(params);
    }

    /**
     * Hides the moment portrait and dot and reports no unread content, keeping the stored count
     * unchanged.
     */
    public void onEventMainThread(Event.ClearMomentUpdateEvent event){
        imgMomentPortrait.setVisibility(View.GONE);
        viewRemind.setVisibility(View.GONE);
        if (remindCallback != null) {
            remindCallback.onMomentUnReadMessage(false,remindCount);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (Activity.RESULT_OK == resultCode && 40 == requestCode) {
            String newUri = intent.getStringExtra(Const.PORTRAIT);
            if (!TextUtils.isEmpty(newUri)) {
                portraitImageView.setAvatar(Uri.parse(newUri));
                EventBus.getDefault().post(new PinEvent.PinUserInfoChangeEvent());
            }
            String newName = intent.getStringExtra(Const.NAME);
            if (!TextUtils.isEmpty(newName)) {
                nameTextView.setText(newName);
                // After a name change the portrait is redrawn from the cache, because a portrait
                // without a URL is drawn from the user id and name.
                updatePortraitImage(CacheTask.getInstance().getMyStaffInfo());
                EventBus.getDefault().post(new PinEvent.PinUserInfoChangeEvent());
            }
        }
    }

    @Override
    public void onDestroy() {
        // Undoes the observer registration from onCreateView and the bus registration from
        // onCreate.
        UserTask.getInstance().removeStaffChangedObserver(this);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * The host must call this to receive upgrade and moment reminders; until then the update red
     * dot is never shown.
     */
    public void setNotificationVersionListener(RemindVersionCallback callback) {
        this.remindCallback = callback;
    }

    /**
     * With a portrait URL the view loads that URL; otherwise it draws from the user id and name.
     * rc_default_portrait is the fallback in both cases.
     */
    private void updatePortraitImage(StaffInfo staffInfo) {
        if (!TextUtils.isEmpty(staffInfo.getPortraitUrl())) {
            portraitImageView.setAvatar(staffInfo.getPortraitUrl(), R.drawable.rc_default_portrait);
        } else {
            portraitImageView.setAvatar(staffInfo.getUserId(), staffInfo.getName(), R.drawable.rc_default_portrait);
        }
    }
    /**
     * Reacts only to an update whose user id matches the cached own record, and then also stores
     * that record as the current user.
     */
    public void onEventMainThread(Event.StaffInfoUpdateEvent event) {
        StaffInfo staffInfo = event.getStaffInfo();
        if (CacheTask.getInstance().getMyStaffInfo() != null && staffInfo.getUserId().equals(CacheTask.getInstance().getMyStaffInfo().getUserId())) {
            nameTextView.setText(staffInfo.getName());
            updatePortraitImage(staffInfo);
            UserTask.getInstance().updateCurrentUserInfo(staffInfo);
        }
    }
}
