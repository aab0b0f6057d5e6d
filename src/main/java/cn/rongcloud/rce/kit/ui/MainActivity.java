package cn.rongcloud.rce.kit.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.config.MomentModule;
import cn.rongcloud.rce.kit.gongzuoquan.CalvalixYunWebActivity;
import cn.rongcloud.rce.kit.qrcode.IntentIntegrator;
import cn.rongcloud.rce.kit.qrcode.barcodescanner.CaptureActivity;
import cn.rongcloud.rce.kit.secretchat.activity.SecretChatActivity;
import cn.rongcloud.rce.kit.secretchat.activity.SecretChatListActivity;
import cn.rongcloud.rce.kit.ui.call.CallActivity;
import cn.rongcloud.rce.kit.ui.chat.ChatsFragment;
import cn.rongcloud.rce.kit.ui.contactx.portal.ContactH5Fragment;
import cn.rongcloud.rce.kit.ui.group.CreateGroupActivity;
import cn.rongcloud.rce.kit.ui.group.CreateGroupH5Activity;
import cn.rongcloud.rce.kit.ui.group.GroupJoinApprovalListActivity;
import cn.rongcloud.rce.kit.ui.login.LoginActivity;
import cn.rongcloud.rce.kit.ui.login.RCEMultiClientActivity;
import cn.rongcloud.rce.kit.ui.me.MeActivity;
import cn.rongcloud.rce.kit.ui.me.MeFragment;
import cn.rongcloud.rce.kit.ui.oa.OAFragment;
import cn.rongcloud.rce.kit.ui.oa.RceWebViewActivity;
import cn.rongcloud.rce.kit.ui.oa.WorkPlaceFragment;
import cn.rongcloud.rce.kit.ui.picker.BasePickActivity;
import cn.rongcloud.rce.kit.ui.picker.InitPickModule;
import cn.rongcloud.rce.kit.ui.picker.PickManager;
import cn.rongcloud.rce.kit.ui.pin.PinCommonActionbarActivity;
import cn.rongcloud.rce.kit.ui.pin.PinEvent;
import cn.rongcloud.rce.kit.ui.pin.PinH5Fragment;
import cn.rongcloud.rce.kit.ui.search.SearchFriendActivity;
import cn.rongcloud.rce.kit.ui.searchx.SearchCenterActivity;
import cn.rongcloud.rce.kit.ui.searchx.SearchCenterH5Activity;
import cn.rongcloud.rce.kit.ui.setting.OpenSdkAuthActivity;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.utils.NoScrollViewPager;
import cn.rongcloud.rce.kit.ui.widget.GeneralDialog;
import cn.rongcloud.rce.kit.ui.widget.OptionMenu;
import cn.rongcloud.rce.kit.ui.widget.PromptDialog;
import cn.rongcloud.rce.kit.ui.widget.TabIndicatorItemView;
import cn.rongcloud.rce.kit.update.RemindVersionCallback;
import cn.rongcloud.rce.kit.update.UpdateApp;
import cn.rongcloud.rce.lib.AuthTask;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.Callback;
import cn.rongcloud.rce.lib.FriendTask;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.PinTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.message.RCEDeviceMonitorMessage;
import cn.rongcloud.rce.lib.message.RCEMultiClientMessage;
import cn.rongcloud.rce.lib.message.UserTypeChangedMessage;
import cn.rongcloud.rce.lib.model.AppVersionInfo;
import cn.rongcloud.rce.lib.model.PinMessageInfo;
import cn.rongcloud.rce.lib.model.UserType;
import cn.rongcloud.rce.lib.model.internal.GsonBaseInfo;
import cn.rongcloud.rce.lib.net.HttpClientHelper;

import com.facebook.stetho.common.LogUtil;

import io.rong.common.RLog;
import io.rong.eventbus.EventBus;
import io.rong.imkit.PermissionCheckUtil;
import io.rong.imkit.RongContext;
import io.rong.imkit.manager.IUnReadMessageObserver;
import io.rong.imkit.model.Event;
import io.rong.imkit.model.UIConversation;
import io.rong.imkit.widget.DebouncedOnClickListener;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.push.RongPushClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MainActivity extends BaseActivity implements IMTask.ConnectStateObserver, RemindVersionCallback, PinH5Fragment.NewPinCountObserver
        , WorkPlaceFragment.WorkPlaceObserver, IMTask.ConversationClickObserver {

    private static final String FRAGMENTS_TAG = "android:support:fragments";
    public static final String INITIAL_TAB_INDEX = "initialTabIndex";
    public static final int TAB_CHATS_INDEX = 2;
    public static final int TAB_CONTACTS_INDEX = 1;
    public static final int TAB_OA_INDEX = 0;
    public static final int TAB_PIN_INDEX = 3;
    public static final int TAB_WORKPLACE_INDEX = 4;
    private boolean showVersionRemind = false;
    PromptDialog dialog = null;
    Handler handler;
    String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private Runnable chatTabDoubleClickRunnable = new Runnable() {
        @Override
        public void run() {
            isChatTabDoubleClick = false;
        }
    };
    private OptionMenu optionMenu;

    private ViewGroup indicator;
    public static MainActivity instance;

    public ViewGroup getIndicator() {
        return indicator;
    }

    public View getIndicatorLine() {
        return indicatorLine;
    }

    private View indicatorLine;
    private TabIndicatorItemView indicatorContact;
    private TabIndicatorItemView indicatorChat;

    private TextView leftText;
    private TextView rightText;
    private ImageButton searchButton;
    private ImageButton callButton;
    private ImageButton moreOptionButton;
    private NoScrollViewPager viewPager;
    private ChatsFragment chatsFragment;
    private OAFragment OAFragment;
    private PinH5Fragment pinH5Fragment;
    private WorkPlaceFragment workPlaceFragment;

    private MeFragment meFragment;

    private TabIndicatorItemView meButton;
    private TextView appStoreButton;
    private int tabIndex;
    private boolean isChatTabDoubleClick;
    private FrameLayout secretChatContainer;
    private List<Fragment> fragmentList;

    private View actionBarView;
    private ContactH5Fragment contactFragment;
    private GeneralDialog ceshidialog;
    private GeneralDialog yinsidialog;

    private UserType userType;
    private ViewStub stub_oa;
    private ImageView unreadIcon;
    private int totalUnReadCount = 0;

    private TabIndicatorItemView indicatorPin;

    private TabIndicatorItemView indicatorOA;
    private int unReadPinCount = 0;
    private int unDoProcessCount = 0;

    private TabIndicatorItemView indicatorWorkPlace;

    public PinH5Fragment getPinH5Fragment() {
        return pinH5Fragment;
    }
    public MeFragment getMeFragment() {
        return meFragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved bundle is altered before super.onCreate because that call is where restoration
        // of saved fragments happens.
        if (savedInstanceState != null) {
            // Blanking the saved fragment state stops the support library from restoring old
            // fragment instances. initChats always builds a fresh fragmentList, so restored copies
            // would be detached from the pager and from the fields that point at them.
            savedInstanceState.putParcelable(FRAGMENTS_TAG, null);
        }
        super.onCreate(savedInstanceState);
        // The static instance is set before the early finish, so for a brief moment it can point
        // at an activity that is already finishing.
        instance = this;
        RceLog.e("demouid", CacheTask.getInstance().getMyStaffInfo().getStaffNo());
        // FLAG_ACTIVITY_BROUGHT_TO_FRONT means a running task was only brought forward. The
        // duplicate instance finishes at once, so no second set of observers and tabs is created.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            RLog.d("MainActivity", "onCreate intent flag FLAG_ACTIVITY_BROUGHT_TO_FRONT");
            finish();
            return;
        }
        CacheTask.getInstance().setFirstResetPwdSuccess(true);
        IMTask.getInstance().addConversationClickObserver(this);
        EventBus.getDefault().registerSticky(this);
        // finish() does not end onCreate by itself. This guard skips building the UI for an
        // activity that is already on its way out.
        if (!isFinishing()) {
            userType = CacheTask.getInstance().getMyStaffInfo().getUserType();
            initChats();
            if (getIntent() != null) {
                uploadPushEvent(getIntent());
            }
        }
        AuthTask.getInstance().loginWithCache();

        // Location permissions are requested at runtime only from Android 6.0 (M) on. That is also
        // the API level getLocation is annotated with.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {    //6.0才用动态权限
            getLocation();
        }
    }

    /**
     * The launch intent is read again on every resume, so a kxyj link that arrives through
     * onNewIntent/setIntent is handled here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        dealWithOpenSdk(intent);
    }

    /**
     * Only a URI whose scheme contains "kxyj" opens OpenSdkAuthActivity, with its client_id query
     * parameter passed along as an extra. A missing client_id reaches the extra as null.
     */
    private void dealWithOpenSdk(Intent intent) {
        // 得到该页面的Uri
        Uri uri = intent.getData();
        if (uri != null) {
            String url = uri.toString();
            Log.e(TAG, "url: " + url);

            String scheme = uri.getScheme();
            Log.e(TAG, "scheme: " + scheme);

            String host = uri.getHost();
            Log.e(TAG, "host: " + host);

            // getScheme() returns null for a relative URI, so this call assumes every URI that
            // reaches here has a scheme.
            if (scheme.contains("kxyj")) {
                String path = uri.getPath();
                Log.e(TAG, "path: " + path);

                List<String> params = uri.getPathSegments();

                String query = uri.getQuery();
                Log.e(TAG, "query: " + query);

                String client_id = uri.getQueryParameter("client_id");
                Log.e(TAG, "client_id: " + client_id);

                Intent oIntent = new Intent();
                oIntent.setClass(this, OpenSdkAuthActivity.class);
                oIntent.putExtra("client_id", client_id);
                startActivity(oIntent);
            }
        }
    }

    /**
     * These overrides return true when the click is handled here. False leaves the default
     * conversation handling in place. A private chat with the approval robot opens the
     * join-approval list, and an encrypted chat opens the secret-chat screen.
     */
    @Override
    public boolean onConversationClick(Context context, View view, UIConversation uiConversation) {
        if (uiConversation.getConversationType() == Conversation.ConversationType.PRIVATE &&
                uiConversation.getConversationTargetId().equals(FeatureConfigManager.getInstance().getApprovalRobotId())) {
            Intent intent = new Intent(context, GroupJoinApprovalListActivity.class);
            startActivity(intent);
            return true;
        } else if (uiConversation.getConversationType() == Conversation.ConversationType.ENCRYPTED) {
            Intent intent = new Intent(this, SecretChatActivity.class);
            intent.putExtra(Const.TARGET_ID, uiConversation.getConversationTargetId());
            startActivity(intent);
            return true;
        }
        return false;
    }

    @Override
    public boolean onConversationPortraitClick(Context context, Conversation.ConversationType conversationType, String targetId) {
        if (conversationType == Conversation.ConversationType.PRIVATE &&
                targetId.equals(FeatureConfigManager.getInstance().getApprovalRobotId())) {
            Intent intent = new Intent(context, GroupJoinApprovalListActivity.class);
            startActivity(intent);
            return true;
        } else if (conversationType == Conversation.ConversationType.ENCRYPTED) {
            Intent intent = new Intent(this, SecretChatActivity.class);
            intent.putExtra(Const.TARGET_ID, targetId);
            startActivity(intent);
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        // The click observer is removed only when the activity is finishing. Pausing to another
        // screen keeps conversation clicks routed here.
        if (isFinishing()) {
            IMTask.getInstance().removeConversationClickObserver(this);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Registrations made in onCreate and onCreateActionBar are undone here, so a destroyed
        // activity receives no more events or count callbacks.
        EventBus.getDefault().unregister(this);
        IMTask.getInstance().removeConnectStateObserver(this);
        IMTask.IMKitApi.removeUnReadMessageCountChangedObserver(mEncryptedConversationUnReadCountChangedObserver);

        super.onDestroy();
    }

    /**
     * The Huawei notification event is recorded only for a "rong" scheme URI whose isFromPush
     * query value is exactly "true". Null checks come first so that missing data or a missing
     * scheme fails the test without throwing.
     */
    private void uploadPushEvent(Intent intent) {
        if (intent.getData() != null && intent.getData().getScheme() != null && intent.getData().getScheme().equals("rong")
                && intent.getData().getQueryParameter("isFromPush") != null
                && intent.getData().getQueryParameter("isFromPush").equals("true")) {
            RongPushClient.recordHWNotificationEvent(intent);
        }
    }

    /**
     * Debug pin and org URLs arrive URL-encoded. After decoding, a URL reaches a web view only if
     * isAppHostUrl accepts it; otherwise the tab still switches but the page is left as it was.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        String url = null;
        if (intent.getStringExtra("debug.jsapi.pin") != null) {
            url = intent.getStringExtra("debug.jsapi.pin");
            // refreshTab runs before the URL is checked, so the pin tab is shown even when the URL
            // is rejected.
            refreshTab(TAB_PIN_INDEX);
            try {
                url = URLDecoder.decode(url, "utf-8");
                RceLog.i("debug.jsapi.pin", url);
                if (isAppHostUrl(url)) {
                    pinH5Fragment.setmUrl(url);
                    pinH5Fragment.reloadWebView();
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (intent.getStringExtra("debug.jsapi.org") != null) {
            url = intent.getStringExtra("debug.jsapi.org");
            refreshTab(TAB_CONTACTS_INDEX);
            try {
                url = URLDecoder.decode(url, "utf-8");
                RceLog.i("debug.jsapi.org", url);
                if (isAppHostUrl(url)) {
                    contactFragment.setmUrl(url);
                    contactFragment.reloadWebView();
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (intent.getData() != null) {
            // A kxyj link replaces the activity's intent so that the next onResume handles it in
            // dealWithOpenSdk. Any other data goes to the default handling.
            if (intent.getData().getScheme().contains("kxyj")) {
                setIntent(intent);
            } else {
                super.onNewIntent(intent);
            }
        } else {
            super.onNewIntent(intent);
        }
    }

    private boolean isAppHostUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(String.valueOf(RceApp.appHostHttps));
        return target.getScheme() != null && target.getScheme().equalsIgnoreCase(base.getScheme())
                && target.getHost() != null && target.getHost().equalsIgnoreCase(base.getHost())
                && target.getPort() == base.getPort();
    }

    public NoScrollViewPager getViewPager() {
        return viewPager;
    }

    /**
     * Each tab's indicator tag is set to fragmentList.size() just before its fragment is added, so
     * the tag is that fragment's pager position. The add order below therefore fixes the mapping
     * from tab to position.
     */
    private void initChats() {
        setContentView(R.layout.rce_activity_main);
        viewPager = (NoScrollViewPager) findViewById(R.id.view_pager_main);
        indicator = (LinearLayout) findViewById(R.id.ll_tab_indicator);
        indicatorLine = findViewById(R.id.ll_tab_indicator_line);
        indicatorChat = (TabIndicatorItemView) findViewById(R.id.tiiv_chat);
        stub_oa = (ViewStub) findViewById(R.id.stub_oa);
        fragmentList = new ArrayList<>();
        indicator.setVisibility(View.VISIBLE);
        // The OA tab is present only when the work feature is on and the user is STAFF, and the
        // pin tab only when the pin feature is on. Positions shift with that: with both present,
        // the order is OA 0, contacts 1, chats 2, pin 3, workplace 4. With neither, it is contacts
        // 0, chats 1, workplace 2.
        if (FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_WORK)) {
            addOAFragment();
        }
        addContactFragment();
        addChatsFragment();
        if (FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_PIN)) {
            addPinFragment();
        }
        addWorkPlaceFragment();
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragmentList.get(position);
            }

            @Override
            public int getCount() {
                return fragmentList.size();
            }
        });
        viewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Swipe paging is turned off, so pages change only through the tab indicators and the
        // calls in this class.
        viewPager.setNoScroll(true);
        // All pages are kept alive off screen. Switching tabs never destroys a fragment, so web
        // views keep their state.
        viewPager.setOffscreenPageLimit(fragmentList.size());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                int count = indicator.getChildCount();
                for (int i = 0; i < count; i++) {
                    indicator.getChildAt(i).setSelected(false);
                }
                // Tags hold Integers, so the lookup uses the boxed position and finds the
                // indicator whose tag equals that position.
                View itemView = indicator.findViewWithTag(position);
                itemView.setSelected(true);
                refreshActionBar(itemView.getId());
                tabIndex = position;
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
        // The requested index is turned into the pager position held in the matching indicator's
        // tag. Index 2 reads indicatorOA rather than indicatorChat, and index 0 reads the stub's
        // tag.
        int initialTabIndex = getIntent().getIntExtra(INITIAL_TAB_INDEX, TAB_OA_INDEX);
        Object tag = null;
        if (initialTabIndex == TAB_OA_INDEX) {
            tag = stub_oa.getTag();
        } else if (initialTabIndex == TAB_PIN_INDEX) {
            tag = indicatorPin.getTag();
        } else if (initialTabIndex == TAB_CONTACTS_INDEX) {
            tag = indicatorContact.getTag();
        } else if (initialTabIndex == TAB_CHATS_INDEX) {
            tag = indicatorOA.getTag();
        } else if (initialTabIndex == TAB_WORKPLACE_INDEX) {
            tag = indicatorWorkPlace.getTag();
        }

        // With no tag found, position 2 is used for both the pager and the indicator child.
        if (tag != null) {
            viewPager.setCurrentItem((Integer) tag);
            indicator.getChildAt((Integer) tag).setSelected(true);
        } else {
            viewPager.setCurrentItem(2);
            indicator.getChildAt(2).setSelected(true);
        }
        IMTask.getInstance().addConnectStateObserver(this);
    }

    /**
     * Same index-to-tag mapping and fallback as the initial tab selection in initChats.
     */
    public void refreshTab(int index) {
        Object tag = null;
        if (index == TAB_OA_INDEX) {
            tag = stub_oa.getTag();
        } else if (index == TAB_PIN_INDEX) {
            tag = indicatorPin.getTag();
        } else if (index == TAB_CONTACTS_INDEX) {
            tag = indicatorContact.getTag();
        } else if (index == TAB_CHATS_INDEX) {
            tag = indicatorOA.getTag();
        } else if (index == TAB_WORKPLACE_INDEX) {
            tag = indicatorWorkPlace.getTag();
        }

        if (tag != null) {
            viewPager.setCurrentItem((Integer) tag);
            indicator.getChildAt((Integer) tag).setSelected(true);
        } else {
            viewPager.setCurrentItem(2);
            indicator.getChildAt(2).setSelected(true);
        }
    }

    private void addChatsFragment() {
        chatsFragment = new ChatsFragment();
        chatsFragment.init(this);
        // Badge text rules: 1 to 99 shows the number; 100 to 999 shows the "99" string without the
        // circle view; above 999, and for negative counts, the rce_no_read_message string is
        // shown.
        chatsFragment.addUnreadMessageListener(new ChatsFragment.IUnreadMessageListener() {
            @Override
            public void onCountChanged(int count) {
                if (count != 0) {
                    indicatorChat.setRemindVisible(true);
                    if (count > 0 && count < 100) {
                        indicatorChat.setUseCircleUnReadView(true);
                        indicatorChat.setRemindText(String.format("%s", count));
                    } else if (count > 999) {
                        indicatorChat.setUseCircleUnReadView(true);
                        indicatorChat.setRemindText(getString(R.string.rce_no_read_message));
                    } else {
                        indicatorChat.setUseCircleUnReadView(false);
                        indicatorChat.setRemindText(getString(R.string.rce_message_unread_count_99));
                    }
                } else {
                    indicatorChat.setRemindVisible(false);
                }
                indicatorChat.setRemindType(TabIndicatorItemView.RemindType.REMIND_TEXT);
                // The launcher badge uses the cached totals, not this count. Those totals are
                // updated by the unread observer, the pin callback and the pending-process check.
                ShortcutBadger.applyCount(getApplicationContext(), totalUnReadCount + unReadPinCount + unDoProcessCount);
                Log.d("count", "onCountChanged: " + count);
            }
        });
        indicatorChat.setRemindDragListener(new TabIndicatorItemView.RemindDragListener() {
            @Override
            public void onDragOut() {
                indicatorChat.setRemindVisible(false);
                IMTask.IMKitApi.getConversationList(new RongIMClient.ResultCallback<List<Conversation>>() {
                    @Override
                    public void onSuccess(List<Conversation> conversations) {
                        for (final Conversation c : conversations) {
                            if (c.getTargetId().equals(FeatureConfigManager.getInstance().getApprovalRobotId())) {
                                GroupTask.getInstance().clearApprovalUnreadCount(new BooleanResultCallback() {
                                    @Override
                                    public void onTrueOnUiThread() {
                                        RongContext.getInstance().getEventBus().post(
                                                new Event.ConversationUnreadEvent(Conversation.ConversationType.PRIVATE, c.getTargetId()));
                                    }
                                });
                            } else {
                                IMTask.IMKitApi.clearMessagesUnreadStatus(c.getConversationType(), c.getTargetId(), null);
                                if (c.getUnreadMessageCount() > 0 && ((c.getConversationType() == Conversation.ConversationType.PRIVATE &&
                                        RongContext.getInstance().isReadReceiptConversationType(Conversation.ConversationType.PRIVATE)) ||
                                        (c.getConversationType() == Conversation.ConversationType.GROUP &&
                                                RongContext.getInstance().isReadReceiptConversationType(Conversation.ConversationType.GROUP))
                                )) {
                                    RongIMClient.getInstance().sendReadReceiptMessage(c.getConversationType(), c.getTargetId(), c.getSentTime());
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode e) {

                    }
                }, chatsFragment.getConversationTypes());
            }
        });
        // The tag is read from the list size before the add, so it equals this fragment's position
        // in the pager.
        indicatorChat.setTag(fragmentList.size());
        fragmentList.add(chatsFragment);
    }

    private void addPinFragment() {
        ViewStub stub_pin = (ViewStub) findViewById(R.id.stub_pin);
        // Inflating the stub replaces it with the pin indicator, and the tag set on the indicator
        // is the pin position.
        indicatorPin = (TabIndicatorItemView) stub_pin.inflate();
        indicatorPin.setRemindType(TabIndicatorItemView.RemindType.REMIND_TEXT_DISDRAGGABLE);
        indicatorPin.setTag(fragmentList.size());
        indicatorPin.setRemindDragListener(new TabIndicatorItemView.RemindDragListener() {
            @Override
            public void onDragOut() {
                indicatorPin.setRemindVisible(false);
                // Dragging the pin badge away fetches the pins not yet confirmed and confirms them
                // all in one call. The confirm-all event is posted only when that call succeeds.
                PinTask.getInstance().getUnconfirmedPinsFromServer(new SimpleResultCallback<PinMessageInfo[]>() {
                    @Override
                    public void onSuccessOnUiThread(PinMessageInfo[] result) {
                        final List<String> ids = new ArrayList<String>();
                        for (PinMessageInfo pinMessageInfo : result) {
                            ids.add(pinMessageInfo.getUid());
                        }
                        PinTask.getInstance().pinConfirmOneKey(ids, new BooleanResultCallback() {
                            @Override
                            public void onTrueOnUiThread() {
                                EventBus.getDefault().post(new PinEvent.PinConfirmAllEvent(ids));
                            }
                        });
                    }
                });
            }
        });
        pinH5Fragment = new PinH5Fragment();
        pinH5Fragment.setmUrl(RceApp.appHostHttps + "/mobile/#/pin/pin");
        pinH5Fragment.setNewPinCountObserver(this);
        fragmentList.add(pinH5Fragment);
    }

    private void addContactFragment() {
        indicatorContact = (TabIndicatorItemView) findViewById(R.id.tiiv_contact);
        indicatorContact.setRemindType(TabIndicatorItemView.RemindType.REMIND_TEXT);
        indicatorContact.setDraggable(false);
        indicatorContact.setTag(fragmentList.size());
        indicatorContact.setRemindDragListener(new TabIndicatorItemView.RemindDragListener() {
            @Override
            public void onDragOut() {
                FriendTask.getInstance().clearFriendRequestUnreadCount(null);
            }
        });
        // The initial contact badge comes from the count stored in the database. Later changes
        // arrive through FriendRequestEvent.
        int unReadRequestCount = FriendTask.getInstance().getRequestUnReadCountFromDb();
        if (unReadRequestCount > 0) {
            indicatorContact.setRemindVisible(true);
            indicatorContact.setRemindText(String.valueOf(unReadRequestCount));
        } else {
            indicatorContact.setRemindVisible(false);
        }
        contactFragment = new ContactH5Fragment();
        contactFragment.setmUrl(RceApp.appHostHttps + "/mobile/#/org");
        fragmentList.add(contactFragment);
    }


    /**
     * Non-staff users get neither the OA indicator nor the OA fragment, so indicatorOA and
     * OAFragment stay null for them.
     */
    private void addOAFragment() {
        if (UserType.STAFF.equals(userType)) {
            indicatorOA = (TabIndicatorItemView) stub_oa.inflate();
            indicatorOA.setTag(fragmentList.size());
            OAFragment = new OAFragment();
            fragmentList.add(OAFragment);
        }
    }

    /**
     * meFragment is created and listens for version notices, but it is not added to the pager.
     * Only the workplace fragment takes the tab position.
     */
    private void addWorkPlaceFragment() {
        meFragment = new MeFragment();
        meFragment.setNotificationVersionListener(MainActivity.this);
        indicatorWorkPlace = (TabIndicatorItemView) findViewById(R.id.tiiv_worksplace);
        indicatorWorkPlace.setTag(fragmentList.size());
        workPlaceFragment=new WorkPlaceFragment();
        workPlaceFragment.setWorkPlaceObserver(MainActivity.this);
        fragmentList.add(workPlaceFragment);
    }

    @Override
    public void onReload() {
        checkShenPiInfo();
    }

    /**
     * A result of 0 or a failed request clears the workplace badge and resets the pending count to
     * 0. Values 1 to 99 show the number, and any other nonzero value shows the no-read string. The
     * launcher badge is updated only on the nonzero path.
     */
    private void checkShenPiInfo() {
        PinTask.getInstance().getUnDoProcess(new SimpleResultCallback<Integer>() {
            @Override
            public void onSuccessOnUiThread(Integer result) {
                if (result==0){
                    unDoProcessCount=0;
                    indicatorWorkPlace.setRemindType(TabIndicatorItemView.RemindType.REMIND_TEXT_DISDRAGGABLE);
                    indicatorWorkPlace.setRemindVisible(false);
                    indicatorWorkPlace.setRemindText("");
                }else {
                    unDoProcessCount=result;
                    indicatorWorkPlace.setRemindVisible(true);
                    indicatorWorkPlace.setRemindType(TabIndicatorItemView.RemindType.REMIND_TEXT_DISDRAGGABLE);
                    if (result > 0 && result < 100) {
                        indicatorWorkPlace.setRemindText(String.format("%s", result));
                    } else {
                        indicatorWorkPlace.setRemindText(getString(R.string.rce_no_read_message));
                    }

                    ShortcutBadger.applyCount(MainActivity.this, totalUnReadCount + unReadPinCount + unDoProcessCount);
                    RceApp.badgeCount = totalUnReadCount + unReadPinCount + unDoProcessCount;
                    ((RceApp) RceApp.getContext()).onBadgeCount(totalUnReadCount + unReadPinCount + unDoProcessCount);

                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode e) {
                super.onFailOnUiThread(e);
                unDoProcessCount=0;
                indicatorWorkPlace.setRemindType(TabIndicatorItemView.RemindType.REMIND_TEXT_DISDRAGGABLE);
                indicatorWorkPlace.setRemindVisible(false);
                indicatorWorkPlace.setRemindText("");
            }
        });
    }

    @Override
    public void onChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus connectionStatus) {
        // Only a kick by another client or a blocked account triggers the dialog. Checking dialog
        // state first keeps a second status event from stacking another dialog.
        if (connectionStatus.equals(RongIMClient.ConnectionStatusListener.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT) ||
                connectionStatus.equals(RongIMClient.ConnectionStatusListener.ConnectionStatus.CONN_USER_BLOCKED)) {
            if (dialog == null || !dialog.isShowing()) {
                String title, text;
                if (connectionStatus.equals(RongIMClient.ConnectionStatusListener.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT)) {
                    title = getString(R.string.rce_login_on_other_device);
                    text = getString(R.string.rce_login_on_other_device);
                } else {
                    title = getString(R.string.rce_account_forbidden);
                    text = "";
                }
                dialog = PromptDialog.newInstance(this, title, text);
                dialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                    @Override
                    public void onPositiveButtonClicked() {

                        // Encrypted conversations are removed before returning to login. Success
                        // and failure both clear the task and restart at the login screen, so a
                        // failed removal never blocks logout.
                        IMTask.getInstance().removeAllEncryptedConversation(new HttpClientHelper.Callback<GsonBaseInfo>() {
                            @Override
                            public void onSuccess(GsonBaseInfo info) {
                                dialog = null;
                                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                                intent.putExtra(Const.RE_LOGIN, true);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                            }

                            @Override
                            public void onFail(RceErrorCode errorCode) {
                                dialog = null;
                                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                                intent.putExtra(Const.RE_LOGIN, true);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onNegativeButtonClicked() {

                    }
                });
                // The dialog can be closed only by its buttons. The negative button does nothing.
                dialog.disableCancel();
                dialog.setCancelable(false);
                dialog.show();
            }
        }
    }

    /**
     * The search button loses its parent-right rule when the friend feature is off, because the
     * add button may then be hidden. The OA, pin and contact tabs hide the shared action bar
     * entirely.
     */
    private void refreshActionBar(int id) {
        leftText.setVisibility(View.VISIBLE);
        searchButton.setVisibility(View.VISIBLE);
        if (!FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_FRIEND)) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) searchButton.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            searchButton.setLayoutParams(layoutParams);
        }
        if (id == R.id.tiiv_oa) {
            actionBarView.setVisibility(View.GONE);
        } else if (id == R.id.tiiv_pin) {
            actionBarView.setVisibility(View.GONE);
        } else if (id == R.id.tiiv_contact) {
            actionBarView.setVisibility(View.GONE);
        } else {
            actionBarView.setVisibility(View.VISIBLE);
        }
        if (id == R.id.tiiv_chat) {
            setActionBarButtonVisible(true);
            leftText.setVisibility(View.GONE);
            rightText.setVisibility(View.VISIBLE);
            meButton.setVisibility(View.VISIBLE);
            appStoreButton.setVisibility(View.GONE);
            rightText.setText("消息");
            moreOptionButton.setImageResource(R.drawable.rce_ic_nav_option_add);
            secretChatContainer.setVisibility(View.GONE);
            searchButton.setVisibility(View.VISIBLE);
            // The chat tab replaces the search listener and picks the native search or the H5
            // search according to RceApp.isH5.
            searchButton.setOnClickListener(new DebouncedOnClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    if (!RceApp.isH5) {
                        Intent intent = new Intent(MainActivity.this, SearchCenterActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(MainActivity.this, SearchCenterH5Activity.class);
                        intent.putExtra("base_web_url", RceApp.appHostHttps + "/mobile/#/org/search");
                        intent.putExtra("jsName", "org");
                        startActivity(intent);
                    }
                }
            });
        } else if (id == R.id.tiiv_pin) {
            leftText.setVisibility(View.GONE);
            meButton.setVisibility(View.VISIBLE);
            rightText.setVisibility(View.VISIBLE);
            rightText.setText("寻呼");
            searchButton.setVisibility(View.GONE);
            callButton.setVisibility(View.GONE);
            secretChatContainer.setVisibility(View.GONE);
            moreOptionButton.setVisibility(View.VISIBLE);
            moreOptionButton.setImageResource(R.drawable.rce_ic_nav_option_add);
            // A pin or contact web view is reloaded only if it reported an error, so switching
            // tabs keeps the loaded page. The OA and workplace pages reload on every visit.
            if (pinH5Fragment != null) {
                if (pinH5Fragment.getWebViewError()) {
                    pinH5Fragment.reloadWebView();
                }
            } else {
                Toast.makeText(MainActivity.this, "实例为空", Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.tiiv_contact) {
            if (contactFragment != null) {
                if (contactFragment.getWebViewError()) {
                    contactFragment.reloadWebView();
                }
            } else {
                Toast.makeText(MainActivity.this, "实例为空", Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.tiiv_oa) {
            setActionBarButtonVisible(false);
            meButton.setVisibility(View.GONE);
            appStoreButton.setVisibility(View.GONE);
            secretChatContainer.setVisibility(View.GONE);
            if (OAFragment != null) {
                OAFragment.reloadWebView();
            }
        } else if (id == R.id.tiiv_worksplace) {
            meButton.setVisibility(View.VISIBLE);
            appStoreButton.setVisibility(View.GONE);
            leftText.setVisibility(View.GONE);
            rightText.setVisibility(View.VISIBLE);
            rightText.setText("工作台");
            moreOptionButton.setVisibility(View.GONE);
            secretChatContainer.setVisibility(View.GONE);
            searchButton.setVisibility(View.GONE);
            if (workPlaceFragment != null) {
                checkShenPiInfo();
                workPlaceFragment.reloadWebView();
            }
        }
    }

    private void checkVersion() {
        UpdateApp.checkUpdate(this, new Callback<AppVersionInfo>() {
            @Override
            public void onSuccess(AppVersionInfo result) {
                // The remind badge is shown only when the upgrade is not forced, that is when the
                // force flag equals 0.
                if (result.getForceUpgrade() == 0) {
                    onChanged();
                }
            }

            @Override
            public void onFail(RceErrorCode e) {
                RceLog.e("checkVersion", e.getMessage());
            }
        });
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        actionBarView = actionBar.setActionBar(R.layout.rce_actionbar_main);
        leftText = (TextView) actionBarView.findViewById(R.id.tv_actionbar_name);
        rightText = (TextView) actionBarView.findViewById(R.id.tv_actionbar_name_title);
        appStoreButton = (TextView) actionBarView.findViewById(R.id.imgBtn_actionbar_option_appstore);
        appStoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, CalvalixYunWebActivity.class);
                intent.putExtra("isAppStore", true);
                startActivity(intent);
            }
        });
        meButton = (TabIndicatorItemView) actionBarView.findViewById(R.id.imgbtn_actionbar_icon_me);
        appStoreButton.setVisibility(View.VISIBLE);
        meButton.getIndicatorTextView().setVisibility(View.VISIBLE);
        checkVersion();
        meButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, MeActivity.class);
                startActivity(intent);
            }
        });
        searchButton = (ImageButton) actionBarView.findViewById(R.id.imgBtn_actionbar_search);
        searchButton.setOnClickListener(new DebouncedOnClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                Intent intent = new Intent(MainActivity.this, SearchCenterActivity.class);
                startActivity(intent);
            }
        });

        callButton = (ImageButton) actionBarView.findViewById(R.id.imgBtn_actionbar_call);
        callButton.setOnClickListener(new DebouncedOnClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                Intent intent = new Intent(MainActivity.this, CallActivity.class);
                startActivity(intent);
            }
        });
        boolean isShowCallBtn;
        if (CacheTask.getInstance().getMyStaffInfo() != null && CacheTask.getInstance().getMyStaffInfo().getUserType().equals(UserType.STAFF)) {
            isShowCallBtn = FeatureConfigManager.getInstance().conferenceCallEnableAsStaff();
        } else {
            isShowCallBtn = FeatureConfigManager.getInstance().conferenceCallEnableAsVisitor();
        }
        if (!isShowCallBtn) {
            callButton.setVisibility(View.GONE);
        }

        secretChatContainer = (FrameLayout) actionBarView.findViewById(R.id.fl_actionbar_secret);
        secretChatContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SecretChatListActivity.class));
            }
        });
        // unreadIcon is assigned only after this request is made. A callback that arrives before
        // that assignment would find it null. A tag that is already set means the observer has
        // reported, and the icon is left to it.
        IMTask.IMKitApi.getUnreadCount(new RongIMClient.ResultCallback<Integer>() {
            @Override
            public void onSuccess(Integer count) {
                if (count != null) {
                    if (unreadIcon.getTag() == null) {
                        unreadIcon.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {

            }
        }, Conversation.ConversationType.ENCRYPTED);
        unreadIcon = (ImageView) actionBarView.findViewById(R.id.img_unread_icon);
        // The observer gets the combined unread count for all of these types. That count sets both
        // the secret-chat icon and the chat share of the badge.
        IMTask.IMKitApi.addUnReadMessageCountChangedObserver(mEncryptedConversationUnReadCountChangedObserver,
                Conversation.ConversationType.ENCRYPTED, Conversation.ConversationType.PRIVATE, Conversation.ConversationType.GROUP
                , Conversation.ConversationType.DISCUSSION, Conversation.ConversationType.SYSTEM, Conversation.ConversationType.APP_PUBLIC_SERVICE
                , Conversation.ConversationType.PUBLIC_SERVICE, Conversation.ConversationType.PUSH_SERVICE, Conversation.ConversationType.CUSTOMER_SERVICE);

        moreOptionButton = (ImageButton) actionBarView.findViewById(R.id.imgBtn_actionbar_option_add);
        moreOptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // What the add button does depends on which tab's position equals tabIndex. Pin
                // opens pin creation, contacts opens friend search, and chats shows the option
                // menu.
                if (indicatorPin != null
                        && indicatorPin.getTag() != null &&
                        (Integer) indicatorPin.getTag() == tabIndex) {
                    Intent intent = new Intent(MainActivity.this, PinCommonActionbarActivity.class);
                    intent.putExtra("url", RceApp.appHostHttps + "/mobile/#/pin/create?type=0&from=1");
                    startActivity(intent);
                }
                else if(indicatorContact.getTag() != null &&
                        (Integer) indicatorContact.getTag() == tabIndex){
                    Intent intent = new Intent(MainActivity.this, SearchFriendActivity.class);
                    startActivity(intent);
                }
                else if (indicatorChat.getTag() != null &&
                        (Integer) indicatorChat.getTag() == tabIndex) {
                    optionMenu = new OptionMenu(v.getContext());
                    optionMenu.setOnItemClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v.getId() == R.id.menuItemCreateGroup) {
                                if (!RceApp.isSelectContactH5) {
                                    PickManager.getInstance().shutdownPick();
                                    BasePickActivity.startPickActivity(MainActivity.this, CreateGroupActivity.class, null, null, 3000, PickManager.FLAG_SELF_UNCHECKABLE_BUT_INCLUDE);
                                } else {
                                    Intent intent = new Intent(MainActivity.this, CreateGroupH5Activity.class);
                                    intent.putExtra("base_web_url", RceApp.appHostHttps + "/mobile/#/org/member-select");
                                    intent.putExtra("jsName", "org");
                                    InitPickModule initPickModule = new InitPickModule();
                                    initPickModule.setIsShowGroup(0);
                                    intent.putExtra("InitPickModule" , initPickModule);
                                    startActivity(intent);
                                }
                            } else if (v.getId() == R.id.menuItemAddFriend) {
                                Intent intent = new Intent(MainActivity.this, SearchFriendActivity.class);
                                startActivity(intent);
                            } else if (v.getId() == R.id.menuItemStartScanning) {
                                startActivityForResult(new Intent(MainActivity.this, CaptureActivity.class),
                                        IntentIntegrator.REQUEST_CODE);
                            } else if (v.getId() == R.id.menuItemCreatePIN) {
                                Intent intent = new Intent(MainActivity.this, PinCommonActionbarActivity.class);
                                intent.putExtra("url", RceApp.appHostHttps + "/mobile/#/pin/create?type=0&from=1");
                                startActivity(intent);
                            } else if (v.getId() == R.id.menuItemShenPi) {
                                String content = "";
                                String fileUrl = "";
                                String fileName = "";
                                String url = String.format("%s&content=%s&enclosureUrl=%s&enclosureName=%s", RceApp.ShenPiURL, content, fileUrl, fileName);
                                Intent intent = new Intent(MainActivity.this, RceWebViewActivity.class);
                                intent.putExtra(Const.URL, url);
                                startActivity(intent);
                            }
                            // List clicks are turned off for 300 ms after a menu choice, so a tap
                            // that falls through to the conversation list does not open a chat as
                            // well.
                            chatsFragment.disableListClick();

                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    chatsFragment.enableListClick();
                                }
                            }, 300);

                            optionMenu.dismiss();
                        }
                    });
                    optionMenu.showAsDropDown(moreOptionButton, (int) moreOptionButton.getX(), 0);
                }
            }
        });
    }

    /**
     * Any count of 0 or less is stored as 0. The sum of the three cached counts goes to the
     * launcher badge, the static badge field and the app's badge callback.
     */
    private IUnReadMessageObserver mEncryptedConversationUnReadCountChangedObserver = new IUnReadMessageObserver() {
        @Override
        public void onCountChanged(int i) {
            unreadIcon.setTag(i);
            if (i > 0) {
                unreadIcon.setVisibility(View.VISIBLE);
                totalUnReadCount = i;
            } else {
                unreadIcon.setVisibility(View.GONE);
                totalUnReadCount = 0;
            }

            ShortcutBadger.applyCount(MainActivity.this, totalUnReadCount + unReadPinCount + unDoProcessCount);
            RceApp.badgeCount = totalUnReadCount + unReadPinCount + unDoProcessCount;
            ((RceApp) RceApp.getContext()).onBadgeCount(totalUnReadCount + unReadPinCount + unDoProcessCount);
        }
    };

    /**
     * The double-tap check compares the tab tag with TAB_OA_INDEX (0). A second tap within 800 ms
     * focuses the next unread chat. Each first tap reposts the reset, which restarts the window.
     */
    public void onTabIndicatorItemClick(View v) {
        int index = (Integer) v.getTag();
        if (index == TAB_OA_INDEX) {
            if (isChatTabDoubleClick) {
                isChatTabDoubleClick = false;
                chatsFragment.focusUnreadItem();
            } else {
                isChatTabDoubleClick = true;
                v.removeCallbacks(chatTabDoubleClickRunnable);
                v.postDelayed(chatTabDoubleClickRunnable, 800);
            }
        }
        viewPager.setCurrentItem(index, false);
        tabIndex = index;
        refreshActionBar(v.getId());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back either closes an OA video that is showing or moves the task to the back. The
        // activity is never finished this way.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (OAFragment != null && OAFragment.isShowVideo()){
                OAFragment.hideVideo();
            }else {
                moveTaskToBack(false);
            }
            return true;
        }
        //继续执行父类或者其它按键的点击事件
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles back inside the OA web view: an open video closes first, then web history is used.
     * Returns false when the current tab is not OA or there is nothing to go back to.
     */
    private boolean goBack() {
        if (fragmentList.get(tabIndex) instanceof OAFragment) {
            if (OAFragment.isShowVideo()) {
                OAFragment.hideVideo();
                return true;
            } else if (((OAFragment) fragmentList.get(tabIndex)).canGoBack()) {
                ((OAFragment) fragmentList.get(tabIndex)).goBack();
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public void onChanged() {
        // Posted to the UI thread because the update check's callback can arrive on another
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                    meButton.setRemindType(TabIndicatorItemView.RemindType.REMIND_NORMAL);
                    meButton.setRemindVisible(true);
                    showVersionRemind = true;
            }
        });
    }

    @Override
    public void onMomentUnReadMessage(boolean hasNew, int count) {
        // Moments take precedence when enabled. Without them, a pending version notice keeps a
        // plain dot showing. The badge is hidden only in the other cases.
        if (hasNew && MomentModule.isEnabled()) {
            meButton.setRemindVisible(true);
            if (count <= 0) {
                meButton.setRemindType(TabIndicatorItemView.RemindType.REMIND_NORMAL);
                meButton.setRemindText("");
            } else if (count > 0 && count < 100) {
                meButton.setRemindType(TabIndicatorItemView.RemindType.REMIND_TEXT_DISDRAGGABLE);
                meButton.setUseCircleUnReadView(true);
                meButton.setRemindText(String.valueOf(count));
            } else if (count >= 100 && count <= 999) {
                meButton.setRemindType(TabIndicatorItemView.RemindType.REMIND_TEXT_DISDRAGGABLE);
                meButton.setUseCircleUnReadView(false);
                meButton.setRemindText(getString(R.string.rce_message_unread_count_99));
            } else if (count > 999) {
                meButton.setRemindType(TabIndicatorItemView.RemindType.REMIND_TEXT_DISDRAGGABLE);
                meButton.setUseCircleUnReadView(true);
                meButton.setRemindText(getString(R.string.rce_no_read_message));
            }
        } else if (showVersionRemind) {
            meButton.setRemindType(TabIndicatorItemView.RemindType.REMIND_NORMAL);
            meButton.setRemindVisible(true);
            meButton.setRemindText("");
        } else if (count <= 0 || !MomentModule.isEnabled()) {
            meButton.setRemindVisible(false);
        }
    }

    @Override
    public void onUpdateNewPinInfo(int unReadPinCount, int count) {
        // Unread pins show a count, capped the way the chat tab is. Unconfirmed pins that are not
        // unread show a plain dot and leave the stored count unchanged.
        if (unReadPinCount > 0) {
            indicatorPin.setRemindVisible(true);
            indicatorPin.setRemindType(TabIndicatorItemView.RemindType.REMIND_TEXT_DISDRAGGABLE);
            if (unReadPinCount > 0 && unReadPinCount < 100) {
                indicatorPin.setRemindText(String.format("%s", unReadPinCount));
            } else {
                indicatorPin.setRemindText(getString(R.string.rce_no_read_message));
            }
            this.unReadPinCount = unReadPinCount;
        } else if (count > 0) {
            indicatorPin.setRemindVisible(true);
            indicatorPin.setRemindType(TabIndicatorItemView.RemindType.REMIND_NORMAL);
            indicatorPin.setRemindText(" ");
        } else {
            indicatorPin.setRemindVisible(false);
            this.unReadPinCount = 0;
        }

        ShortcutBadger.applyCount(MainActivity.this, totalUnReadCount + this.unReadPinCount + unDoProcessCount);
        RceApp.badgeCount = totalUnReadCount + this.unReadPinCount + unDoProcessCount;
        ((RceApp) RceApp.getContext()).onBadgeCount(totalUnReadCount + this.unReadPinCount + unDoProcessCount);
    }

    public void onEventMainThread(cn.rongcloud.rce.lib.model.Event.BackToConversationListEvent event) {
        // The event switches to TAB_CHATS_INDEX (2) unless the pager is already at 0. These are
        // fixed positions, not the indicator tags.
        if (viewPager.getCurrentItem() != TAB_OA_INDEX) {
            viewPager.setCurrentItem(TAB_CHATS_INDEX, false);
        }
    }

    public void onEventMainThread(cn.rongcloud.rce.lib.model.Event.FriendRequestEvent event) {
        int unReadRequestCount = event.getRequestUnreadCount();
        if (unReadRequestCount > 0) {
            indicatorContact.setRemindVisible(true);
            indicatorContact.setRemindText(
                    unReadRequestCount < 100
                            ? String.format("%s", unReadRequestCount)
                            : getString(R.string.rce_no_read_message)
            );
        } else {
            indicatorContact.setRemindVisible(false);
        }
    }

    public void onEventMainThread(cn.rongcloud.rce.lib.model.Event.ResolveHWPushEvent event) {
        RongPushClient.resolveHWPushError(this, event.getErrorCode());
    }

    public void onEventMainThread(RCEMultiClientMessage message) {
        if (message.getPlatformType() == RCEMultiClientMessage.PlatformType.PC) {
            Intent intent = new Intent(this, RCEMultiClientActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Both actions return to login and clear the task, but only the lock action logs out first.
     * A message without a known action is ignored.
     */
    public void onEventMainThread(RCEDeviceMonitorMessage message) {
        if (message.getActionType() == null) {
            return;
        }
        if (message.getActionType().getValue() == RCEDeviceMonitorMessage.ActionType.CLEAR.getValue()) {
            Toast.makeText(this, R.string.rce_equipment_has_been_cleared, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.rce_equipment_has_been_locked, Toast.LENGTH_SHORT).show();
            AuthTask.getInstance().logout(null);
        }

        Intent intent = new Intent();
        intent.putExtra(Const.LOGOUT, true);
        intent.setClass(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    public void onEventMainThread(UserTypeChangedMessage message) {
        String companyName = message.getCompanyName();
        // An empty company name ignores the message. Otherwise the user is sent back to login.
        if (!TextUtils.isEmpty(companyName)) {
            Toast.makeText(this, String.format(getResources().getString(R.string.rce_welcome_to_new_company), companyName), Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            intent.putExtra(Const.LOGOUT, true);
            intent.setClass(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    private void setActionBarButtonVisible(boolean isShow) {
        rightText.setVisibility(isShow ? View.VISIBLE : View.GONE);
        searchButton.setVisibility(isShow ? View.VISIBLE : View.GONE);

        moreOptionButton.setVisibility(isShow ? View.VISIBLE : View.GONE);

        boolean isShowCallBtn;
        if (CacheTask.getInstance().getMyStaffInfo().getUserType().equals(UserType.STAFF)) {
            isShowCallBtn = FeatureConfigManager.getInstance().conferenceCallEnableAsStaff();
        } else {
            isShowCallBtn = FeatureConfigManager.getInstance().conferenceCallEnableAsVisitor();
        }
        // The call button is shown or hidden only when calls are enabled for this user type.
        // Otherwise it stays as onCreateActionBar left it.
        if (isShowCallBtn) {
            callButton.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void getLocation() {
        List<String> permissionLists = new ArrayList<>();
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionLists.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionLists.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        // From Android 11 (R) on, background location is added to the same request.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionLists.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }
        }

        if (permissionLists.size() == 0) {
            getLocationLL();
        } else {
            // Request code 2 brings the result back to the location branch of
            // onRequestPermissionsResult.
            requestPermissions(permissionLists.toArray(new String[permissionLists.size()]),2);
            LogUtil.d("*************", "没有定位权限");
        }
    }

    private void getLocationLL() {
        LogUtil.d("*************", "获取定位权限1 - 开始");

        Location location = getLastKnownLocation();
        if (location != null) {

            String latlng="{code: '0',type:'2',data: {longitude: '"+location.getLongitude()+"',latitude: '"+location.getLatitude()+"'}}";
            String str = "维度：" + location.getLatitude() + "\n" + "经度：" + location.getLongitude();
            LogUtil.d("*************", "经纬度：" + str);
        } else {
            Toast.makeText(MainActivity.this, "位置信息获取失败", Toast.LENGTH_SHORT).show();
            LogUtil.d("*************", "获取定位权限7 - 位置获取失败");
        }
    }

    /**
     * Returns the last known fix with the lowest accuracy value across all providers. For example,
     * a fix with accuracy 20 m wins over one with 100 m. Permission is checked again on each pass.
     * If no provider has a fix, the best enabled coarse, low-power provider is tried.
     */
    private Location getLastKnownLocation() {
        LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getAllProviders();
        Location bestLocation = null;
        for (String provider : providers) {

            if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            Location l = locationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        if (bestLocation == null) {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setCostAllowed(true);
            criteria.setPowerRequirement(Criteria.POWER_LOW);

            String provider = locationManager.getBestProvider(criteria, true);
            if (!TextUtils.isEmpty(provider))
            bestLocation = locationManager.getLastKnownLocation(provider);
        }
        return bestLocation;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1450:
                if (!PermissionCheckUtil.checkPermissions(this, permissions)) {
                    PermissionCheckUtil.showRequestPermissionFailedAlter(MainActivity.this, "未获取文件访问权限,请手动设置！");
                }
                break;
            case 2:
                // Only the first result is checked, and that is the fine-location entry whenever
                // fine location was part of the request.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LogUtil.d("*************", "同意定位权限");

                    getLocationLL();
                } else {
                    // Permission Denied
                    Toast.makeText(MainActivity.this, "未同意获取定位权限", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
