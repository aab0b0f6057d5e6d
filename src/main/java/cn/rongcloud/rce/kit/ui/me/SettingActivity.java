/*
 * Hosts the settings screen for the signed-in user. Most rows open other settings activities, and
 * the invitation switch saves its state to the server. For staff who belong to more than one
 * company, a main-company row is shown. It opens MainCompanyActivity for a result, and
 * onActivityResult redraws the row from the cached StaffInfo. The clear-cache and logout actions
 * each ask for confirmation in a PromptDialog. Both delete the app_webview and cache folders under
 * the app data directory, and logout also clears cookies and restarts at LoginActivity in a fresh
 * task.
 */
package cn.rongcloud.rce.kit.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.config.NotificationModule;
import cn.rongcloud.rce.kit.lock.manager.LockManager;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.login.LoginActivity;
import cn.rongcloud.rce.kit.ui.setting.SecuritySettingActivity;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.widget.ListItemSwitchButton;
import cn.rongcloud.rce.kit.ui.widget.ListItemTextView;
import cn.rongcloud.rce.kit.ui.widget.PromptDialog;
import cn.rongcloud.rce.lib.AuthTask;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.CompanyTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.model.CompanyInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.UserType;
import cn.rongcloud.rce.lib.model.internal.GsonBaseInfo;
import cn.rongcloud.rce.lib.model.internal.GsonResultInfo;
import cn.rongcloud.rce.lib.net.HttpClientHelper;

import io.rong.callkit.util.SPUtils;
import io.rong.common.RLog;
import io.rong.imkit.RongConfigurationManager;
import io.rong.imkit.utilities.LangUtils;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * 设置
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code used to open MainCompanyActivity; onActivityResult matches it before it
     * refreshes the main-company row.
     */
    private static final int REQUEST_MAIN_COMPANY = 0;

    private ListItemSwitchButton switchButton;
    private ListItemTextView mSecuritySettingItem;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_setting);
        initView();
    }

    public void initView() {
        findViewById(R.id.liv_setting_password).setOnClickListener(this);

        mSecuritySettingItem = findViewById(R.id.liv_setting_security);

        switchButton = findViewById(R.id.liv_setting_openInvita);

        findViewById(R.id.liv_setting_notification).setOnClickListener(this);
        findViewById(R.id.liv_setting_clear_cache).setOnClickListener(this);
        findViewById(R.id.liv_setting_security).setOnClickListener(this);
        findViewById(R.id.tv_exit).setOnClickListener(this);

        ListItemTextView changeLanguage = findViewById(R.id.liv_setting_language);
        changeLanguage.setDetail(getLanguageStr());
        changeLanguage.setOnClickListener(this);
    }



    @Override
    protected void onResume() {
        super.onResume();
        final StaffInfo staffInfo = CacheTask.getInstance().getMyStaffInfo();

        // The switch is on only when the invitation state is exactly 1; -1, 0 or any other value
        // leaves it off.
        boolean openInvita = (staffInfo.getInvita_state() != -1) && (staffInfo.getInvita_state() == 1) ? true : false;
        // The state is set before this call attaches its listener, so setting it here does not
        // send a change to the server.
        switchButton.setChecked(openInvita);

        switchButton.setSwitchButtonChangedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, final boolean isChecked) {
                // Sends 1 for on and 0 for off, for the current user id.
                UserTask.getInstance().changeOpenInvitaStatus(CacheTask.getInstance().getUserId(), isChecked ? 1 : 0, new SimpleResultCallback<GsonResultInfo>() {
                    @Override
                    public void onSuccessOnUiThread(GsonResultInfo gsonResultInfo) {
                        // The local "invita_state" preference is written only after the server
                        // reports success.
                        SPUtils.put(SettingActivity.this, "invita_state", isChecked ? 1 : 0);
                    }
                });
            }
        });

        // Only staff users are asked for their company list, so other user types never see the
        // main-company row.
        if(staffInfo.getUserType() == UserType.STAFF){
            CompanyTask.getInstance().getStaffCompanyInfos(staffInfo.getUserId(), new SimpleResultCallback<List<CompanyInfo>>() {
                @Override
                public void onSuccessOnUiThread(List<CompanyInfo> companyInfos) {
                    // With an empty, null or one-item list, nothing is shown; the divider and row
                    // appear only for two or more companies.
                    if (isMultipleCompany(companyInfos)) {
                        findViewById(R.id.main_company_divider).setVisibility(View.VISIBLE);

                        //把查询结果第一个设置为主公司
                        String companyId = companyInfos.get(0).getId();
                        // If the first company's id is non-empty and differs from the staff's
                        // company id, it is written onto the StaffInfo object from CacheTask
                        // before the row is drawn. For example, staff id "B" with a list starting
                        // at "A" becomes "A".
                        if (!TextUtils.isEmpty(companyId) && !staffInfo.getCompanyId().equals(companyId)) {
                            staffInfo.setCompanyId(companyId);
                        }
                        setMainCompany(staffInfo);
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK return from the main-company picker re-reads the staff info; a cancel
        // leaves the row as it was.
        if (resultCode == RESULT_OK && requestCode == REQUEST_MAIN_COMPANY) {
            StaffInfo staffInfo = CacheTask.getInstance().getMyStaffInfo();
            //更新 main company view
            setMainCompany(staffInfo);
        }
    }

    //是否员工存在多个公司
    private boolean isMultipleCompany(List<CompanyInfo> companyInfos) {
        // Returns true only for a non-null list of at least two companies.
        return (companyInfos == null || companyInfos.size() <= 1) ? false : true;
    }

    /**
     * Builds the label shown beside the language row. An app locale of China or US decides it
     * directly. With any other app locale, the system language is used: "zh" gives the Chinese
     * label, and every other language gives the English one.
     */
    private String getLanguageStr() {
        String language = "";
        LangUtils.RCLocale appLocale = RongConfigurationManager.getInstance().getAppLocale(SettingActivity.this);
        Locale systemLocale = RongConfigurationManager.getInstance().getSystemLocale();
        if (appLocale == LangUtils.RCLocale.LOCALE_CHINA) {
            language = getString(R.string.rce_locale_zh);
        } else if (appLocale == LangUtils.RCLocale.LOCALE_US) {
            language = getString(R.string.rce_locale_en);
        } else if (systemLocale.getLanguage().equals(Locale.CHINESE.getLanguage())) {
            language = getString(R.string.rce_locale_zh);
        } else {
            language = getString(R.string.rce_locale_en);
        }
        return language;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.liv_setting_password) {
            Intent intent = new Intent(SettingActivity.this, SetPasswordActivity.class);
            startActivity(intent);

        } else if (view.getId() == R.id.liv_setting_security) {
            Intent intent = new Intent(this, SecuritySettingActivity.class);
            startActivity(intent);
        } else if (view.getId() == R.id.liv_setting_notification) {
            Intent intent = new Intent(SettingActivity.this, SetNotificationActivity.class);
            startActivity(intent);
        } else if (view.getId() == R.id.liv_setting_language) {
            Intent intent = new Intent(SettingActivity.this, SetLanguageActivity.class);
            startActivity(intent);

        } else if (view.getId() == R.id.liv_setting_clear_cache) {
            // The dialog has an empty title; cache is deleted only when the positive button is
            // pressed.
            PromptDialog promptDialog = PromptDialog.newInstance(this, "", getString(R.string.rce_clear_cache_prompt), getString(R.string.rce_confirm));
            promptDialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    // getFilesDir().getParent() is the app's data directory, so these paths name
                    // the WebView data and cache folders beside "files".
                    String appWebviewPath = getFilesDir().getParent() + "/app_webview";
                    String cachePath = getFilesDir().getParent() + "/cache";
                    trimCache(appWebviewPath);
                    trimCache(cachePath);

                    // The success toast is shown whatever trimCache managed to delete, since its
                    // result is not checked.
                    Toast.makeText(SettingActivity.this, getString(R.string.rce_clear_cache_success), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onNegativeButtonClicked() {

                }
            });
            promptDialog.show();

        } else if (view.getId() == R.id.tv_exit) {
            PromptDialog promptDialog = PromptDialog.newInstance(this, "", getString(R.string.rce_logout_prompt));
            promptDialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    // Encrypted conversations are removed first; logout runs on both success and
                    // failure, so a failed removal never blocks signing out.
                    IMTask.getInstance().removeAllEncryptedConversation(new HttpClientHelper.Callback<GsonBaseInfo>() {
                        @Override
                        public void onSuccess(GsonBaseInfo baseInfo) {
                            RLog.d(TAG, "onSuccess -> " + baseInfo.toString());
                            logout();
                        }
                        @Override
                        public void onFail(RceErrorCode errorCode) {
                            RLog.e(TAG, errorCode.toString());
                            logout();
                        }
                    });
                }

                @Override
                public void onNegativeButtonClicked() {

                }
            });
            promptDialog.show();
        }
    }

    @Override
    public void onCreateActionBar(BaseActivity.ActionBar actionBar) {
        View view = actionBar.setActionBar(R.layout.rce_actionbar_option_text);
        ImageButton backImageButton = (ImageButton) view.findViewById(R.id.imgbtn_custom_nav_back);
        backImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleTextView = (TextView) view.findViewById(R.id.tv_custom_nav_title);
        titleTextView.setText(R.string.rce_me_setting);
    }

    /**
     * Deletes children before their directory, because File.delete fails on a non-empty directory.
     * It stops and returns false at the first child that cannot be deleted, and returns false for
     * null.
     */
    private boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                boolean success = deleteDir(new File(dir, child));
                if (!success) {
                    return false;
                }
            }
        }
        return dir != null && dir.delete();
    }

    /**
     * A path that does not exist, or is a plain file, is left alone. Exceptions are printed and
     * swallowed, so the callers go on.
     */
    private void trimCache(String path) {
        try {
            File dir = new File(path);
            if (dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //显示并更新 main company view
    private void setMainCompany(final StaffInfo staffInfo) {
        // Shows the main-company row and fills it from the company stored in the local database
        // under the staff's company id.
        ListItemTextView mainCompanyItem = (ListItemTextView) findViewById(R.id.liv_setting_main_company);
        mainCompanyItem.setVisibility(View.VISIBLE);

        CompanyInfo companyInfo = CompanyTask.getInstance().getCompanyInfoFromDb(staffInfo.getCompanyId());

        // Caps the width of the company name so that long names do not push the row's layout.
        mainCompanyItem.setDetailMaxWidth(getResources().getDimensionPixelSize(R.dimen.rce_dimen_size_183));
        mainCompanyItem.setDetail(companyInfo.getName());
        mainCompanyItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, MainCompanyActivity.class);
                // The result comes back through onActivityResult with REQUEST_MAIN_COMPANY.
                startActivityForResult(intent, REQUEST_MAIN_COMPANY);
            }
        });
    }

    private void logout(){
        // Local cleanup happens only after the server confirms the logout. On failure, only the
        // base callback's handling runs and the user stays on this screen.
        AuthTask.getInstance().logout(new BooleanResultCallback() {
            @Override
            public void onTrueOnUiThread() {
                NotificationModule.removeCount(getApplicationContext());
                String appWebviewPath = getFilesDir().getParent() + "/app_webview";
                String cachePath = getFilesDir().getParent() + "/cache";
                trimCache(appWebviewPath);
                trimCache(cachePath);
                // CookieSyncManager is created before the CookieManager calls so that all cookies
                // and session cookies can be cleared.
                CookieSyncManager.createInstance(SettingActivity.this);
                android.webkit.CookieManager.getInstance().removeAllCookie();
                android.webkit.CookieManager.getInstance().removeSessionCookie();

                Intent intent = new Intent();
                intent.putExtra(Const.LOGOUT, true);
                intent.setClass(SettingActivity.this, LoginActivity.class);
                // CLEAR_TASK with NEW_TASK removes every existing activity, so Back cannot return
                // to the signed-in screens. The LOGOUT extra tells LoginActivity how it was
                // reached.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                LockManager.getInstance().setLockState(LockManager.STATE_UNLOCKED);
            }

            @Override
            public void onFalseOnUiThread(RceErrorCode errorCode) {
                super.onFalseOnUiThread(errorCode);
            }
        });
    }
}
