/*
 * Runs a remote-desktop control screen. It takes a session parcel from the launching intent and a
 * desktop JNI object from a static map on the client. Frames are drawn into a RemoteDesktopView,
 * and touches on a floating virtual mouse, the soft keyboard, key panels and menus become mouse
 * and key messages sent through that JNI object. One EventListener takes clicks and popup or panel
 * callbacks and picks a handler by the sender's identity. initView must run first, since most
 * fields it sets are later used without null checks; onDestroy detaches listeners and cancels the
 * desktop and sound plugins.
 */
package io.rong.engine.oray;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivatia.sunlogin.bean.PluginParam;
import com.brivatia.sunlogin.plugin.JavaPlugin;
import com.brivatia.sunlogin.plugin.remotedesktop.IRemoteDesktopListener;
import com.brivatia.sunlogin.plugin.remotedesktop.RemoteDesktopJni;
import com.brivatia.sunlogin.plugin.remotedesktop.UserItem;
import com.brivatia.sunlogin.plugin.remotesoundchat.IRemoteSoundChatListener;
import com.brivatia.sunlogin.plugin.remotesoundchat.RemoteSoundChatJni;
import com.brivatia.sunlogin.util.LogUtil;
import com.brivatia.sunlogin.util.UIUtils;
import com.brivatia.sunlogin.view.RemoteDesktopView;

import io.rong.activity.BaseRemoteControlActivity;
import io.rong.engine.oray.remotedesktop.popup.ConversationPopup;
import io.rong.engine.oray.remotedesktop.popup.MotionPopup;
import io.rong.engine.oray.remotedesktop.popup.OperationXmlPopup;
import io.rong.engine.oray.remotedesktop.utils.SPUtils;
import io.rong.engine.oray.remotedesktop.view.CircleScroll;
import io.rong.engine.oray.remotedesktop.view.Mouse;
import io.rong.engine.oray.xmlview.KeyboardBaseView;
import io.rong.engine.oray.xmlview.KeyboardCtrlView;
import io.rong.engine.oray.xmlview.KeyboardFunView;
import io.rong.engine.oray.xmlview.OnPrepareViewDelegate;
import io.rong.engine.oray.xmlview.OnSubViewClickListener;
import io.rong.engine.oray.xmlview.OnSubViewTouchListener;
import io.rong.remotecontrol.R;
import io.rong.wrapper.RongRemoteControlClient;
import io.rong.wrapper.RongRemoteControlCommon;
import io.rong.wrapper.RongRemoteControlSession;

/**
 * The connector, desktop and single-tap interfaces let the JNI object and the desktop view call
 * back into this activity. Status and kick callbacks only log; display-size changes resize the
 * view.
 */
public class RemoteDesktopActivity extends BaseRemoteControlActivity implements JavaPlugin.IConnectorListener, IRemoteDesktopListener, RemoteDesktopView.OnSingleTapListener {

    private static final String TAG = "RemoteDesktopUI";

    /**
     * These ids only act as switch keys. 0 to 8 select items in hideOperationFunction, 9 to 11 and
     * 14 to 15 in hideMenuTool, and 12 to 13 in hideMenuPop. An id that a given switch does not
     * list does nothing there.
     */
    private final static int FUNCTION_CONVERSATION = 0;
    private final static int FUNCTION_LOCK_SCREEN = 1;
    private final static int FUNCTION_CLOSE_MOUSE = 2;
    private final static int FUNCTION_SHOW_DESKTOP = 3;
    private final static int FUNCTION_LOCK_DESKTOP = 4;
    private final static int FUNCTION_RESTART = 5;
    private final static int FUNCTION_CLOSE_REMOTE_DESKTOP = 6;
    private final static int FUNCTION_GUIDE = 7;
    private final static int FUNCTION_EXIT_CONTROL = 8;

    private final static int FUNCTION_OPEN_SOUND = 9;
    private final static int FUNCTION_SWITCH_SCREEN = 10;
    private final static int FUNCTION_MORE_OPERATION = 11;

    private final static int FUNCTION_MORE_CONTROL = 12;
    private final static int FUNCTION_KEYBOARD = 13;
    private final static int FUNCTION_WATCH_CONVERSATION = 14;
    private final static int FUNCTION_WATCH_LOCK_SCREEN = 15;

    /**
     * Prefix of a preference key. onWindowFocusChanged appends the session's control id, so the
     * gesture guide is shown once per control id and not once per install.
     */
    public static final String HAS_SHOW_GESTURE_GUIDE = "has_show_gesture_guide";

    /**
     * A single instance, mEventListener, is registered on toolbar views and on every popup and
     * keyboard panel. Sub-view callbacks compare the sender by reference with the stored fields,
     * so an event from an object no field holds is ignored. Popups are created lazily and then
     * kept, which keeps those references stable.
     */
    private class EventListener implements View.OnClickListener, OnPrepareViewDelegate, OnSubViewClickListener, OnSubViewTouchListener{
        @Override
        public void onClick(View v) {
            final int id = v.getId();
            // The header swaps the compact pop bar for the full toolbar. INVISIBLE keeps the pop
            // bar's space in the layout, while the keyboard branch below uses GONE.
            if (id == R.id.remote_desktop_toolbar_header) {
                mMenuToolBar.setVisibility(View.VISIBLE);
                mMenuPopBar.setVisibility(View.INVISIBLE);
            }else if (id == R.id.remote_desktop_toolbar_keyboard) {
                showSoftInput(mDesktopView);
                showKeyboardCtrlView();
                mMenuPopBar.setVisibility(View.GONE);
            }else if (id == R.id.desktop_menu_exit_viewgroup) {
                disconnected();
            }else if (id == R.id.desktop_menu_voice_viewgroup) {
                switchVoice();

            }else if (id == R.id.desktop_menu_switchscreen_viewgroup) {
                switchScreen();

            }else if (id == R.id.desktop_menu_gesture_viewgroup) {
                // The gesture popup is built once and reused. Clipping is disabled only when it is
                // first built on this path; handleOption and onWindowFocusChanged build it without
                // that call, so whichever path runs first decides.
                if (mMotionPopup == null) {
                    mMotionPopup = new MotionPopup(mActivity);
                    mMotionPopup.setClippingEnabled(false);
                    mMotionPopup.setOnSubViewClickListener(mEventListener);
                }
                mMotionPopup.show(mDesktopView);
             }else if (id == R.id.desktop_menu_more_viewgroup) {
                // Registering as the prepare delegate makes onPrepareView call prepareOption on
                // the popup's content, which refreshes item visibility and the lock label before
                // showing.
                if (mOpPopup == null) {
                    mOpPopup = new OperationXmlPopup(mActivity);
                    mOpPopup.setOnPrepareViewDelegate(mEventListener);
                    mOpPopup.setOnSubViewClickListener(mEventListener);
                }
                mOpPopup.show(mDesktopView);
            }else if (id == R.id.remote_desktop_view) {
            }else if (id == R.id.rl_destop_option_screen_viewgroup) {
                // The screen counts as locked when the requested orientation is pinned to portrait
                // or landscape. Unlocking returns to USER, and locking pins whichever orientation
                // the configuration reports now. For example, with the device in landscape and
                // USER requested, the next click requests LANDSCAPE. This view is only wired in
                // observe mode, which is also where mTv_desktop_menu_lockscreen is assigned.
                int orientation = mActivity.getRequestedOrientation();
                boolean bLocked = (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == orientation) || (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE == orientation);

                View ib = mMenuToolBar.findViewById(R.id.desktop_option_screen_lock);

                if (bLocked) {
                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                    Toast.makeText(mActivity, "屏幕锁定已解除", Toast.LENGTH_SHORT).show();
                    ib.setBackgroundResource(R.drawable.selector_ib_desktop_option_screenlock);
                    mTv_desktop_menu_lockscreen.setText("关闭屏幕旋转");
                } else {
                    ib.setBackgroundResource(R.drawable.selector_ib_desktop_option_screenunlock);
                    if (android.content.res.Configuration.ORIENTATION_LANDSCAPE == mActivity.getResources()
                            .getConfiguration().orientation) {
                        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                    mTv_desktop_menu_lockscreen.setText("开启屏幕旋转");
                    Toast.makeText(mActivity, "屏幕已锁定", Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void onPrepareView(Object thiz, View subView) {
            // Only the operation popup has items to refresh before display; other senders have
            // nothing to prepare.
            if(thiz == mOpPopup){
                prepareOption(subView);
            }
        }

        @Override
        public void onSubViewClick(Object thiz, View subView) {
            if(thiz == mOpPopup){
                handleOption(subView);
            }else if (thiz == mMotionPopup){
                handleMotion(subView);
            }else if (thiz == mConversationPopup){
                handleConversation(subView);
            }else if (thiz == mKeyboardCtrlView){
                handleKeyboardCtrl(subView);
            }else if (thiz == mKeyboardBaseView){
                handleKeyboardBase(subView);
            }
        }

        @Override
        public boolean onSubViewTouch(Object thiz, View subView, MotionEvent event) {
            if(thiz == mKeyboardFunView){
                return handleKeyboardFunKey(subView,event);
            }
            return false;
        }
    }

    /**
     * mMode selects which toolbar layout is bound and which menu items are wired or hidden.
     * initView sets CONTROL, and only enableControl changes it afterwards.
     */
    public static final int MODE_CONTROL = 1;
    public static final int MODE_OBSERVE = 0;

    private int mMode = MODE_CONTROL;
    private int mScreenOrientation;

    /**
     * Set while the layout listener measures a non-zero keyboard height. It makes the mouse
     * repositioning run once per show or hide, and it stops toSide from snapping the desktop to
     * the edges while the keyboard is up.
     */
    private boolean upKeyboard;
    /**
     * Reused by dispatchTouchEvent for the toolbar hit test, so no Rect is allocated on each
     * touch.
     */
    private Rect temp = new Rect();
    private RemoteDesktopJni mDesktopJni;
    private RemoteSoundChatJni mSndJni;
    private RemoteDesktopView mDesktopView;

    private Activity mActivity;
    private SoundListener mSndListener;
    private EventListener mEventListener = new EventListener();

    private OperationXmlPopup mOpPopup;
    private KeyboardCtrlView mKeyboardCtrlView;
    private KeyboardFunView mKeyboardFunView;
    private KeyboardBaseView mKeyboardBaseView;
    private MotionPopup mMotionPopup;
    private ConversationPopup mConversationPopup;

    private ViewGroup rootView;
    private View mMenuToolBar;
    private View mMenuPopBar;
    private TextView mTv_desktop_menu_voice;
    private TextView mTv_desktop_menu_lockscreen;
    private CheckBox mCb_desktop_menu_voice_checkbox;
    private Mouse mouse;
    /**
     * Cleared when the mouse collapses to its small form and set again when the side-snap
     * animation ends. A tap on the small mouse during the slide therefore does not expand it.
     */
    private boolean smallMouseClickable = false;
    private Animator.AnimatorListener aListener;
    private PopupWindow mPopupWindow;
    /**
     * Result of the sound plugin's ConnectPlugin. CancelSndJni tears the plugin down only when
     * this is true.
     */
    private boolean bConnect = false;
    /**
     * Raw finger y at the last wheel step. Together with y2 it measures drag distance for the
     * scroll wheel in OnScrollMove.
     */
    private float y1;
    private float y2;
    private CircleScroll circleScroll;
    private boolean hasShowGestureGuide;
    private RongRemoteControlSession remoteControlSession;
    private String address;
    /**
     * Set at the start of onDestroy. Any later layout pass then restores visible system bars
     * instead of keeping immersive mode.
     */
    private boolean exitRemote;
    private String session;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before initView, because initView looks up every view by id.
        setContentView(R.layout.activity_remote_desktop);
        initView();
    }

    private void initView(){
        // The session parcel must be present under this key; its media address and session id are
        // kept for connecting the sound plugin.
        remoteControlSession = getIntent().getParcelableExtra("remote_control_session");
        address = remoteControlSession.getMediaAddress();
        session = remoteControlSession.getMediaSessionId();
        // remove() takes the JNI object out of the shared static map, so this activity holds the
        // only reference handed over. onDestroy later cancels its plugin.
        mDesktopJni =  (RemoteDesktopJni) RongRemoteControlClient.objectMap.remove("remote_desktop_jni");
        mDesktopJni.EnableControl(true);
        mMode = MODE_CONTROL;
        mActivity = this;

        rootView = (ViewGroup) findViewById(R.id.fl_desktop);
        // Runs on every layout pass. Reapplying the immersive flags each time hides the system
        // bars again after the soft keyboard or a popup brings them back.
        rootView.getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                getWindow()
                                        .getDecorView()
                                        .setSystemUiVisibility(
                                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                                                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

                                if(exitRemote){
                                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                                }
                                
                                // Keyboard height is the root view height minus the visible frame
                                // height. For example, a root of 1920 with a visible frame from 0
                                // to 1100 gives 820; a frame that fills the root gives 0.
                                Rect r = new Rect();
                                getCurrentFocus().getWindowVisibleDisplayFrame(r);
                                int screenHeight = getCurrentFocus().getRootView().getHeight();
                                int heightDifference = screenHeight - (r.bottom - r.top);

                                mDesktopView.setKeyboardHight(heightDifference);

                                // Only the transitions act. A hidden keyboard re-centres the
                                // desktop and the big mouse, and a newly shown keyboard moves the
                                // big mouse up near the top. For example, with a screen height of
                                // 1080 and dp2px(78) = 156, the big mouse returns to y = 540 - 156
                                // = 384. The small mouse gets the same right-side place in both
                                // cases.
                                if (heightDifference == 0) {
                                    if (upKeyboard) {
                                        mDesktopView.adjustView();
                                        upKeyboard = false;
                                        if (mouse.isSmall()) {
                                            mouse.setTranslationX(UIUtils.getScreenWidth(mActivity) - UIUtils.dp2px(78 + 17, mActivity));
                                            mouse.setTranslationY(UIUtils.dp2px(30, mActivity));
                                        } else {
                                            mouse.setTranslationX(UIUtils.getScreenWidth(mActivity) / 2 - UIUtils.dp2px(78, mActivity));
                                            mouse.setTranslationY(UIUtils.getScreenHeight(mActivity) / 2 - UIUtils.dp2px(78, mActivity));
                                        }
                                    }
                                } else if (!upKeyboard) {
                                    upKeyboard = true;
                                    if (mouse.isSmall()) {
                                        mouse.setTranslationX(UIUtils.getScreenWidth(mActivity) - UIUtils.dp2px(78 + 17, mActivity));
                                        mouse.setTranslationY(UIUtils.dp2px(30, mActivity));
                                    } else {
                                        mouse.setTranslationX(UIUtils.getScreenWidth(mActivity) / 2 - UIUtils.dp2px(78, mActivity));
                                        mouse.setTranslationY(UIUtils.dp2px(50, mActivity));
                                    }
                                }
                            }
                        });

        // Listeners are registered before the display size is read, so a display change reported
        // by the JNI object after this point also reaches onDisplayChanged.
        mDesktopJni.addRemoteDesktopListener(this);
        mDesktopJni.addConnectorListener(this);
        mDesktopView = (RemoteDesktopView) findViewById(R.id.remote_desktop_view);
        mDesktopView.setDesktopJni(mDesktopJni);
        mDesktopView.setAndroidMode(false);
        mDesktopView.setControl(true);
        mDesktopView.setOnClickListener(mEventListener);
        mDesktopView.setOnSingleTapListener(this);

        // The initial desktop rectangle comes from the JNI object's current display size; later
        // resizes arrive through onDisplayChanged.
        int width = mDesktopJni.GetDisplaySizeWidth();
        int height = mDesktopJni.GetDisplaySizeHeight();
        mDesktopView.updateDesktopRect(width, height);
        initMouse();
        // mMenuToolBar must be bound here, before initMenuTool, onPrepareMenuTool and
        // hideOperationFromPlatform look up children inside it.
        if (mMode == MODE_CONTROL) {
            mMenuToolBar = findViewById(R.id.desktop_menu_control);
        } else if(mMode == MODE_OBSERVE) {
            mMenuToolBar = findViewById(R.id.desktop_menu_watch);
        }
        mMenuPopBar = findViewById(R.id.remote_desktop_pop_viewgroup);
        // The screen starts with only the compact pop bar showing; the full toolbar appears when
        // the header is clicked.
        mMenuPopBar.setVisibility(View.VISIBLE);
        initMenuPop();
        initMenuTool();
        hideOperationFromPlatform(remoteControlSession.getPlatform());
    }

    private void initMouse(){
        // Attached to each side-snap animation in toSide. Only the end event matters: it lets a
        // tap on the small mouse expand it again.
        aListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                smallMouseClickable = true;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        };

        mouse = (Mouse) findViewById(R.id.remote_desktop_mouse);
        if(mMode == MODE_OBSERVE){
            mouse.setVisibility(View.INVISIBLE);
        }else{
            mouse.setVisibility(View.VISIBLE);
        }

        // The scroll indicator starts hidden and is hidden again in OnScrollUp; while scrolling it
        // follows the mouse's position.
        circleScroll = (CircleScroll) rootView.findViewById(R.id.remote_desktop_circle);
        circleScroll.setVisibility(View.INVISIBLE);
        mouse.setMouseListener(new Mouse.MouseListener() {
            // Wheel threshold: the finger must move more than 3 * MinStep = 30 raw pixels from the
            // last anchor before one wheel step is sent.
            private final int MinStep = 10;
            @Override
            public void OnScrollMove(MotionEvent event) {
                // pointXY starts as the mouse view's translation and is rewritten in place to
                // desktop coordinates. A hover is sent on every scroll event, so the remote
                // pointer tracks the mouse while scrolling.
                circleScroll.setCenterY(mouse.getTranslationY() + UIUtils.dp2px(78, mActivity));
                circleScroll.moveScoller(mouse.getTranslationX() + UIUtils.dp2px(78, mActivity), event.getRawY(),event);
                
                float[] pointXY = {mouse.getTranslationX(), mouse.getTranslationY()};
                mDesktopView.transformPointToDesktop(pointXY);
                mDesktopJni.SendMouseHover("", (int) pointXY[0], (int) pointXY[1], true);
                // Each time the finger passes 30 px from the anchor, one wheel step of +100
                // (downward drag) or -100 (upward) is sent and the anchor moves. For example, down
                // at 500 and a move to 535 sends +100 with the anchor at 535; a move back to 500
                // gives -35 and sends -100. Moves of 30 or less build up until the threshold is
                // crossed.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        y1 = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        y2 = event.getRawY();
                        if (y2 - y1 > MinStep * 3) {
                            mDesktopJni.SendMouseWheel("", (int) pointXY[0], (int) pointXY[1], 100, true);
                            y1 = y2;
                        } else if (y2 - y1 < -MinStep * 3) {
                            mDesktopJni.SendMouseWheel("", (int) pointXY[0], (int) pointXY[1], -100, true);
                            y1 = y2;
                        }
                        break;
                }
            }

            @Override
            public void OnRightUp() {
                float[] pointXY = {mouse.getTranslationX(), mouse.getTranslationY()};
                // Button-up is always sent, so a button pressed before a drag off the desktop is
                // released; button-down is dropped when the point does not map onto the desktop.
                mDesktopView.transformPointToDesktop(pointXY);
                mDesktopJni.SendMouseRBUp("", (int) pointXY[0], (int) pointXY[1], true);
            }

            @Override
            public void OnRightDown() {
                float[] pointXY = {mouse.getTranslationX(), mouse.getTranslationY()};
                if (!mDesktopView.transformPointToDesktop(pointXY))
                    return;
                mDesktopJni.SendMouseRBDown("", (int) pointXY[0], (int) pointXY[1], true);
            }

            @Override
            public void OnLeftUp() {
                // The left button follows the same pairing as the right: up is always sent with
                // the transformed point, and down is sent only when the point maps onto the
                // desktop.
                float[] pointXY = {mouse.getTranslationX(), mouse.getTranslationY()};
                mDesktopView.transformPointToDesktop(pointXY);
                mDesktopJni.SendMouseLBUp("", (int) pointXY[0], (int) pointXY[1], true);
            }

            @Override
            public void OnLeftDown() {
                float[] pointXY = {mouse.getTranslationX(), mouse.getTranslationY()};
                if (!mDesktopView.transformPointToDesktop(pointXY))
                    return;
                mDesktopJni.SendMouseLBDown("", (int) pointXY[0], (int) pointXY[1], true);
            }

            @Override
            public void OnMouseMove(float dx, float dy) {
                // The desktop point is computed before the mouse moves, so the coordinates sent
                // below are the pre-move position.
                float[] pointXY = {mouse.getTranslationX(), mouse.getTranslationY()};
                mDesktopView.transformPointToDesktop(pointXY);
                circleScroll.setCenterY(mouse.getTranslationY() + UIUtils.dp2px(78, mActivity));
                // Edge zones pan the desktop by 10 against the edge while the mouse keeps moving.
                // The zones are right beyond width minus dp2px(131), left below 0, bottom beyond
                // height minus dp2px(156), and top below 0. They are checked in that order, so one
                // event pans on one axis only. For example, with a width of 1080 and dp2px(131) =
                // 262, any x above 818 pans by -10 horizontally.
                if (mouse.getTranslationX() > UIUtils.getScreenWidth(mActivity) - UIUtils.dp2px(78 + 53, mActivity)) {
                    mDesktopView.setStopMoveDesktop(false);
                    mDesktopView.moveDesktopView(-10, 0, (int) mouse.getTranslationX(), (int) mouse.getTranslationY());
                    mouse.setTranslationX(mouse.getTranslationX() + dx);
                    mouse.setTranslationY(mouse.getTranslationY() + dy);
                } else if (mouse.getTranslationX() < 0) {
                    mDesktopView.setStopMoveDesktop(false);
                    mDesktopView.moveDesktopView(10, 0, (int) mouse.getTranslationX(), (int) mouse.getTranslationY());
                    mouse.setTranslationX(mouse.getTranslationX() + dx);
                    mouse.setTranslationY(mouse.getTranslationY() + dy);
                } else if (mouse.getTranslationY() > UIUtils.getScreenHeight(mActivity) - UIUtils.dp2px(78 + 78, mActivity)) {
                    mDesktopView.setStopMoveDesktop(false);
                    mDesktopView.moveDesktopView(0, -10, (int) mouse.getTranslationX(), (int) mouse.getTranslationY());
                    mouse.setTranslationX(mouse.getTranslationX() + dx);
                    mouse.setTranslationY(mouse.getTranslationY() + dy);
                } else if (mouse.getTranslationY() < 0) {
                    mDesktopView.setStopMoveDesktop(false);
                    mDesktopView.moveDesktopView(0, 10, (int) mouse.getTranslationX(), (int) mouse.getTranslationY());
                    mouse.setTranslationX(mouse.getTranslationX() + dx);
                    mouse.setTranslationY(mouse.getTranslationY() + dy);
                } else {
                    mouse.setTranslationX(mouse.getTranslationX() + dx);
                    mouse.setTranslationY(mouse.getTranslationY() + dy);
                    mDesktopView.setStopMoveDesktop(true);

                }
                // The move carries the "LBUTTON" tag and the point taken before this event's
                // translation.
                mDesktopJni.SendMouseMove("LBUTTON", (int) pointXY[0], (int) pointXY[1], true);
            }

            @Override
            public void OnCenterDoubleCLick() {
                // Collapsing disables clicks on the small mouse until toSide's animation ends, and
                // it stops any desktop panning left running by an edge zone.
                mouse.toSmallMouse();
                mDesktopView.setStopMoveDesktop(true);
                smallMouseClickable = false;
            }

            @Override
            public void OnBottomClick() {
                // isShieldingOperation is true for any known platform other than WINDOWS, and then
                // the shortcut menu is not shown. The mouse is hidden while the menu is open and
                // restored when it is dismissed.
                if (isShieldingOperation()) {
                    return;
                }
                if (mouse.isShown()) {
                    mouse.setVisibility(View.INVISIBLE);
                }
                showMouseMenuPopupWindow();
            }

            @Override
            public void OnScrollUp() {
                circleScroll.setVisibility(View.INVISIBLE);
            }

            @Override
            public void OnSmallMouseClick() {
                if (smallMouseClickable) {
                    mouse.toBigMouse();
                }
            }

            @Override
            public void OnSmallMouseMove(float dx, float dy) {
                mouse.setTranslationX(mouse.getTranslationX() + dx);
                if (dy < 0 && mouse.getTranslationY() + UIUtils.dp2px(78 - 17, mActivity)>0 
                    || dy>0 && mouse.getTranslationY()<UIUtils.getScreenHeight(mActivity)-UIUtils.dp2px(78+71, mActivity)) {
                    mouse.setTranslationY(mouse.getTranslationY() + dy);
                }
            }

            @Override
            public void toSide() {
                // y is clamped first so the mouse stays within dp2px(61) of the top and dp2px(95)
                // of the bottom. x then animates to the nearer side, chosen by where x + dp2px(78)
                // falls against half the width. For example, with a width of 1080, dp2px(78) = 156
                // and x = 300: 456 < 540, so it slides to dp2px(-61), partly off the left edge.
                if (mouse.getTranslationY() + UIUtils.dp2px(78 - 17, mActivity) < 0) {
                    mouse.setTranslationY(-UIUtils.dp2px(78 - 17, mActivity));
                } else if (mouse.getTranslationY() + UIUtils.dp2px(78 + 17, mActivity) > UIUtils.getScreenHeight(mActivity)) {
                    mouse.setTranslationY(UIUtils.getScreenHeight(mActivity) - UIUtils.dp2px(78 + 17, mActivity));
                }
                if (mouse.getTranslationX() + UIUtils.dp2px(78, mActivity) < UIUtils.getScreenWidth(mActivity) / 2) {
                    ObjectAnimator anim = ObjectAnimator.ofFloat(mouse, "translationX", UIUtils.dp2px(0 - 78 + 17, mActivity));
                    anim.setDuration(500);
                    anim.addListener(aListener);
                    anim.start();
                } else {
                    ObjectAnimator anim = ObjectAnimator.ofFloat(mouse, "translationX", UIUtils.getScreenWidth(mActivity) - UIUtils.dp2px(78 + 17, mActivity));
                    anim.setDuration(500);
                    anim.addListener(aListener);
                    anim.start();
                }
                // With the keyboard down, any gap left by panning is closed. The desktop is pulled
                // to the bottom edge only when it is at least as tall as the screen, and to the
                // right edge whenever its right side sits inside the screen.
                if (!upKeyboard) {
                    if (mDesktopView.mDesktopRect.height() >= UIUtils.getScreenHeight(mActivity)
                            && mDesktopView.mDesktopRect.bottom < UIUtils.getScreenHeight(mActivity)) {
                        mDesktopView.moveRectToBottomEdge();
                    }
                    if (mDesktopView.mDesktopRect.right < UIUtils.getScreenWidth(mActivity)) {
                        mDesktopView.moveRectToRightEdge();
                    }
                }
            }

            @Override
            public void toCenter() {
                // x always animates, to 0 in the left half or to width minus dp2px(156) in the
                // right half. y animates only when it is outside 0 to height minus dp2px(156).
                // Both take 400 ms.
                long duration = 400;
                if (mouse.getTranslationX() < UIUtils.getScreenWidth(mActivity) / 2) {
                    ObjectAnimator anim = ObjectAnimator.ofFloat(mouse, "translationX", 0);
                    anim.setDuration(duration).start();
                } else {
                    ObjectAnimator anim = ObjectAnimator.ofFloat(mouse, "translationX", UIUtils.getScreenWidth(mActivity) - UIUtils.dp2px(78 + 78, mActivity));
                    anim.setDuration(duration).start();
                }
                if (mouse.getTranslationY() < 0) {
                    ObjectAnimator anim = ObjectAnimator.ofFloat(mouse, "translationY", 0);
                    anim.setDuration(duration).start();
                } else if (mouse.getTranslationY() > UIUtils.getScreenHeight(mActivity) - UIUtils.dp2px(78 + 78, mActivity)) {
                    ObjectAnimator anim = ObjectAnimator.ofFloat(mouse, "translationY", UIUtils.getScreenHeight(mActivity) - UIUtils.dp2px(78 + 78, mActivity));
                    anim.setDuration(duration).start();
                }
            }
        });

        // Start position for the big mouse; the same formula as onConfigurationChanged and the
        // keyboard-hidden case.
        mouse.setTranslationX(UIUtils.getScreenWidth(mActivity) / 2 - UIUtils.dp2px(78, mActivity));
        mouse.setTranslationY(UIUtils.getScreenHeight(mActivity) / 2 - UIUtils.dp2px(78, mActivity));
    }

    /**
     * Both pop-bar buttons go to the shared listener. onPrepareView then removes the keyboard
     * button in observe mode, where key input is not offered.
     */
    private void initMenuPop(){
        View mpv;
        mpv = this.mMenuPopBar.findViewById(R.id.remote_desktop_toolbar_header);
        mpv.setOnClickListener(mEventListener);

        mpv = this.mMenuPopBar.findViewById(R.id.remote_desktop_toolbar_keyboard);
        mpv.setOnClickListener(mEventListener);

        onPrepareView(rootView);
    }

    /**
     * Exit, screen switch, voice and gesture items are always wired. The operation popup is wired
     * only when controlling, and the orientation lock only when observing.
     */
    private void initMenuTool(){
        View mtv;
        mtv = this.mMenuToolBar.findViewById(R.id.desktop_menu_exit_viewgroup);
        mtv.setOnClickListener(mEventListener);

        mtv = this.mMenuToolBar.findViewById(R.id.desktop_menu_switchscreen_viewgroup);
        mtv.setOnClickListener(mEventListener);

        if(mMode == MODE_CONTROL){
            mtv = this.mMenuToolBar.findViewById(R.id.desktop_menu_more_viewgroup);
            mtv.setOnClickListener(mEventListener);
        }
        if(mMode == MODE_OBSERVE){
            mtv = this.mMenuToolBar.findViewById(R.id.rl_destop_option_screen_viewgroup);
            mtv.setOnClickListener(mEventListener);
            mTv_desktop_menu_lockscreen = (TextView) mMenuToolBar.findViewById(R.id.tv_desktop_menu_lockscreen);
        }

        // The voice label must be found before onPrepareMenuTool, which writes its initial text.
        mTv_desktop_menu_voice = (TextView) mMenuToolBar.findViewById(R.id.tv_desktop_menu_voice);
        mtv = (RelativeLayout) this.mMenuToolBar.findViewById(R.id.desktop_menu_voice_viewgroup);
        mtv.setOnClickListener(mEventListener);

        mtv = (RelativeLayout) this.mMenuToolBar.findViewById(R.id.desktop_menu_gesture_viewgroup);
        mtv.setOnClickListener(mEventListener);

        onPrepareMenuTool(mMenuToolBar);
    }

    /**
     * The voice item is hidden for every platform, before the null check. The operation popup is
     * also hidden for MAC and LINUX. A null platform leaves everything else shown.
     */
    private void hideOperationFromPlatform(RongRemoteControlCommon.Platform platform){
        hideMenuTool(mMenuToolBar, FUNCTION_OPEN_SOUND);
        if(platform == null) return;
        if(platform.equals(RongRemoteControlCommon.Platform.MAC)
                || platform.equals(RongRemoteControlCommon.Platform.LINUX)){
            hideMenuTool(mMenuToolBar, FUNCTION_MORE_OPERATION);
        }
    }
    /**
     * A null session or null platform counts as not shielded, so every operation stays available.
     */
    private boolean isShieldingOperation(){
        return remoteControlSession!=null &&
                remoteControlSession.getPlatform()!=null &&
                !remoteControlSession.getPlatform().equals(RongRemoteControlCommon.Platform.WINDOWS);
    }
    /**
     * Called with the activity's root view. Only observe mode changes anything, by removing the
     * keyboard button.
     */
    protected void onPrepareView(View rootView) {
        if(mMode == MODE_OBSERVE){
            rootView.findViewById(R.id.remote_desktop_toolbar_keyboard).setVisibility(View.GONE);
        }
    }

    private void hideMenuPop(View rootView, int function){
        switch (function) {
            case FUNCTION_MORE_CONTROL:
                hideSubView(rootView, R.id.remote_desktop_toolbar_header);
                break;
            case FUNCTION_KEYBOARD:
                hideSubView(rootView, R.id.remote_desktop_toolbar_keyboard);
                break;
        }

    }
    /**
     * The checkbox is the voice state switchVoice reads; it starts checked with the matching
     * label. The sound plugin is connected here, once. The screen switch item appears only with
     * more than one remote screen, and in observe mode the user switcher appears only with more
     * than one user.
     */
    private void onPrepareMenuTool(View rootView) {
        mCb_desktop_menu_voice_checkbox = (CheckBox) rootView.findViewById(R.id.desktop_menu_voice_checkbox);
        mCb_desktop_menu_voice_checkbox.setEnabled(true);
        mCb_desktop_menu_voice_checkbox.setChecked(true);
        ConnectSoundPlugin();
        mTv_desktop_menu_voice.setText("关闭声音");
        View switchScreenView = rootView.findViewById(R.id.desktop_menu_switchscreen_viewgroup);
        int count = mDesktopJni.GetScreenCount();
        switchScreenView.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
        if (mMode == MODE_OBSERVE) {
            View v = rootView.findViewById(R.id.desktop_option_switchuser);
            v.setVisibility(mDesktopJni.EnumUsers().length > 1 ? View.VISIBLE : View.GONE);
            // Reuses the same conversation popup as the operation menu, pre-selecting whichever
            // user id it had checked last.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mConversationPopup == null){
                        mConversationPopup = new ConversationPopup(mActivity);
                        mConversationPopup.setOnSubViewClickListener(mEventListener);
                    }
                    UserItem[] users = mDesktopJni.EnumUsers();
                    int userid = mConversationPopup.getCurCheckedUserId();
                    mConversationPopup.setData(userid, users);
                    mConversationPopup.show(mDesktopView);
                }
            });
        }
    }

    /**
     * Maps function ids to toolbar views; the listed ids are the only ones handled, and a missing
     * view is skipped by hideSubView.
     */
    private void hideMenuTool(View rootView, int function) {
        switch(function) {
            case FUNCTION_EXIT_CONTROL:
                hideSubView(rootView, R.id.desktop_menu_exit_viewgroup);
                break;
            case FUNCTION_OPEN_SOUND:
                hideSubView(rootView, R.id.desktop_menu_voice_viewgroup);
                break;
            case FUNCTION_SWITCH_SCREEN:
                hideSubView(rootView, R.id.desktop_menu_switchscreen_viewgroup);
                break;
            case FUNCTION_MORE_OPERATION:
                hideSubView(rootView, R.id.desktop_menu_more_viewgroup);
                break;
            case FUNCTION_WATCH_CONVERSATION:
                hideSubView(rootView, R.id.desktop_option_switchuser);
                break;
            case FUNCTION_WATCH_LOCK_SCREEN:
                hideSubView(rootView, R.id.rl_destop_option_screen_viewgroup);
                break;
        }
    }

    @Override
    public void onStatusChanged(int status,int error) {
        LogUtil.v(TAG, "onStatusChanged");
    }
    @Override
    public void onNewFrame(int qulity) {
        mDesktopView.requestLayout();
        setupTime();
    }

    @Override
    public void OnScreenResolutionListReceived() {
    }
    @Override
    public void onEnumScreen(int size) {
    }

    /**
     * Screens cycle with wrap-around. With three screens, index 2 goes to 0 and index 0 goes to 1;
     * with one screen the index stays 0.
     */
    private void switchScreen(){
        int current = mDesktopJni.getScreenIndex();
        if(current == mDesktopJni.GetScreenCount() - 1){
            current = 0;
        }else{
            current = current + 1;
        }
        mDesktopJni.SwitchScreen(current);
        Toast.makeText(mActivity, "屏幕切换", Toast.LENGTH_SHORT).show();
    }

    /**
     * The checkbox, not the plugin, holds the state. When no sound plugin exists the capture calls
     * do nothing, but the label, toast and checkbox still toggle.
     */
    public void switchVoice() {
        if (mCb_desktop_menu_voice_checkbox.isChecked()) {
            SoundStopCapture();
            Toast.makeText(mActivity, "声音关闭", Toast.LENGTH_SHORT).show();
            mTv_desktop_menu_voice.setText("声音开启");
            mCb_desktop_menu_voice_checkbox.setChecked(false);
        } else {
            SoundStartCapture();
            Toast.makeText(mActivity, "声音开启", Toast.LENGTH_SHORT).show();
            mTv_desktop_menu_voice.setText("声音关闭");
            mCb_desktop_menu_voice_checkbox.setChecked(true);
        }
    }

    @Override
    public void onKickUser(int session_id) {
        LogUtil.v(TAG, "onKickUser");
    }


    /**
     * SHOW_FORCED opens the keyboard even though the desktop view is not a text field.
     */
    public void showSoftInput(View view) {
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        }
    }

    /**
     * The keyboard is closed by the desktop view's window token, so it works whichever view holds
     * focus.
     */
    public void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mDesktopView.getWindowToken(), 0);
        }
    }

    /**
     * Packing up runs clearKeyboardCtrlDown first, while the strip still exists, so toggles
     * reporting down are clicked off. Then every keyboard surface is hidden and the compact pop
     * bar is restored.
     */
    private void handleKeyboardCtrl(View v) {
        final int id = v.getId();
        if (R.id.btn_id_pack_up == id) {
            clearKeyboardCtrlDown();

            mKeyboardCtrlView.hide();
            hideSoftInput();
            hideKeyboardCtrlView();
            hideKeyboardBaseView();
            hideKeyboardFunView();
            mMenuToolBar.setVisibility(View.GONE);
            mMenuPopBar.setVisibility(View.VISIBLE);
        } else if (R.id.btn_id_more_one == id) {
            switchKeyboardFunBaseSoft(false);
        } else {
            // Any other strip button names a key through the static mKey table. Its pressed state
            // decides between key-down and key-up, so toggles such as Ctrl stay held on the remote
            // side until clicked again.
            switchKeyboardFunBaseSoft(true);
            String key = KeyboardCtrlView.mKey.get(v.getId());
            if(v.isPressed()){
                mDesktopJni.SendKeyDown(key, 0);
            }else{
                mDesktopJni.SendKeyUp(key, 0);
            }
        }
    }

    private void handleKeyboardBase(View v) {
        // A base-panel key is a full tap (down, then up). Held modifiers are released right after,
        // so a combination such as Ctrl plus a letter fires once; the panels are then rearranged
        // to match the toggles.
        final String key = KeyboardBaseView.mKey.get(v.getId());
        this.mDesktopJni.SendKeyDown(key,0);
        this.mDesktopJni.SendKeyUp(key,0);

        clearKeyboardCtrlDown();

        switchKeyboardFunBaseSoft(true);
    }

    private boolean handleKeyboardFunKey(View v, MotionEvent event){
        // The key stays down remotely while the finger is down. UP, CANCEL and OUTSIDE all release
        // it, so an interrupted touch does not leave it held. false is returned in every case.
        final int action = event.getAction();
        final String key = KeyboardFunView.mKey.get(v.getId());
        if (MotionEvent.ACTION_DOWN == action) {
            this.mDesktopJni.SendKeyDown(key,0);
        } else if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_CANCEL == action || MotionEvent.ACTION_OUTSIDE == action) {
            this.mDesktopJni.SendKeyUp(key,0);
        }
        return false;
    }

    private void showKeyboardCtrlView() {
        // A ViewStub can be inflated only once and is replaced in the hierarchy after that, so the
        // panel object is created on the first call and reused.
        if(mKeyboardCtrlView==null) {
            View view = ((ViewStub) (rootView.findViewById(R.id.desktop_keyboard_ctrl_viewstub))).inflate();
            mKeyboardCtrlView = new KeyboardCtrlView(view);
            mKeyboardCtrlView.setOnSubViewClickListener(mEventListener);
        }
        mKeyboardCtrlView.show();

        // Reserves dp2px(50) on the desktop view for the strip; hideKeyboardCtrlView resets it to
        // 0.
        mDesktopView.setUpkeyboardHight(UIUtils.dp2px(50, mActivity));
    }

    private void showKeyboardFunView() {
        if(mKeyboardFunView==null) {
            View view = ((ViewStub) (rootView.findViewById(R.id.desktop_keyboard_fun_viewstub))).inflate();
            mKeyboardFunView = new KeyboardFunView(view);
            mKeyboardFunView.setOnSubViewTouchListener(mEventListener);
        }
        mKeyboardFunView.show();
        // The function and base panels share one height setting, dp2px(140), since only one of
        // them shows at a time.
        mDesktopView.setkeyboardViewHight(UIUtils.dp2px(140, mActivity));
    }

    private void showKeyboardBaseView() {
        if(mKeyboardBaseView==null) {
            View view = ((ViewStub) (rootView.findViewById(R.id.desktop_keyboard_base_viewstub))).inflate();
            mKeyboardBaseView = new KeyboardBaseView(view);
            mKeyboardBaseView.setOnSubViewClickListener(mEventListener);
        }
        mKeyboardBaseView.show();
        mDesktopView.setkeyboardViewHight(UIUtils.dp2px(140,mActivity));
    }

    private void hideKeyboardCtrlView(){
        // Each hide skips a panel that was never inflated. It re-adjusts the desktop view and
        // clears the height that the matching show reserved.
        if(mKeyboardCtrlView!=null) {
            mKeyboardCtrlView.hide();
            mDesktopView.adjustView();
            mDesktopView.setUpkeyboardHight(0);
        }
    }

    private void hideKeyboardFunView() {
        if (mKeyboardFunView != null) {
            mKeyboardFunView.hide();
            mDesktopView.adjustView();
            mDesktopView.setkeyboardViewHight(0);
        }
    }

    private void hideKeyboardBaseView() {
        if (mKeyboardBaseView != null) {
            mKeyboardBaseView.hide();
            mDesktopView.adjustView();
            mDesktopView.setkeyboardViewHight(0);
        }
    }

    private void switchKeyboardFunBaseSoft(boolean bsoft) {
        // Neither toggle down shows the soft keyboard. Only isFunDown shows the base panel, and
        // only isMoreDown shows the function panel. With both down, bsoft picks the base panel
        // (true) or the function panel (false); for example, clicking more with both down gives
        // the function panel.
        boolean bfun = mKeyboardCtrlView.isFunDown();
        boolean bmore = mKeyboardCtrlView.isMoreDown();
        if (!bfun && !bmore) {
            showSoftInput(this.mDesktopView);
            hideKeyboardBaseView();
            hideKeyboardFunView();
        } else if ((bfun && bmore && bsoft) || (bfun && !bmore)) {
            hideSoftInput();
            showKeyboardBaseView();
            hideKeyboardFunView();
        } else if ((bfun && bmore && !bsoft) || (bmore && !bfun)) {
            hideSoftInput();
            hideKeyboardBaseView();
            showKeyboardFunView();
        }
    }

    private void prepareOption(View rootView) {
        // Run each time the operation popup is about to show, so item visibility and the lock
        // label match the current users, orientation and mode.
        final boolean bcontrol = isControl();

        if(mDesktopJni.EnumUsers().length>1){
            showSubView(rootView, R.id.change_remote_conversation);
        }else{
            hideSubView(rootView, R.id.change_remote_conversation);
        }

        int orientation = mActivity.getRequestedOrientation();
        // Pinned orientations offer the text that turns rotation back on, and USER offers the text
        // that turns it off; the click handler uses the same test.
        String lock = ((ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == orientation) || (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE == orientation)) ? "开启屏幕旋转" : "关闭屏幕旋转";
        ((TextView)rootView.findViewById(R.id.remote_option_lockscreen_textview)).setText(lock);

        // Control-only items are shown here and never hidden by this method; their default
        // visibility comes from the popup layout.
        if (bcontrol) {
            showSubView(rootView, R.id.show_remote_desktop);
            showSubView(rootView, R.id.remote_desktop_showdesk_line);
            showSubView(rootView, R.id.restart_remote_host);
            showSubView(rootView, R.id.close_remote_host);
            showSubView(rootView, R.id.remote_desktop_shutdown_line);
        }
    }

    /**
     * Maps function ids to operation popup items, in the same way hideMenuTool does for the
     * toolbar.
     */
    private void hideOperationFunction(View rootView,int function){
        switch (function){
            case FUNCTION_LOCK_SCREEN:
                hideSubView(rootView,R.id.remote_option_lockscreen);
                break;
            case FUNCTION_CONVERSATION:
                hideSubView(rootView,R.id.change_remote_conversation);
                break;
            case FUNCTION_CLOSE_MOUSE:
                hideSubView(rootView,R.id.remote_option_close_mouse);
                break;
            case FUNCTION_SHOW_DESKTOP:
                hideSubView(rootView,R.id.show_remote_desktop);
                break;
            case FUNCTION_LOCK_DESKTOP:
                hideSubView(rootView,R.id.lock_remote_desktop);
                break;
            case FUNCTION_RESTART:
                hideSubView(rootView,R.id.restart_remote_host);
                break;
            case FUNCTION_CLOSE_REMOTE_DESKTOP:
                hideSubView(rootView,R.id.close_remote_host);
                break;
            case FUNCTION_GUIDE:
                hideSubView(rootView,R.id.operation_gesture_guide);
                break;
        }
    }


    /**
     * Both helpers do nothing when the id is not found under rootView, so layouts that lack an
     * item can share callers.
     */
    public static void showSubView(View rootView, int id) {
        View view = rootView.findViewById(id);
        if(view!=null)
            view.setVisibility(View.VISIBLE);
    }
    public static void hideSubView(View rootView, int id) {
        View view = rootView.findViewById(id);
        if(view!=null)
            view.setVisibility(View.GONE);
    }

    /**
     * Every branch, including cancel and unknown ids, falls through to dismissing the operation
     * popup at the end.
     */
    private void handleOption(View v) {
        final int id = v.getId();
        if (id == R.id.remote_option_close_mouse) {
            Drawable drawable;
            TextView textView = (TextView) v.findViewById(R.id.remote_option_close_mouse_textview);
            // The label and icon switch to offer the opposite action. Hiding the mouse only hides
            // the view; no mouse messages are sent.
            if (this.mouse.isShown()) {
                this.mouse.setVisibility(View.INVISIBLE);
                textView.setText("开启虚拟鼠标");
                drawable = this.mActivity.getResources().getDrawable(R.drawable.desktop_option_screen_openmouse);
            } else {
                this.mouse.setVisibility(View.VISIBLE);
                textView.setText("关闭虚拟鼠标");
                drawable = this.mActivity.getResources().getDrawable(R.drawable.desktop_option_screen_closemouse);
            }
            // setCompoundDrawables draws with the drawable's existing bounds, so bounds are set to
            // its minimum size first.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            textView.setCompoundDrawables(drawable, null, null, null);
        } else if (id == R.id.change_remote_conversation) {
            if (mConversationPopup == null){
                mConversationPopup = new ConversationPopup(mActivity);
                mConversationPopup.setOnSubViewClickListener(mEventListener);
            }
            UserItem[] users = mDesktopJni.EnumUsers();
            int userid = mConversationPopup.getCurCheckedUserId();
            mConversationPopup.setData(userid,users);
            mConversationPopup.show(mDesktopView);
        } else if (id == R.id.remote_option_lockscreen) {
            // Same lock test as the toolbar toggle, but the result is shown as the item's icon
            // instead of a background and label.
            Drawable drawable = null;
            int orientation = this.mActivity.getRequestedOrientation();
            boolean bLocked = (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == orientation) || (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE == orientation);
            if (bLocked) {
                this.mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                Toast.makeText(this.mActivity, "屏幕锁定已解除", Toast.LENGTH_SHORT).show();
                drawable = this.mActivity.getResources().getDrawable(R.drawable.desktop_option_screen_lock_nomal_img_small);
            } else {
                drawable = mActivity.getResources().getDrawable(R.drawable.desktop_option_screen_unlock_img_small);
                if (android.content.res.Configuration.ORIENTATION_LANDSCAPE == mActivity.getResources().getConfiguration().orientation) {
                    this.mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    this.mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                Toast.makeText(this.mActivity, "屏幕已锁定", Toast.LENGTH_SHORT).show();
            }
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            ((TextView)v.findViewById(R.id.remote_option_lockscreen_textview)).setCompoundDrawables(drawable, null, null, null);
        } else if (id == R.id.show_remote_desktop) {
            // Remote commands are fire-and-forget: a toast confirms that the command was sent, not
            // that the host acted on it.
            mDesktopJni.SendHotKeyMessage("D","LWIN");
        } else if (id == R.id.lock_remote_desktop) {
            mDesktopJni.SendWinL();
        } else if (id == R.id.restart_remote_host) {
            mDesktopJni.RestartRemote();
            Toast.makeText(this, "重启指令已发送", Toast.LENGTH_SHORT).show();
        } else if (id == R.id.close_remote_host) {
            mDesktopJni.ShutdownRemote();
            Toast.makeText(this, "关机指令已发送", Toast.LENGTH_SHORT).show();
        } else if(id == R.id.operation_gesture_guide){
            if (mMotionPopup == null) {
                mMotionPopup = new MotionPopup(mActivity);
                mMotionPopup.setOnSubViewClickListener(mEventListener);
            }
            mMotionPopup.show(mDesktopView);
        } else if(id == R.id.btn_cancel) {
            ;
        }
        mOpPopup.dismiss();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Checked on every focus gain. The flag is stored right after showing, so the guide
        // appears once per control id across runs.
        if(hasFocus){
            hasShowGestureGuide = SPUtils.getBoolean(HAS_SHOW_GESTURE_GUIDE + remoteControlSession.getControlId(), false, this);
            if (!hasShowGestureGuide) {
                if (mMotionPopup == null) {
                    mMotionPopup = new MotionPopup(mActivity);
                    mMotionPopup.setOnSubViewClickListener(mEventListener);
                }
                mMotionPopup.show(mDesktopView);
                SPUtils.putBoolean(HAS_SHOW_GESTURE_GUIDE + remoteControlSession.getControlId(), true, this);
            }
        }
    }

    private void showMouseMenuPopupWindow() {
        // A new popup is built on each open and replaces mPopupWindow. The focusable flag in the
        // constructor makes it take input while open, and all items share one MouseMenuClickEvent.
        View popview = View.inflate(mActivity, R.layout.mouse_menu, null);

        mPopupWindow = new PopupWindow(popview, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            // Closing the menu hides the navigation bar again and brings back the mouse hidden by
            // OnBottomClick.
            @Override
            public void onDismiss() {
                hideNavigationBar();
                if(!mouse.isShown()){
                    mouse.setVisibility(View.VISIBLE);
                }
            }
        });
        View.OnClickListener clickEvent = new MouseMenuClickEvent();

        View v = popview.findViewById(R.id.ll_mouse_menu_copy);
        v.setOnClickListener(clickEvent);
        v = popview.findViewById(R.id.ll_mouse_menu_paste);
        v.setOnClickListener(clickEvent);
        v = popview.findViewById(R.id.ll_mouse_menu_delete);
        v.setOnClickListener(clickEvent);
        v = popview.findViewById(R.id.ll_mouse_menu_cut);
        v.setOnClickListener(clickEvent);
        v = popview.findViewById(R.id.ll_mouse_menu_check_all);
        v.setOnClickListener(clickEvent);
        v = popview.findViewById(R.id.ll_mouse_menu_revoke);
        v.setOnClickListener(clickEvent);
        v = popview.findViewById(R.id.ll_mouse_menu_return_desktop);
        v.setOnClickListener(clickEvent);
        v = popview.findViewById(R.id.ll_mouse_menu_switch_window);
        v.setOnClickListener(clickEvent);
        v = popview.findViewById(R.id.ll_mouse_menu_close_window);
        v.setOnClickListener(clickEvent);
        v = popview.findViewById(R.id.ll_mouse_menu_start_menu);
        v.setOnClickListener(clickEvent);
        v = popview.findViewById(R.id.ll_mouse_menu_run);
        v.setOnClickListener(clickEvent);
        v = popview.findViewById(R.id.ll_mouse_menu_lock_system);
        v.setOnClickListener(clickEvent);
        v = popview.findViewById(R.id.ll_mouse_menu_explorer);
        v.setOnClickListener(clickEvent);
        v = popview.findViewById(R.id.ll_mouse_menu_task_manager);
        v.setOnClickListener(clickEvent);
        v = popview.findViewById(R.id.ll_mouse_menu_ctrl_alt_del);
        v.setOnClickListener(clickEvent);
        v = popview.findViewById(R.id.ll_mouse_menu_save);
        v.setOnClickListener(clickEvent);
        v = popview.findViewById(R.id.ll_mouse_menu_screenshots);
        v.setOnClickListener(clickEvent);
        v = popview.findViewById(R.id.ll_mouse_menu_search);
        v.setOnClickListener(clickEvent);

        // 设置弹出窗体可点击
        mPopupWindow.setTouchable(true);

        // Returning false leaves every touch to the popup's normal handling.
        mPopupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        // A background drawable is set together with the touch settings before showing, centred
        // over the desktop view.
        mPopupWindow.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.transparent));
        mPopupWindow.showAtLocation(mDesktopView, Gravity.CENTER, 0, 0);
    }

    /**
     * Only the hide-navigation flag is set, which replaces the full immersive set. The global
     * layout listener reapplies all flags on the next layout pass.
     */
    private void hideNavigationBar() {

        if (isNavigationBarShow()) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    private boolean isNavigationBarShow() {
        // On API 17 and up, the usable height is compared with the real display height; a gap
        // means a bar takes space. For example, a real height of 1920 and a usable height of 1794
        // count as shown. Only y is compared. Older devices with neither a permanent menu key nor
        // a back key are assumed to have a soft bar.
        boolean isShow = false;
        if (Build.VERSION.SDK_INT >= 17) {
            Display display = getWindowManager().getDefaultDisplay();
            Point point = new Point();
            Point realPoint = new Point();
            display.getSize(point);
            display.getRealSize(realPoint);
            if (realPoint.y != point.y) {
                isShow = true;
            }
        } else {
            boolean menu = ViewConfiguration.get(this).hasPermanentMenuKey();
            boolean back = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            if (!menu && !back) {
                isShow = true;
            }
        }
        return isShow;
    }
    private void handleMotion(View v){
        // Only the close button reacts; other items in the gesture popup do nothing here.
        if(v.getId() == R.id.btnClose) {
            this.mMotionPopup.dismiss();
        }
    }
    private void handleConversation(View v) {
        // The popup is dismissed first, and then only OK switches the remote session to the user
        // id checked in the popup.
        mConversationPopup.dismiss();
        final int id = v.getId();
        if (id == R.id.btn_ok) {
            final int which = mConversationPopup.getCurCheckedUserId();
            mDesktopJni.SwitchUser("", which);
        } else if (id == R.id.btnClose) {
        }
    }

    @Override
    public int onSwitchScreenEvent(int screenIndex) {
        return 0;
    }

    @Override
    public int onDisplayChanged(final int width, final int height, int depth){
        Log.i(TAG, "<<<<< onDisplayChanged displaySize Width:" + width + "height:" + height);
        if(width > 0 && height > 0 && depth > 0){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDesktopView.updateDesktopRect(width,height);
                    mDesktopView.requestLayout();
                }
            });
        }
        return 0;
    }

    /**
     * Only the mode field changes; toolbars and menus bound in initView are not rebuilt.
     */
    private void enableControl(boolean bControl){
        if(bControl){
            mMode = MODE_CONTROL;
        }else{
            mMode = MODE_OBSERVE;
        }
    }
    public boolean isControl(){
        return mMode == MODE_CONTROL;
    }

    /**
     * The client is asked to hang up by target id; this method neither finishes the activity nor
     * releases its plugins.
     */
    private void disconnected(){
        RongRemoteControlClient.getInstance().hangupRemoteControl(remoteControlSession.getTargetId());
    }

    @Override
    public void onBackPressed() {
        if(mMotionPopup != null && mMotionPopup.isShowing()){
            mMotionPopup.dismiss();
        } else if(mOpPopup != null && mOpPopup.isShowing()) {
            mOpPopup.dismiss();
            mMenuToolBar.setVisibility(View.INVISIBLE);
            mMenuPopBar.setVisibility(View.VISIBLE);
        } else if (mKeyboardCtrlView != null && mKeyboardCtrlView.isShow()){
            clearKeyboardCtrlDown();
            mKeyboardCtrlView.performSubViewClick(R.id.btn_id_pack_up);
        } else {
        }
    }
    /**
     * Needs mKeyboardCtrlView to exist; every caller runs after the strip has been inflated. Each
     * toggle reporting down is clicked off through performSubViewClick.
     */
    private void clearKeyboardCtrlDown(){
        if (mKeyboardCtrlView.isCtrlDown()) {
            mKeyboardCtrlView.performSubViewClick(R.id.btn_id_ctrl);
        }
        if (mKeyboardCtrlView.isShiftDown()) {
            mKeyboardCtrlView.performSubViewClick(R.id.btn_id_shift);
        }
        if (mKeyboardCtrlView.isAltDown()) {
            mKeyboardCtrlView.performSubViewClick(R.id.btn_id_alt);
        }
        if (mKeyboardCtrlView.isWinDown()) {
            mKeyboardCtrlView.performSubViewClick(R.id.btn_id_win);
        }
        if (mKeyboardCtrlView.isMoreDown()) {
            mKeyboardCtrlView.performSubViewClick(R.id.btn_id_more_one);
        }
    }
    @Override
    public void onResume() {
        super.onResume();

        // The requested orientation is saved before switching to USER and restored in onPause. A
        // lock set from the menu is therefore released on each resume.
        mScreenOrientation = mActivity.getRequestedOrientation();
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Drawing runs only between resume and pause, and the desktop view takes focus so key
        // input and the soft keyboard attach to it.
        this.mDesktopView.startDraw();

        mDesktopView.requestFocus();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Undoes onResume in mirror order: flags cleared, saved orientation restored, drawing
        // stopped.
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mActivity.setRequestedOrientation(mScreenOrientation);
        this.mDesktopView.stopDraw();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Positions are recomputed from the new screen size. The small mouse goes to the right
        // side at dp2px(50) from the top, and the big mouse is centred.
        if(mouse.isSmall()){
            mouse.setTranslationX(UIUtils.getScreenWidth(mActivity) - UIUtils.dp2px(78 + 17, mActivity));
            mouse.setTranslationY(UIUtils.dp2px(50, mActivity));
        }else{
            mouse.setTranslationX(UIUtils.getScreenWidth(mActivity) / 2 - UIUtils.dp2px(78, mActivity));
            mouse.setTranslationY(UIUtils.getScreenHeight(mActivity) / 2 - UIUtils.dp2px(78, mActivity));
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is checked, when either the keyboard strip exists but is hidden or the
        // toolbar is showing. A touch outside the toolbar's hit rect collapses it to the pop bar.
        // The event always goes on to super, so the touch still reaches the view under it.
        final int act = ev.getAction() & MotionEvent.ACTION_MASK;
        if (((mKeyboardCtrlView!=null && !mKeyboardCtrlView.isShow()) && MotionEvent.ACTION_DOWN==act)
            || (mMenuToolBar.isShown() && MotionEvent.ACTION_DOWN == act)) {
            mMenuToolBar.getHitRect(temp);
            if (!temp.contains((int) ev.getX(), (int) ev.getY())) {
                mMenuToolBar.setVisibility(View.INVISIBLE);
                mMenuPopBar.setVisibility(View.VISIBLE);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onSingleTap(MotionEvent e) {
        // A tap on the desktop collapses the toolbar unless the keyboard strip is showing.
        if (mKeyboardCtrlView==null || !mKeyboardCtrlView.isShow()){
            mMenuToolBar.setVisibility(View.GONE);
            mMenuPopBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps the last status reported by the sound plugin; the starting value is 4 until the first
     * callback.
     */
    class SoundListener implements IRemoteSoundChatListener {
        private int m_cnts = 4;
        @Override
        public void onStatusChanged(int status, int error) {
            m_cnts = status;
        }
    }
    private void ConnectSoundPlugin() {
        // Connects once: an existing plugin object returns early. Without a non-empty address and
        // session id no plugin is created, and the capture methods then do nothing. The object is
        // kept even when ConnectPlugin returns false.
        if (mSndJni != null)
            return;
        if (address!=null && session!=null && !"".equals(address) && !"".equals(session)) {
            mSndJni = new RemoteSoundChatJni();
            mSndListener = new SoundListener();
            mSndJni.addRemoteSoundChatListener(mSndListener);
            PluginParam param = new PluginParam();
            param.setAddress(address);
            param.setSession(session);
            bConnect = mSndJni.ConnectPlugin(param);
            Log.i(TAG, "bConnect: " +bConnect + "address : " + address + "session : " + session);
        }
    }
    public void SoundStartCapture(){
        if (mSndJni != null)
            mSndJni.startCapture();
    }
    public void SoundStopCapture(){
        if (mSndJni != null)
            mSndJni.stopCapture();
    }

    public void CancelSndJni(){
        // Teardown runs only after a successful connect. The listener is removed, capture is
        // stopped, the plugin is cancelled, and clearing mSndJni lets ConnectSoundPlugin create a
        // new one later.
        if (mSndJni != null && bConnect){
            Log.i(TAG, "CancelSndJni");
            mSndJni.removeRemoteSoundChatListener(mSndListener);
            mSndJni.stopCapture();
            mSndJni.CancelPlugin();
            mSndJni = null;
        }
    }

    @Override
    public void onDestroy() {
        // The activity's listeners are removed from the JNI object before its plugin is cancelled.
        // Popups are dismissed so none stay attached to the closing window.
        if(mDesktopJni!=null){
            this.mDesktopJni.removeRemoteDesktopListener(this);
            this.mDesktopJni.removeConnectorListener(this);
            this.mDesktopJni.CancelPlugin();
        }
        if(mOpPopup!=null)
            mOpPopup.dismiss();
        if(mMotionPopup!=null)
            mMotionPopup.dismiss();
        if(mConversationPopup!=null)
            mConversationPopup.dismiss();
        if(mPopupWindow!=null)
            mPopupWindow.dismiss();
        CancelSndJni();
        // The ringing screen leaves communication mode on for the voice chat; it ends here.
        AudioManager am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            am.setMode(AudioManager.MODE_NORMAL);
        }
        // Set before super.onDestroy, so any later layout pass restores the system bars.
        exitRemote = true;
        super.onDestroy();
    }

    /**
     * Each item becomes a key message: SendHotKeyMessage takes the key and a modifier, and other
     * items send explicit down and up calls. Any click closes the menu.
     */
    class MouseMenuClickEvent implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            final int id = v.getId();
            if (id == R.id.ll_mouse_menu_copy) {
                mDesktopJni.SendHotKeyMessage("c", "LCONTROL");
            } else if (id == R.id.ll_mouse_menu_paste) {
                mDesktopJni.SendHotKeyMessage("v", "LCONTROL");
            } else if (id == R.id.ll_mouse_menu_delete) {
                mDesktopJni.SendKeyDown("delete", 0);
                mDesktopJni.SendKeyUp("delete", 0);
            } else if (id == R.id.ll_mouse_menu_cut) {
                mDesktopJni.SendHotKeyMessage("x", "LCONTROL");
            } else if (id == R.id.ll_mouse_menu_check_all) {
                mDesktopJni.SendHotKeyMessage("a", "LCONTROL");
            } else if (id == R.id.ll_mouse_menu_revoke) {
                mDesktopJni.SendHotKeyMessage("z", "LCONTROL");
            } else if (id == R.id.ll_mouse_menu_return_desktop) {
                mDesktopJni.SendHotKeyMessage("d", "LWIN");
            } else if (id == R.id.ll_mouse_menu_switch_window) {
                mDesktopJni.SendHotKeyMessage("tab", "LWIN");
            } else if (id == R.id.ll_mouse_menu_close_window) {
                mDesktopJni.SendHotKeyMessage("F4", "LALT");
            } else if (id == R.id.ll_mouse_menu_start_menu) {
                // A lone tap of the Windows key, down then up, with no other key.
                mDesktopJni.SendKeyDown("LWIN", 0);
                mDesktopJni.SendKeyUp("LWIN", 0);
            } else if (id == R.id.ll_mouse_menu_run) {
                mDesktopJni.SendHotKeyMessage("r", "LWIN");
            } else if (id == R.id.ll_mouse_menu_lock_system) {
                mDesktopJni.SendHotKeyMessage("l", "LWIN");
            } else if (id == R.id.ll_mouse_menu_explorer) {
                mDesktopJni.SendHotKeyMessage("e", "LWIN");
            } else if (id == R.id.ll_mouse_menu_task_manager) {
                // Three-key combinations press in order and release in reverse, so every modifier
                // is still held when the last key goes down and up.
                mDesktopJni.SendKeyDown("LCONTROL", 0);
                mDesktopJni.SendKeyDown("LSHIFT", 0);
                mDesktopJni.SendKeyDown("ESCAPE", 0);
                mDesktopJni.SendKeyUp("ESCAPE", 0);
                mDesktopJni.SendKeyUp("LSHIFT", 0);
                mDesktopJni.SendKeyUp("LCONTROL", 0);
            } else if (id == R.id.ll_mouse_menu_ctrl_alt_del) {
                mDesktopJni.SendKeyDown("LCONTROL", 0);
                mDesktopJni.SendKeyDown("LALT", 0);
                mDesktopJni.SendKeyDown("DELETE", 0);
                mDesktopJni.SendKeyUp("DELETE", 0);
                mDesktopJni.SendKeyUp("LALT", 0);
                mDesktopJni.SendKeyUp("LCONTROL", 0);
            } else if (id == R.id.ll_mouse_menu_save) {
                mDesktopJni.SendHotKeyMessage("s", "LCONTROL");
            } else if (id == R.id.ll_mouse_menu_screenshots) {
                mDesktopJni.SendHotKeyMessage("SNAPSHOT", "LALT");
            } else if (id == R.id.ll_mouse_menu_search) {
                mDesktopJni.SendHotKeyMessage("q", "LWIN");
            }
            mPopupWindow.dismiss();
        }
    }
}
