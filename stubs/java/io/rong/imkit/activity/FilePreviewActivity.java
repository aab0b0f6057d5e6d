// Stand-in for the IM kit's file message screen, written from this app's subclass
// (RceFilePreviewActivity): name, size, download with progress and cancel, and opening the
// downloaded file. The file message comes in the "fileMessage" extra, its message in "message".
package io.rong.imkit.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import io.rong.imkit.R;
import io.rong.imkit.RongBaseActivity;
import io.rong.imkit.RongIM;
import io.rong.imkit.utils.FileTypeUtils;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.message.FileMessage;

public class FilePreviewActivity extends RongBaseActivity {
    public static final String EXTRA_FILE_MESSAGE = "fileMessage";
    public static final String EXTRA_MESSAGE = "message";

    public static final int NOT_DOWNLOAD = 0;
    public static final int DOWNLOADED = 1;
    public static final int DOWNLOADING = 2;
    public static final int DELETED = 3;
    public static final int DOWNLOAD_ERROR = 4;
    public static final int DOWNLOAD_CANCEL = 5;
    public static final int DOWNLOAD_SUCCESS = 6;

    /** Where the download of the file stands (one of the constants above) and its percentage. */
    public static class FileDownloadInfo {
        public int state;
        public int progress;
    }

    protected FileMessage mFileMessage;
    protected Message mMessage;
    protected FileDownloadInfo mFileDownloadInfo;

    private TextView fileSizeView;
    private View progressLayout;
    private ProgressBar progressBar;
    private Button downloadButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFileMessage = getIntent().getParcelableExtra(EXTRA_FILE_MESSAGE);
        mMessage = getIntent().getParcelableExtra(EXTRA_MESSAGE);
        if (mFileMessage == null && mMessage != null && mMessage.getContent() instanceof FileMessage) {
            mFileMessage = (FileMessage) mMessage.getContent();
        }
        mFileDownloadInfo = new FileDownloadInfo();
        setContentView(R.layout.rc_ac_file_download);
        fileSizeView = (TextView) findViewById(R.id.rc_ac_tv_file_size);
        progressLayout = findViewById(R.id.rc_ac_ll_progress_view);
        progressBar = (ProgressBar) findViewById(R.id.rc_ac_pb_download_progress);
        downloadButton = (Button) findViewById(R.id.rc_ac_btn_download_button);
        if (mFileMessage == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.rc_ac_tv_file_name)).setText(mFileMessage.getName());
        ((ImageView) findViewById(R.id.rc_ac_iv_file_type_image)).setImageResource(FileTypeUtils.fileTypeImageId(mFileMessage.getName()));
        findViewById(R.id.rc_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMessage != null) {
                    RongIM.getInstance().cancelDownloadMediaMessage(mMessage, null);
                }
                mFileDownloadInfo.state = DOWNLOAD_CANCEL;
                refreshDownloadState();
            }
        });
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFileDownloadInfo.state == DOWNLOADED || mFileDownloadInfo.state == DOWNLOAD_SUCCESS) {
                    openFile();
                } else {
                    startDownload();
                }
            }
        });
        mFileDownloadInfo.state = localFile() != null ? DOWNLOADED : NOT_DOWNLOAD;
        refreshDownloadState();
    }

    private File localFile() {
        Uri local = mFileMessage.getLocalPath();
        if (local == null || local.getPath() == null) {
            return null;
        }
        File file = new File(local.getPath());
        return file.exists() ? file : null;
    }

    private void startDownload() {
        if (mMessage == null) {
            Toast.makeText(this, R.string.rc_ac_file_preview_download_error, Toast.LENGTH_SHORT).show();
            return;
        }
        mFileDownloadInfo.state = DOWNLOADING;
        mFileDownloadInfo.progress = 0;
        refreshDownloadState();
        RongIM.getInstance().downloadMediaMessage(mMessage, new IRongCallback.IDownloadMediaMessageCallback() {
            @Override
            public void onSuccess(Message message) {
                if (message.getContent() instanceof FileMessage) {
                    mFileMessage = (FileMessage) message.getContent();
                }
                mFileDownloadInfo.state = DOWNLOAD_SUCCESS;
                refreshDownloadState();
            }

            @Override
            public void onProgress(Message message, int progress) {
                if (mFileDownloadInfo.state == DOWNLOADING) {
                    mFileDownloadInfo.progress = progress;
                    refreshDownloadState();
                }
            }

            @Override
            public void onError(Message message, RongIMClient.ErrorCode code) {
                mFileDownloadInfo.state = DOWNLOAD_ERROR;
                refreshDownloadState();
            }

            @Override
            public void onCanceled(Message message) {
                mFileDownloadInfo.state = DOWNLOAD_CANCEL;
                refreshDownloadState();
            }
        });
    }

    private void openFile() {
        File file = localFile();
        if (file == null) {
            mFileDownloadInfo.state = DELETED;
            refreshDownloadState();
            return;
        }
        Intent intent = FileTypeUtils.getOpenFileIntent(mFileMessage.getName(), file.getPath());
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, R.string.rc_ac_file_preview_can_not_open_file, Toast.LENGTH_SHORT).show();
        }
    }

    /** Shows the download state held in mFileDownloadInfo. */
    protected void refreshDownloadState() {
        long size = mFileMessage.getSize();
        switch (mFileDownloadInfo.state) {
            case DOWNLOADING:
                progressLayout.setVisibility(View.VISIBLE);
                progressBar.setProgress(mFileDownloadInfo.progress);
                downloadButton.setVisibility(View.GONE);
                fileSizeView.setText(getString(R.string.rc_ac_file_download_progress_tv,
                        FileTypeUtils.formatFileSize(size * mFileDownloadInfo.progress / 100), FileTypeUtils.formatFileSize(size)));
                break;
            case DOWNLOADED:
            case DOWNLOAD_SUCCESS:
                progressLayout.setVisibility(View.GONE);
                downloadButton.setVisibility(View.VISIBLE);
                downloadButton.setText(R.string.rc_ac_file_download_open_file_btn);
                fileSizeView.setText(FileTypeUtils.formatFileSize(size));
                break;
            default:
                if (mFileDownloadInfo.state == DOWNLOAD_ERROR) {
                    Toast.makeText(this, R.string.rc_ac_file_preview_download_error, Toast.LENGTH_SHORT).show();
                } else if (mFileDownloadInfo.state == DOWNLOAD_CANCEL) {
                    Toast.makeText(this, R.string.rc_ac_file_preview_download_cancel, Toast.LENGTH_SHORT).show();
                } else if (mFileDownloadInfo.state == DELETED) {
                    Toast.makeText(this, R.string.rc_file_not_exist, Toast.LENGTH_SHORT).show();
                }
                progressLayout.setVisibility(View.GONE);
                downloadButton.setVisibility(View.VISIBLE);
                downloadButton.setText(R.string.rc_ac_file_preview_begin_download);
                fileSizeView.setText(FileTypeUtils.formatFileSize(size));
                break;
        }
    }
}
