/*
 * Shows a user's profile screen for the user id passed in the intent, and picks a staff or visitor
 * detail fragment to render it. Staff data comes through UserTask in two callbacks. The local
 * lookup creates the fragment. When no "from" extra was given, a server lookup refreshes the
 * fragment or creates it late. The activity holds the current StaffInfo, its name, alias and
 * portrait, and the single fragment reference, which the profile editor result, EventBus friend
 * updates and the option observer all work through.
 */
package cn.rongcloud.rce.kit.ui.contact;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.call.CallContext;
import cn.rongcloud.rce.kit.ui.call.CallOpeningActivity;
import cn.rongcloud.rce.kit.ui.setting.SetUserProfileActivity;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.FriendInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.UserType;

import io.rong.eventbus.EventBus;
import io.rong.imkit.utilities.OptionsPopupDialog;

import java.util.ArrayList;

/**
 * 个人信息页
 */
public class UserDetailActivity extends BaseActivity {


    /**
     * Key under which onSaveInstanceState stores the portrait URL; it is written only when a
     * record has set a portrait.
     */
    public static final String PORTRAIT = "PORTRAIT";
    private String userId;
    private String from;
    private StaffInfo staffInfo;
    /**
     * Last OK result from the profile editor; once set, its alias takes priority over the alias
     * field the next time the editor opens.
     */
    private Intent resultIntent;
    /**
     * The detail fragment added to R.id.detail_content; it is null until a non-null StaffInfo has
     * arrived, and later record, edit and friend updates are routed to it.
     */
    UserDetailBaseFragment fragment;
    /**
     * The viewer's own record from CacheTask, read in initStaffInfo; its user type chooses the
     * fragment for staff targets and which conference-call flag applies.
     */
    private StaffInfo myStaffInfo;
    private String name;
    private String alias;
    private String portrait;
    private String config;
    /**
     * Key for the saved display name, which is the alias when non-empty and otherwise the real
     * name, so an empty alias with a set name saves the name.
     */
    public static final String DISPLAY_NAME = "DISPLAY_NAME";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The user id is read before super.onCreate, which calls onCreateActionBar. An empty id
        // finishes the screen right after super.onCreate without inflating layout or registering
        // on the EventBus; onDestroy still runs unregister in that case.
        userId = getIntent().getStringExtra(Const.USER_ID);
        // A non-empty "from" extra makes initStaffInfo skip the server lookup, so only the local
        // record is shown.
        from = getIntent().getStringExtra("from");
        super.onCreate(savedInstanceState);
        if (TextUtils.isEmpty(userId)) {
            finish();
            return;
        }
        setContentView(R.layout.rce_activity_user_base_detail);
        initStaffInfo();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The portrait is saved only when known; the display name is always written and is null if
        // no record has arrived yet.
        if(portrait!=null){
            outState.putString(PORTRAIT,portrait);
        }
        outState.putString(DISPLAY_NAME,TextUtils.isEmpty(alias)?name:alias);
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        // Kept so the observer set in addFragment can toggle the option button later.
        this.actionBar = actionBar;
        // The empty check is needed because this can run before onCreate has finished on a missing
        // id; on the viewer's own profile the edit option is hidden.
        if (!TextUtils.isEmpty(userId) && userId.equals(IMTask.IMKitApi.getCurrentUserId())) {
            actionBar.setOptionVisible(View.GONE);
        }
    }

    @Override
    public void onOptionClick() {
        Intent intent = new Intent(this, SetUserProfileActivity.class);
        intent.putExtra(Const.USER_ID, userId);
        // Prefers the alias from the last edit result, because the alias field is only refreshed
        // by StaffInfo callbacks and does not reflect an edit made here.
        String alias = null;
        if (resultIntent != null) {
            alias = resultIntent.getStringExtra(Const.ALIAS);
        } else {
            alias = this.alias;
        }
        intent.putExtra(Const.USER_ALIAS, alias);
        RceLog.e("testerConst.USER_ALIAS", alias);
        intent.putExtra(Const.USER_NAME, name);
        // The launching intent's "config" extra is forwarded only when non-empty.
        String configId = getIntent().getStringExtra("config");
        if (!TextUtils.isEmpty(configId)) {
            intent.putExtra("config", configId);
        }
        // Request code 41 is the code onActivityResult matches to apply the edit.
        startActivityForResult(intent, 41);
    }

    /**
     * Loads the local record first, then optionally the server record; the local callback creates
     * the fragment, the server callback refreshes it or creates it when none exists yet.
     */
    private void initStaffInfo() {
        // Read before either callback can fire, since addFragment and onCallButtonClick
        // dereference it.
        myStaffInfo = CacheTask.getInstance().getMyStaffInfo();
        SimpleResultCallback localCallback = new SimpleResultCallback<StaffInfo>() {
            @Override
            public void onSuccessOnUiThread(StaffInfo staffInfo) {
                // A local record is applied only when it is newer than the one held; for example,
                // held version 3 and local version 5 replaces it, while equal versions are
                // ignored.
                if (staffInfo != null && (UserDetailActivity.this.staffInfo == null
                        || UserDetailActivity.this.staffInfo.getVersion() < staffInfo.getVersion())) {
                    UserDetailActivity.this.staffInfo = staffInfo;
                    addFragment(UserDetailActivity.this.staffInfo);
                    initBaseStaffInfo(UserDetailActivity.this.staffInfo);
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                RceLog.e(TAG, "get staff from local error: " + errorCode);
            }
        };
        SimpleResultCallback serverCallback = new SimpleResultCallback<StaffInfo>() {
            @Override
            public void onSuccessOnUiThread(StaffInfo staffInfo) {
                // The server record is also applied when versions are equal but Utils reports
                // changed user fields; it adds the fragment when the local lookup produced none.
                if ((staffInfo != null && (UserDetailActivity.this.staffInfo == null
                        || UserDetailActivity.this.staffInfo.getVersion() < staffInfo.getVersion()))
                        || Utils.isUserInfoChanged(UserDetailActivity.this.staffInfo, staffInfo)) {
                    UserDetailActivity.this.staffInfo = staffInfo;

                    // The held record may be null here when only the Utils change test matched, so
                    // the name fields are copied only from a non-null record.
                    if (staffInfo != null) {
                        initBaseStaffInfo(staffInfo);
                    }
                    if(fragment!=null){
                        fragment.upDateStaffInfo(UserDetailActivity.this.staffInfo);
                    } else {
                        addFragment(UserDetailActivity.this.staffInfo);
                    }
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                RceLog.e(TAG, "get staff from server error: " + errorCode);
            }
        };
        // Passing null as the server callback skips the server lookup when a "from" extra is
        // present.
        UserTask.getInstance().getStaffInfo(userId, localCallback,
                TextUtils.isEmpty(from) ? serverCallback : null);
    }

    /**
     * Nothing is added for a null record. A staff target gets the staff fragment unless the viewer
     * is a visitor; a visitor target gets the visitor fragment.
     */
    private void addFragment(StaffInfo staffInfo) {
        if (staffInfo != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            switch (staffInfo.getUserType()) {
                case STAFF:
                    if (myStaffInfo.getUserType() != UserType.VISITOR) {
                        fragment = StaffDetailFragment.newInstance(staffInfo);
                    } else {
                        fragment = VisitorDetailFragment.newInstance(staffInfo);
                    }
                    break;
                case VISITOR:
                    fragment = VisitorDetailFragment.newInstance(staffInfo);
                    break;

            }
            transaction.add(R.id.detail_content, fragment);
            // commitAllowingStateLoss lets the add go through even when a callback arrives after
            // the activity state was saved.
            transaction.commitAllowingStateLoss();
            // The fragment reports whether the option button should show; on the viewer's own
            // profile the button stays hidden whatever it reports.
            fragment.setOptionObserver(new UserDetailBaseFragment.OptionShowObserver() {
                @Override
                public void showOption(boolean isShow) {
                    if (!userId.equals(IMTask.IMKitApi.getCurrentUserId())) {
                        actionBar.setOptionVisible(isShow ? View.VISIBLE : View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Caches the fields that onSaveInstanceState and onOptionClick read.
     */
    private void initBaseStaffInfo(StaffInfo staffInfo) {
        name = staffInfo.getName();
        alias = staffInfo.getAlias();
        portrait = staffInfo.getPortraitUrl();
    }

    private void updateFragmentInfo(Intent data) {
        if (fragment != null) {
            fragment.updateBaseInfo(data);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results are handled here, and other results go to the base class; for code 41
        // the data reaches the fragment and is kept for the next editor launch.
        if (resultCode == Activity.RESULT_OK) {
            RceLog.e(UserDetailActivity.class.getSimpleName()+"-", requestCode + "");
            switch (requestCode) {
                case 41:
                    if (data != null) {
                        updateFragmentInfo(data);
                        resultIntent = data;
                    }
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Friend changes posted on EventBus go to the fragment; an event that arrives before the
     * fragment exists is dropped.
     */
    public void onEventMainThread(Event.FriendInfoEvent event) {
        FriendInfo friendInfo = event.getFriendInfo();
        if (fragment != null) {
            fragment.updateFriendInfo(friendInfo);
        }
    }

    /**
     * Closes this profile when the app asks to return to the conversation list.
     */
    public void onEventMainThread(Event.BackToConversationListEvent event) {
        this.finish();
    }


    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
    public void onCallButtonClick(View view) {
        // The viewer's own type picks the flag: staff uses the staff setting and any other type
        // uses the visitor setting. When it is enabled, the call opening screen receives a
        // one-member list containing this user; otherwise a video or voice chooser starts a direct
        // call.
        boolean conferenceCallEnable = myStaffInfo.getUserType().equals(UserType.STAFF)
                ? FeatureConfigManager.getInstance().conferenceCallEnableAsStaff()
                : FeatureConfigManager.getInstance().conferenceCallEnableAsVisitor();
        if (conferenceCallEnable) {
            ArrayList<String> userIds = new ArrayList<>();
            userIds.add(userId);
            Intent intent = new Intent(this, CallOpeningActivity.class);
            intent.putExtra(Const.FROM_WHERE, Const.FROM_CONVERSATION);
            intent.putStringArrayListExtra(Const.ADD_MEMBERS, userIds);
            startActivity(intent);
        } else {
            buildMultiDialog();
        }
    }
    /**
     * Index 0 is video and index 1 is voice; the listener maps the clicked index back to the
     * matching CallContext call.
     */
    private void buildMultiDialog() {
        String[] selections = new String[2];
        selections[0] = this.getString(R.string.rce_start_video);
        selections[1] = this.getString(R.string.rce_start_voice);
        OptionsPopupDialog.newInstance(UserDetailActivity.this, selections)
                .setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {
                    @Override
                    public void onOptionsItemClicked(int which) {
                        if (which == 0) {
                            CallContext.startSingleVideoCall(UserDetailActivity.this, userId);
                        } else if (which == 1) {
                            CallContext.startSingleAudioCall(UserDetailActivity.this, userId);
                        }
                    }
                })
                .show();
    }


}
