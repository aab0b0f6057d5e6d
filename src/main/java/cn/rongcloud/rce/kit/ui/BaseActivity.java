/*
 * Base screen that places each subclass layout inside a shared frame made of a custom action bar
 * and a content area. onCreate inflates the frame and finds its views, wires the back and option
 * buttons to overridable handlers, then passes an ActionBar wrapper to onCreateActionBar so
 * subclasses can set titles and icons. setContentView is redirected into the content area, so
 * subclasses must call it after super.onCreate. When the screen opens from a push link, or is
 * restored while not connected, it logs in again from the cache, or opens the splash screen if no
 * user is cached.
 */
package cn.rongcloud.rce.kit.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.lib.AuthTask;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.log.RceLog;

import io.rong.imkit.RongConfigurationManager;
import io.rong.imkit.RongIM;
import io.rong.imkit.utilities.PermissionCheckUtil;
import io.rong.imlib.RongIMClient;

public class BaseActivity extends FragmentActivity {

    /**
     * Inner (non-static) class that works on the enclosing activity's view fields. Its methods are
     * only usable after onCreate has looked those views up.
     */
    public class ActionBar {

        public void setBackDrawable(Drawable d) {
            backImgBtn.setVisibility(View.VISIBLE);
            backImgBtn.setImageDrawable(d);

        }

        public void setOptionDrawable(Drawable d) {
            optionImgBtn.setVisibility(View.VISIBLE);
            optionImgBtn.setImageDrawable(d);
        }

        /**
         * Second option button; its clicks go to onOptionClickNew rather than onOptionClick.
         */
        public void setOptionDrawableNew(Drawable d) {
            optionImgBtnNew.setVisibility(View.VISIBLE);
            optionImgBtnNew.setImageDrawable(d);
        }

        public void setOptionVisibleNew(int visible) {
            optionImgBtnNew.setVisibility(visible);

        }

        public void setOptionVisible(int visible) {
            optionImgBtn.setVisibility(visible);
        }

        public void setTitle(String title) {
            titleTextView.setVisibility(View.VISIBLE);
            titleTextView.setText(title);
        }

        public void setTitle(@StringRes int stringID) {
            setTitle(getString(stringID));
        }

        /**
         * A null or empty subtitle hides the view instead of showing a blank line. The gray text
         * color is applied again on every call.
         */
        public void setSubTitle(String title) {
            if (!TextUtils.isEmpty(title)) {
                subTitleTextView.setVisibility(View.VISIBLE);
                subTitleTextView.setText(title);
                subTitleTextView.setTextColor(getResources().getColor(R.color.color_gray_text));
            } else {
                subTitleTextView.setVisibility(View.GONE);
            }
        }

        public void setActionBarVisibility(int visibility) {
            actionBarContainer.setVisibility(visibility);
        }

        public void setMiddleTitle(String title) {
            if (!TextUtils.isEmpty(title)) {
                tvMidTitle.setVisibility(View.VISIBLE);
                tvMidTitle.setText(title);
            } else {
                tvMidTitle.setVisibility(View.GONE);
            }
        }

        /**
         * Swaps the title block for the text-button row. The finish button closes this activity
         * directly, while the go-back button goes through onBackPressed, so any subclass override
         * of back handling still runs.
         */
        public void visTvButton() {
            ll_tvbutton.setVisibility(View.VISIBLE);
            titleLinearLayout.setVisibility(View.GONE);
            t_finish.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseActivity.this.finish();
                }
            });
            t_goback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        /**
         * Hides the built-in back, option and title views, then inflates the custom layout into
         * the bar container. Because a root is passed, inflate returns the container, not the
         * inflated layout's own root.
         */
        public View setActionBar(int layoutID) {
            backImgBtn.setVisibility(View.GONE);
            optionImgBtn.setVisibility(View.GONE);
            optionImgBtnNew.setVisibility(View.GONE);
            titleLinearLayout.setVisibility(View.GONE);

            return LayoutInflater.from(BaseActivity.this).inflate(layoutID, actionBarContainer);
        }
    }

    private ViewGroup actionBarContainer;
    private ViewGroup titleLinearLayout;
    private ViewGroup contentLinearLayout;
    private ImageButton backImgBtn;
    private ImageButton optionImgBtn;
    private ImageButton optionImgBtnNew;
    private TextView titleTextView;
    private TextView subTitleTextView;
    private LinearLayout ll_tvbutton;
    private TextView t_finish;
    private TextView t_goback;

    private TextView tvMidTitle;

    /**
     * Built from the runtime class, so log lines name the subclass rather than BaseActivity.
     */
    protected final String TAG = getClass().getSimpleName();

    @Override
    protected void attachBaseContext(Context newBase) {
        newBase = RongConfigurationManager.getInstance().getConfigurationContext(newBase);
        super.attachBaseContext(newBase);
    }

    protected ActionBar actionBar;
    /**
     * True only when the link's isFromPush parameter is exactly "true".
     */
    protected boolean isPush;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        RceLog.i(TAG, "onCreate, savedInstanceState = " + savedInstanceState);
        super.onCreate(savedInstanceState);
        // Calls the superclass version because the override below inflates into
        // contentLinearLayout, which does not exist until this frame is inflated.
        super.setContentView(R.layout.rce_activity_base);
        actionBarContainer = (ViewGroup) findViewById(R.id.rl_actionbar);
        backImgBtn = (ImageButton) findViewById(R.id.imgbtn_nav_back);
        optionImgBtn = (ImageButton) findViewById(R.id.imgbtn_nav_option);
        optionImgBtnNew = (ImageButton) findViewById(R.id.imgbtn_nav_option_new1);
        ll_tvbutton = (LinearLayout) findViewById(R.id.ll_nav_tvbutton);
        t_finish = (TextView) findViewById(R.id.tv_nav_finish);
        t_goback = (TextView) findViewById(R.id.tv_nav_goback);
        titleTextView = (TextView) findViewById(R.id.tv_nav_title);
        subTitleTextView = (TextView) findViewById(R.id.tv_nav_sub_title);
        titleLinearLayout = (LinearLayout) findViewById(R.id.ll_nav_title);
        contentLinearLayout = (LinearLayout) findViewById(R.id.ll_content);
        tvMidTitle = (TextView) findViewById(R.id.tv_nav_mid_title);
        backImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackClick();
            }
        });
        optionImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOptionClick();
            }
        });
        optionImgBtnNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOptionClickNew();
            }
        });
        // "isFromPush" query parameter: "true" or "false" both mean the activity was opened from a push
        Uri uri = getIntent() == null ? null : getIntent().getData();
        String fromPush = uri == null ? null : uri.getQueryParameter("isFromPush");
        isPush = fromPush != null && fromPush.equals("true");
        boolean isPushFromLib = fromPush != null && fromPush.equals("false");
        // && binds tighter than ||, so the condition reads as isPush, or (isPushFromLib and
        // disconnected), or (restored and not connected). Example: isFromPush=false while
        // connected, with no saved state, skips the re-login.
        if (isPush || isPushFromLib && IMTask.IMKitApi.getCurrentConnectionStatus().equals(RongIMClient.ConnectionStatusListener.ConnectionStatus.DISCONNECTED) || (savedInstanceState != null && !RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED.equals(RongIM.getInstance().getCurrentConnectionStatus()))) {
            // With no cached user id, the screen opens the splash screen and stops. The return
            // also skips onCreateActionBar, so actionBar stays null.
            if (TextUtils.isEmpty(CacheTask.getInstance().getUserId())) {
                startActivity(new Intent(this, SplashActivity.class));
                finish();
                return;
            }
            AuthTask.getInstance().loginWithCache();
        }
        // Runs last so a subclass override can rely on every view already having been found.
        onCreateActionBar(new ActionBar());
    }

    @Override
    public void setContentView(int layoutResID) {
        LayoutInflater.from(this).inflate(layoutResID, contentLinearLayout);
    }

    @Override
    public void setContentView(View view) {
        contentLinearLayout.addView(view);
    }

    /**
     * Subclasses that override this must call super, or the actionBar field stays null.
     */
    public void onCreateActionBar(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /**
     * Hides the soft keyboard before closing. The focus and token checks keep it from calling into
     * a null view when nothing has focus.
     */
    public void onBackClick() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive() && getCurrentFocus() != null) {
            if (getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 255 always goes straight to super. Any other code shows an alert listing
        // the missing permissions when PermissionCheckUtil reports them not held.
        if (requestCode != 255 && !PermissionCheckUtil.checkPermissions(this, permissions)) {
            PermissionCheckUtil.showRequestPermissionFailedAlter(this, PermissionCheckUtil.getNotGrantedPermissionMsg(this, permissions, grantResults));
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        RceLog.i(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Empty hook for the option button; subclasses override it to react to clicks.
     */
    public void onOptionClick() {

    }

    /**
     * Empty hook for the second option button.
     */
    public void onOptionClickNew() {

    }
}
