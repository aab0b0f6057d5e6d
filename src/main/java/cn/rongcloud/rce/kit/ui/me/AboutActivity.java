/*
 * 关于：app version, the entry to the new version (marked when MeFragment found a non-forced
 * upgrade and passed its download URL) and the release history.
 */
package cn.rongcloud.rce.kit.ui.me;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.lib.model.AppVersionInfo;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Non-empty only when the caller passed a download URL; that marks a newer version as
     * available.
     */
    private String downloadUrl;
    private AppVersionInfo versionInfo;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_about);
        downloadUrl = getIntent().getStringExtra("app_download_url");
        versionInfo = (AppVersionInfo) getIntent().getSerializableExtra("app_download_version_info");

        TextView versionView = (TextView) findViewById(R.id.tv_about_version);
        versionView.setText(getString(R.string.rce_about_version, getVersionName()));
        // The red dot is shown only when a download URL was passed.
        findViewById(R.id.rce_about_update_red).setVisibility(TextUtils.isEmpty(downloadUrl) ? View.GONE : View.VISIBLE);
        findViewById(R.id.rl_about_version_update).setOnClickListener(this);
        findViewById(R.id.liv_about_history_version).setOnClickListener(this);
    }

    private String getVersionName() {
        // If the package lookup fails, "" is returned so the version text still formats.
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setTitle(R.string.rce_about);
        actionBar.setOptionVisible(View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rl_about_version_update) {
            // Both the URL and the version info are required; if either is missing, the
            // latest-version toast is shown instead.
            if (TextUtils.isEmpty(downloadUrl) || versionInfo == null) {
                Toast.makeText(this, R.string.rce_already_latest_version, Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(this, VersionUpdateActivity.class);
            // The version info is passed on under the same key it arrived with.
            intent.putExtra("app_download_version_info", versionInfo);
            startActivity(intent);
        } else if (v.getId() == R.id.liv_about_history_version) {
            startActivity(new Intent(this, HistoryVersionInfoActivity.class));
        }
    }
}
