/*
 * Shows the release notes of one version passed in the "updateInfo" extra: a title built from the
 * version name, the creation date and the note text. A date in the current year prints as MM/dd,
 * and any other date prints as yyyy/MM/dd. When the extra is missing, all three views keep their
 * layout defaults.
 */
package cn.rongcloud.rce.kit.ui.me;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.lib.model.internal.HistoryVersionInfo;
import cn.rongcloud.rce.lib.utils.DateUtils;

import java.text.SimpleDateFormat;

public class ReleaseNoteActivity extends BaseActivity {

    @SuppressLint("SimpleDateFormat")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rce_activiy_update_introducton);
        TextView introductionVersionTitle = (TextView)findViewById(R.id.introduction_version_title);
        TextView introductionVersionTime = (TextView)findViewById(R.id.introduction_version_time);
        TextView introductionReleaseNote = (TextView)findViewById(R.id.introduction_release_note);
        HistoryVersionInfo.AndroidBean data = (HistoryVersionInfo.AndroidBean) getIntent().getSerializableExtra("updateInfo");
        if (data != null) {
            introductionVersionTitle.setText(String.format(getString(R.string.rce_update_introduction),data.getVersionName()));
            boolean currentYear = DateUtils.isCurrentYear(data.getCreateDt());
            SimpleDateFormat simpleDateFormat = null;
            if (currentYear) {
                simpleDateFormat = new SimpleDateFormat("MM/dd");
            }else {
                simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
            }
            // The same getCreateDt value goes to DateUtils.isCurrentYear and to
            // SimpleDateFormat.format, so it must be a Date or Number that format accepts.
            String dateTime = simpleDateFormat.format(data.getCreateDt());
            introductionVersionTime.setText(dateTime);
            introductionReleaseNote.setText(data.getReleaseNote());
        }

    }

    @Override
    public void onCreateActionBar(BaseActivity.ActionBar actionBar) {
        // Hides the option button, since the page only displays text.
        actionBar.setOptionVisible(View.GONE);
        actionBar.setTitle(R.string.rce_update_introduction_txt);
    }
}
