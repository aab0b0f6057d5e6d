/*
 * Shows details of a newer app version passed in through the intent, and starts its download. When
 * the version info or its download URL is missing, the texts stay as laid out and the button gets
 * no listener. Tapping the button disables it and hands the URL to UpdateService.Builder.
 */
package cn.rongcloud.rce.kit.ui.me;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.update.UpdateService;
import cn.rongcloud.rce.lib.model.AppVersionInfo;

/**
 * 版本更新Activity
 */
public class VersionUpdateActivity extends BaseActivity implements View.OnClickListener {

    private Button updateBtn;
    private AppVersionInfo versionInfo;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_version_update);
        TextView hasNewVersionText = (TextView) findViewById(R.id.has_new_version);
        updateBtn = (Button) findViewById(R.id.rce_update_button);
        TextView introductionText = (TextView) findViewById(R.id.rce_update_introduction);
        TextView releaseNoteText = (TextView) findViewById(R.id.rce_release_note);
        // Reads the AppVersionInfo stored under the "app_download_version_info" extra; it is null
        // when the caller did not supply it.
        versionInfo = (AppVersionInfo) getIntent().getSerializableExtra("app_download_version_info");
        if (versionInfo != null && !TextUtils.isEmpty(versionInfo.getDownloadUrl())) {
            // Both format strings take the version name as their only argument.
            hasNewVersionText.setText(String.format(getString(R.string.has_new_version), versionInfo.getVersionName()));
            introductionText.setText(String.format(getString(R.string.rce_update_introduction), versionInfo.getVersionName()));
            releaseNoteText.setText(versionInfo.getReleaseNote());

            // The click listener is attached only inside this check, so onClick can assume
            // versionInfo is non-null and has a URL.
            updateBtn.setOnClickListener(this);
            // The button's enabled state follows the static UpdateService.downloadStatus flag.
            updateBtn.setEnabled(UpdateService.downloadStatus);
        }
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        actionBar.setOptionVisible(View.GONE);
        actionBar.setTitle(R.string.rce_version_update);
    }

    @Override
    public void onClick(View v) {
        // Disabled before the download starts, so repeated taps do not start extra downloads.
        updateBtn.setEnabled(false);
        Toast.makeText(this, R.string.downloading_apk, Toast.LENGTH_SHORT).show();
        UpdateService.Builder builder = UpdateService.Builder.create(versionInfo.getDownloadUrl());
        builder.build(this);
    }
}
