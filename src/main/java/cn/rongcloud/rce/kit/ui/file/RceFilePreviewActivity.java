/*
 * Extends the IM library's file preview screen: after the parent's onCreate builds the views, it
 * restyles the container, cancel button and download progress bar and wires a share button. The
 * share handler reads the inherited mFileDownloadInfo state and shares the local file only in
 * states 1 or 6, otherwise showing a toast asking to download first. getFileDownloadInfo sets that
 * state from the message's local path or from the Progress intent extra, then calls
 * refreshDownloadState.
 */
package cn.rongcloud.rce.kit.ui.file;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.utils.ShareFileToWechatUtil;

import io.rong.imkit.RongBaseActivity;
import io.rong.imkit.activity.FilePreviewActivity;

import java.io.File;

public class RceFilePreviewActivity extends FilePreviewActivity {
    private ImageView shareButton;
    /**
     * Download percentage from the Progress extra, 0 when absent; getFileDownloadInfo treats 1 to
     * 99 as in progress.
     */
    private int mProgress;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run first: the parent's onCreate sets up the layout whose views are looked up
        // below.
        super.onCreate(savedInstanceState);
        mProgress = getIntent().getIntExtra("Progress", 0);
        //调整布局底色，图标和下载进度条
        LinearLayout container = (LinearLayout)findViewById(R.id.rc_ac_layout_preview_container);
        container.setBackgroundColor(getResources().getColor(android.R.color.white));

        ImageView cancelButton = (ImageView)findViewById(R.id.rc_btn_cancel);
        cancelButton.setImageResource(R.drawable.rce_file_download_cancel);
        // Square cancel button, one dimension used for both width and height, with a right margin
        // only.
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.rce_dimen_size_19), (int)getResources().getDimension(R.dimen.rce_dimen_size_19));
        btnParams.setMargins((int)getResources().getDimension(R.dimen.rce_dimen_size_0),
                (int)getResources().getDimension(R.dimen.rce_dimen_size_0),
                (int)getResources().getDimension(R.dimen.rce_dimen_size_5),
                (int)getResources().getDimension(R.dimen.rce_dimen_size_0));
        cancelButton.setLayoutParams(btnParams);

        ProgressBar progressBar = (ProgressBar)findViewById(R.id.rc_ac_pb_download_progress);
        // 设置ProgressBar高度
        float scale = getResources().getDisplayMetrics().density;
        // Converts 2 dp to pixels with rounding; density 3.0 gives (int) 6.5, which is 6 pixels.
        int fileProgressHeight =(int)(2.0f * scale + 0.5f);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, fileProgressHeight);
        progressParams.setMargins((int)getResources().getDimension(R.dimen.rce_dimen_size_0),
                (int)getResources().getDimension(R.dimen.rce_dimen_size_0),
                (int)getResources().getDimension(R.dimen.rce_dimen_size_0),
                (int)getResources().getDimension(R.dimen.rce_dimen_size_0));
        progressParams.gravity = Gravity.CENTER_VERTICAL;
        // Weight 1 lets the bar fill the space its LinearLayout parent leaves over.
        progressParams.weight = 1.0f;
        progressBar.setLayoutParams(progressParams);
        shareButton = (ImageView) findViewById(R.id.rc_share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 仅在状态为 1 或 6 时分享本地文件
                if(mFileDownloadInfo.state == 1 || mFileDownloadInfo.state == 6){
                    ShareFileToWechatUtil.judgeToshare(RceFilePreviewActivity.this, mFileMessage.getLocalPath());
                } else {
                    Toast.makeText(RceFilePreviewActivity.this, "请先下载文件", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onCreateActionbar(RongBaseActivity.ActionBar actionBar) {
        View view = actionBar.setActionBar(R.layout.rce_action_bar_file_preview);
        TextView actionBarTitle = (TextView) view.findViewById(R.id.tv_nav_title);
        if (mFileMessage != null) {
            actionBarTitle.setText(mFileMessage.getName());
        }
        view.findViewById(R.id.imgbtn_nav_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void getFileDownloadInfo() {
        if (mFileMessage.getLocalPath() != null &&
                mFileMessage.getLocalPath().toString().toLowerCase().startsWith("file://")) {
            // 去掉 "file://" 前缀
            File file = new File(mFileMessage.getLocalPath().toString().substring(7));
            if (file.exists()) {
                mFileDownloadInfo.state = 1;
            } else {
                mFileDownloadInfo.state = 3;
            }
        } else {
            if (mProgress > 0 && mProgress < 100) {
                mFileDownloadInfo.state = 2;
                mFileDownloadInfo.progress = mProgress;
            } else {
                mFileDownloadInfo.state = 0;
            }
        }
        // Runs after every branch so the view shows the state just chosen.
        refreshDownloadState();
    }
}
