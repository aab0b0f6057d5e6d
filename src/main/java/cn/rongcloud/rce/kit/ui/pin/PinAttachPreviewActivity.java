/*
 * Shows one pin attachment, lets the user download, pause, resume and open it, and zooms a
 * downloaded image to full screen. onCreate registers with EventBus and calls initView, which
 * reads the attachment from the intent or fetches the pin's attachment list. setAttachInfo then
 * fills the views and the file location, and getFileDownloadInfo derives a starting state from the
 * local file and a saved JSON progress record. That state lives in mFileDownloadInfo:
 * refreshDownloadState redraws the views from it, the download button's listener branches on it,
 * and the two onEventMainThread handlers move it as download events arrive. setAttachInfo must run
 * before getFileDownloadInfo, because it sets attachFile, fileName, filePath and pausedPath.
 */
package cn.rongcloud.rce.kit.ui.pin;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.utils.PhotoUtils;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.PinTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.TaskManager;
import cn.rongcloud.rce.lib.ThemeTask;
import cn.rongcloud.rce.lib.model.PinAttachmentInfo;
import cn.rongcloud.rce.lib.utils.Utils;

import io.rong.common.FileUtils;
import io.rong.eventbus.EventBus;
import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.Event;
import io.rong.imkit.tools.RongWebviewActivity;
import io.rong.imkit.utilities.PermissionCheckUtil;
import io.rong.imkit.utils.FileTypeUtils;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.FileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PinAttachPreviewActivity extends BaseActivity {
    private static final String TAG = "PinAttachPreviewActivity";
    /**
     * Values of mFileDownloadInfo.state. NOT_DOWNLOAD, DELETED, DOWNLOAD_CANCEL and DOWNLOAD_ERROR
     * make the download button start a download. DOWNLOADED and DOWNLOAD_SUCCESS make it open the
     * file. DOWNLOADING makes it pause, and DOWNLOAD_PAUSE makes it resume.
     */
    public static final int NOT_DOWNLOAD = 0;
    public static final int DOWNLOADED = 1;
    public static final int DOWNLOADING = 2;
    public static final int DELETED = 3;
    public static final int DOWNLOAD_ERROR = 4;
    public static final int DOWNLOAD_CANCEL = 5;
    public static final int DOWNLOAD_SUCCESS = 6;
    public static final int DOWNLOAD_PAUSE = 7;
    /**
     * Compared with Event.MediaFileEvent.getCallBackType() to tell success, progress and error
     * events apart; ON_CANCEL_CALLBACK has no case in that switch, so it falls to default.
     */
    public static final int ON_SUCCESS_CALLBACK = 100;
    public static final int ON_PROGRESS_CALLBACK = 101;
    public static final int ON_CANCEL_CALLBACK = 102;
    public static final int ON_ERROR_CALLBACK = 103;

    /**
     * Request code used when asking for external storage write permission before a download.
     */
    public static final int REQUEST_CODE_PERMISSION = 104;
    /**
     * Suffixes matched against the full path in openInsidePreview: .txt opens in the in-app web
     * view and .apk opens the package installer.
     */
    private static final String TXT_FILE = ".txt";
    private static final String APK_FILE = ".apk";
    private BaseActivity.ActionBar titleBar;
    private PinAttachmentInfo pinAttachmentInfo;
    private ProgressBar progressBar;
    private FrameLayout downloadingView;
    private ImageButton cancelDownloadButton;
    private Button downloadButton;
    /**
     * fileName is the attachment's display name, filePath the download directory, and attachFile
     * the expected local copy. savedName is the name the file is stored under, which can differ
     * from fileName after onFileNameChanged.
     */
    private String fileName;
    private String filePath;
    private File attachFile;
    private String savedName;
    /**
     * Read only in setAttachInfo: while it is null, attachFile is built from fileName even when
     * the attachment has no saved name.
     */
    private String pinUid;
    private FileDownloadInfo mFileDownloadInfo;
    /**
     * Set once an image attachment is known to be on disk; together with an image file name, it
     * enables tap-to-zoom on fileImage.
     */
    private boolean isDownloaded = false;
    /**
     * Temp file keyed by the attachment uid. getFileInfo parses it as a JSON progress record, and
     * it is deleted when the downloaded file is found missing.
     */
    private String pausedPath;
    private long downloadedFileLength;
    /**
     * Last progress record read from pausedPath, or null when that file is empty or could not be
     * read.
     */
    private FileInfo info = null;
    private TextView fileNameView;
    private TextView fileSizeView;
    private AsyncImageView fileImage;
    private FrameLayout downloadButtonContainer;
    /**
     * Every error toast is kept here, shown or not, so onDestroy can cancel any that are still on
     * screen.
     */
    private List<Toast> mToasts;
    private LinearLayout fileContentContainer;
    private ImageView expandedImageView;
    private LinearLayout contentContainer;
    /**
     * Running zoom animation, cleared by its listener on end or cancel, so that a new zoom can
     * cancel the old one first.
     */
    private Animator currentAnimator;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here and unregistration in onDestroy limit both onEventMainThread handlers
        // to the activity's lifetime.
        EventBus.getDefault().register(this);
        // Must exist before initView, because getFileDownloadInfo, reached from initView, writes
        // its state.
        mFileDownloadInfo = new FileDownloadInfo();
        initView();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Cancels leftover toasts so they do not outlive the screen; any exception is printed and
        // super.onDestroy still runs.
        try {
            for(Toast toast :mToasts){
                toast.cancel();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onDestroy();

    }

    private void initView() {
        setContentView(R.layout.rce_activity_pin_attach_preview);
        mToasts = new ArrayList<>();
        Intent intent = getIntent();
        // Either extra may be absent. Without an explicit pin uid, the attachment's own pin uid is
        // used for the lookup below.
        pinAttachmentInfo = intent.getParcelableExtra("pinAttachInfo");
        String pinUidExtra = intent.getStringExtra("pinUid");

        if (pinUidExtra == null && pinAttachmentInfo != null) {
            pinUidExtra = pinAttachmentInfo.getPinUid();
        }

        fileImage = (AsyncImageView) findViewById(R.id.rce_ac_iv_file_type_image);
        fileNameView = (TextView) findViewById(R.id.rce_ac_tv_file_name);
        fileSizeView = (TextView) findViewById(R.id.rce_ac_tv_file_size);
        downloadingView = (FrameLayout) findViewById(R.id.rce_ac_fl_download_progress);
        progressBar = (ProgressBar) findViewById(R.id.rce_ac_pb_download_progress);
        cancelDownloadButton = (ImageButton) findViewById(R.id.rce_ac_ib_cancel_download_progress);
        downloadButton = (Button) findViewById(R.id.rce_ac_btn_download_button);
        downloadButtonContainer = (FrameLayout) findViewById(R.id.fl_button_container);
        fileImage.setAvatar(null, R.drawable.rce_pin_no_image_holder);
        contentContainer = (LinearLayout) findViewById(R.id.ll_content_container);
        expandedImageView = (ImageView) findViewById(R.id.iv_expanded_image);
        fileContentContainer = (LinearLayout) findViewById(R.id.rce_ac_ll_download_file_detail_info);
        cancelDownloadButton.setVisibility(View.GONE);

        // Three paths. An attachment with a saved name is shown at once. With no pin uid at all,
        // it is shown and also written to the database. Otherwise the pin's attachment list is
        // fetched asynchronously and the views are filled in the callback.
        if (pinAttachmentInfo != null && pinAttachmentInfo.getSavedName() != null) {
            setAttachInfo();
            getFileDownloadInfo();

        } else if (pinUidExtra == null) {
            setAttachInfo();
            getFileDownloadInfo();

            if (pinAttachmentInfo != null) {
                List<PinAttachmentInfo> infos = new ArrayList<>();
                infos.add(pinAttachmentInfo);
                // The single attachment is wrapped as a one-element array for
                // savePinAttachmentListToDb.
                PinTask.getInstance().savePinAttachmentListToDb(infos.toArray(new PinAttachmentInfo[0]));
            }

        } else {
            PinTask.getInstance().getPinAttachList(pinUidExtra, new SimpleResultCallback<List<PinAttachmentInfo>>() {
                @Override
                public void onSuccessOnUiThread(List<PinAttachmentInfo> res) {

                    // When the intent carried an attachment, the list entry with the same uid
                    // replaces it, so the stored record is shown. If no uid matches, the loop ends
                    // and the intent's copy is shown unchanged. Without an intent attachment, the
                    // list's first entry is used, and an empty list shows nothing.
                    if (pinAttachmentInfo != null) {
                        for (PinAttachmentInfo attInfo : res) {
                            if (attInfo.getUid().equals(pinAttachmentInfo.getUid())) {
                                pinAttachmentInfo = attInfo;
                                setAttachInfo();
                                getFileDownloadInfo();
                                return;
                            }
                        }
                    } else if (!res.isEmpty()) {
                        pinAttachmentInfo = res.get(0);
                    } else {
                        return;
                    }

                    setAttachInfo();
                    getFileDownloadInfo();
                }
            });
        }

        // Listeners are attached right away, even while the asynchronous fetch is still pending.
        setListener();
    }

    /**
     * State rules: file present and no record gives DOWNLOADED. A record marked stopped gives
     * DOWNLOAD_PAUSE. A record marked downloading gives DOWNLOADING only while RongIMClient still
     * reports this uid as downloading, otherwise DOWNLOAD_PAUSE. A record with neither flag leaves
     * the state as it was, which is 0 (NOT_DOWNLOAD) on a fresh FileDownloadInfo. A record whose
     * file is gone is removed and gives DELETED. No file at all gives NOT_DOWNLOAD.
     */
    private void getFileDownloadInfo() {

        if (pinAttachmentInfo != null) {
            // A null uid maps to an empty key, so a path is still produced.
            pausedPath = FileUtils.getTempFilePath(this, pinAttachmentInfo.getUid() != null ? pinAttachmentInfo.getUid() : "");
        }
        info = getFileInfo();

        // && binds tighter than ||, so this reads as (attachFile exists) or (no attachment at
        // all).
        if (attachFile != null && attachFile.exists() || pinAttachmentInfo == null) {

            if (info == null) {

                if (attachFile.exists()) {
                    mFileDownloadInfo.state = DOWNLOADED;

                } else {
                    mFileDownloadInfo.state = DELETED;
                }

            } else {

                if (attachFile.exists()) {

                    if (info.isStop()) {
                        mFileDownloadInfo.state = DOWNLOAD_PAUSE;
                    }

                    if (info.isDownLoading()) {

                        if (RongIMClient.getInstance().isFileDownloading(pinAttachmentInfo.getUid() != null ? pinAttachmentInfo.getUid() : "")) {
                            mFileDownloadInfo.state = DOWNLOADING;
                        } else {
                            mFileDownloadInfo.state = DOWNLOAD_PAUSE;
                        }
                    }

                } else {
                    FileUtils.removeFile(pausedPath);
                    mFileDownloadInfo.state = DELETED;
                }
            }

        } else {

            // Without a local file, a leftover progress record is deleted so that a fresh download
            // does not pick up stale progress.
            if (info != null && !TextUtils.isEmpty(pausedPath)) {
                FileUtils.removeFile(pausedPath);
            }

            mFileDownloadInfo.state = NOT_DOWNLOAD;
        }

        refreshDownloadState();
    }

    /**
     * Redraws the progress view, size label and button text for the current state. It never
     * changes the state; the error and pause cases only recompute progress from the progress
     * record.
     */
    private void refreshDownloadState() {

        switch (mFileDownloadInfo.state) {
            case NOT_DOWNLOAD:
                downloadButton.setText(getString(io.rong.imkit.R.string.rc_ac_file_preview_begin_download));
                break;
            case DOWNLOADING:
                downloadingView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(mFileDownloadInfo.progress);
                // Estimates bytes from the percentage, rounding to the nearest byte. Example: size
                // 2,000,000 and progress 37 give 740,000.5, which the cast truncates to 740,000.
                downloadedFileLength = (long) (pinAttachmentInfo.getSize() * ((double) mFileDownloadInfo.progress / 100.0) + 0.5);
                fileSizeView.setText(getString(io.rong.imkit.R.string.rc_ac_file_download_progress_tv, FileTypeUtils.formatFileSize(downloadedFileLength),
                        FileTypeUtils.formatFileSize(pinAttachmentInfo.getSize())));
                downloadButton.setText(getString(io.rong.imkit.R.string.rc_cancel));
                break;
            case DELETED:
                fileSizeView.setText(FileTypeUtils.formatFileSize(pinAttachmentInfo.getSize()));
                downloadButton.setText(getString(io.rong.imkit.R.string.rc_ac_file_preview_begin_download));
                break;
            case DOWNLOADED:
                downloadButton.setText(getString(io.rong.imkit.R.string.rc_ac_file_download_open_file_btn));
                break;
            case DOWNLOAD_ERROR:
                downloadingView.setVisibility(View.VISIBLE);
                info = getFileInfo();
                if (info != null && info.getLength() > 0) {
                    // Integer arithmetic: 300 finished of 1,200 bytes gives 300*100/1200 = 25
                    // percent.
                    mFileDownloadInfo.progress = (int) (info.getFinished() * 100 / info.getLength());
                }
                progressBar.setProgress(mFileDownloadInfo.progress);
                fileSizeView.setText(getString(io.rong.imkit.R.string.rc_ac_file_download_progress_pause,
                        FileTypeUtils.formatFileSize((long) (pinAttachmentInfo.getSize() * ((double) mFileDownloadInfo.progress / 100.0) + 0.5)),
                        FileTypeUtils.formatFileSize(pinAttachmentInfo.getSize())));
                downloadButton.setText(getString(io.rong.imkit.R.string.rc_ac_file_preview_download_resume));
                Toast mToast = Toast.makeText(this, getString(io.rong.imkit.R.string.rc_ac_file_preview_download_error), Toast.LENGTH_SHORT);
                if (mFileDownloadInfo.state != DOWNLOAD_CANCEL) {
                    mToast.show();
                }
                // Added to mToasts so onDestroy can cancel it.
                mToasts.add(mToast);
                break;
            case DOWNLOAD_CANCEL:
                downloadingView.setVisibility(View.GONE);
                progressBar.setProgress(0);
                downloadButton.setVisibility(View.VISIBLE);
                downloadButton.setText(getString(io.rong.imkit.R.string.rc_ac_file_preview_begin_download));
                fileSizeView.setText(FileTypeUtils.formatFileSize(pinAttachmentInfo.getSize()));
                Toast.makeText(this, getString(io.rong.imkit.R.string.rc_ac_file_preview_download_cancel), Toast.LENGTH_SHORT).show();
                break;
            case DOWNLOAD_SUCCESS:
                downloadingView.setVisibility(View.GONE);
                downloadButton.setVisibility(View.VISIBLE);
                downloadButton.setText(getString(io.rong.imkit.R.string.rc_ac_file_download_open_file_btn));
                fileSizeView.setText(FileTypeUtils.formatFileSize(pinAttachmentInfo.getSize()));
                break;
            case DOWNLOAD_PAUSE:
                downloadingView.setVisibility(View.VISIBLE);
                // With a progress record, the exact finished byte count is shown; otherwise the
                // count is estimated from the stored percentage, as in DOWNLOADING.
                long finishedSize;
                if (info != null) {
                    if (info.getLength() > 0) {
                        mFileDownloadInfo.progress = (int) (info.getFinished() * 100 / info.getLength());
                    }
                    finishedSize = info.getFinished();

                } else {
                    finishedSize = (long) (pinAttachmentInfo.getSize() * ((double) mFileDownloadInfo.progress / 100.0) + 0.5);
                }
                progressBar.setProgress(mFileDownloadInfo.progress);
                fileSizeView.setText(getString(io.rong.imkit.R.string.rc_ac_file_download_progress_pause, FileTypeUtils.formatFileSize(finishedSize),
                        FileTypeUtils.formatFileSize(pinAttachmentInfo.getSize())));
                downloadButton.setText(getString(io.rong.imkit.R.string.rc_ac_file_preview_download_resume));
                break;
            default:
                break;
        }

    }

    /**
     * Returns null only when the record is empty or reading it throws. Any non-empty content
     * yields a FileInfo, so callers treat null as "no partial download".
     */
    private FileInfo getFileInfo() {
        FileInfo info = null;

        try {
            String jsonString = FileUtils.getStringFromFile(pausedPath);

            if (!TextUtils.isEmpty(jsonString)) {
                info = getFileInfoFromJsonString(jsonString);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return info;
    }

    /**
     * Keys read: filename, url, length, finish, isStop and isDownLoading. Missing keys take the
     * opt defaults (empty string, 0, false). Malformed JSON makes the constructor throw, so a
     * FileInfo with no fields set is returned rather than null.
     */
    private FileInfo getFileInfoFromJsonString(String jsonString) {
        FileInfo info = new FileInfo();

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            info.setFileName(jsonObject.optString("filename"));
            info.setUrl(jsonObject.optString("url"));
            info.setLength(jsonObject.optLong("length"));
            info.setFinished(jsonObject.optLong("finish"));
            info.setStop(jsonObject.optBoolean("isStop", false));
            info.setDownLoading(jsonObject.optBoolean("isDownLoading", false));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return info;
    }

    /**
     * Downloads only when write permission is already held. Otherwise it just requests the
     * permission, and no download starts in this call.
     */
    private void startToDownload() {
        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

        if (!PermissionCheckUtil.checkPermissions(this, permissions)) {
            PermissionCheckUtil.requestPermissions(this, permissions, REQUEST_CODE_PERMISSION);
        } else {
            downloadFile();
        }
    }

    /**
     * Marks DOWNLOADING and shows the progress view before the request, so the button turns into
     * the pause ("cancel") action at once. This callback only records a changed file name;
     * progress, success and error reach the screen through Event.MediaFileEvent in
     * onEventMainThread.
     */
    private void downloadFile() {
        mFileDownloadInfo.state = DOWNLOADING;
        downloadingView.setVisibility(View.VISIBLE);
        downloadButton.setText(getResources().getString(io.rong.imkit.R.string.rc_cancel));
        PinTask.getInstance().downloadPinAttachFile(pinAttachmentInfo.getUid() != null ? pinAttachmentInfo.getUid() : "",
                pinAttachmentInfo.getAttachUrl(), fileName, filePath, pinAttachmentInfo.getPinUid() != null ? pinAttachmentInfo.getPinUid() : "", new IRongCallback.IDownloadMediaFileCallback() {
                    @Override
                    public void onFileNameChanged(String newFileName) {
                        Log.e("newfile:", newFileName);
                        // The stored name can differ from fileName. The success handler and the
                        // zoom look the file up by savedName first.
                        savedName = newFileName;
                    }

                    @Override
                    public void onProgress(int progress) {
                    }

                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {
                        Log.e("RongIMClient.ErrorCode", errorCode.getMessage());
                    }

                    @Override
                    public void onCanceled() {

                    }
                });
    }

    /**
     * Ignores events when no attachment or uid is known, or when the event's uid is another
     * attachment's. Progress is dropped after a pause or cancel, so a late event cannot flip the
     * state back to DOWNLOADING. Errors are shown unless the download was cancelled.
     */
    public void onEventMainThread(Event.MediaFileEvent event) {
        if (pinAttachmentInfo == null || TextUtils.isEmpty(pinAttachmentInfo.getUid() != null ? pinAttachmentInfo.getUid() : "") || !pinAttachmentInfo.getUid().equals(event.getUid())) {
            return;
        }

        switch (event.getCallBackType()) {
            case ON_PROGRESS_CALLBACK:
                if (mFileDownloadInfo.state != DOWNLOAD_CANCEL && mFileDownloadInfo.state != DOWNLOAD_PAUSE) {
                    mFileDownloadInfo.progress = event.getProgress();
                    mFileDownloadInfo.state = DOWNLOADING;
                    refreshDownloadState();
                }

                break;
            case ON_SUCCESS_CALLBACK:
                mFileDownloadInfo.state = DOWNLOAD_SUCCESS;
                downloadButton.setVisibility(View.VISIBLE);
                downloadButtonContainer.setVisibility(View.VISIBLE);
                downloadingView.setVisibility(View.GONE);
                downloadButton.setText(getString(io.rong.imkit.R.string.rc_ac_file_download_open_file_btn));
                try {
                    // savedName takes priority over fileName because onFileNameChanged may have
                    // stored the file under another name.
                    attachFile = new File(filePath, savedName != null ? savedName : fileName);

                    if (cn.rongcloud.rce.kit.ui.utils.FileUtils.isImageFile(fileName)) {
                        isDownloaded = true;
                        Bitmap bitmap = PhotoUtils.getRotateBitmap(Uri.parse("file://" + attachFile.getAbsolutePath()), this, (int) getResources().getDimension(R.dimen.rce_dimen_size_120), (int) getResources().getDimension(R.dimen.rce_dimen_size_120));
                        fileImage.setImageBitmap(bitmap);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Runs the DOWNLOAD_SUCCESS case, which also resets the size label to the full
                // attachment size.
                refreshDownloadState();
                break;
            case ON_ERROR_CALLBACK:
                if (mFileDownloadInfo.state != DOWNLOAD_CANCEL) {
                    mFileDownloadInfo.state = DOWNLOAD_ERROR;
                    refreshDownloadState();
                }

                break;
            default:
                break;
        }

    }

    private void setListener() {

        this.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @TargetApi(23)
            public void onClick(View v) {
                // The button's action follows the state: start a download, open the file, pause,
                // or resume.
                switch (mFileDownloadInfo.state) {
                    case NOT_DOWNLOAD:
                    case DELETED:
                    case DOWNLOAD_CANCEL:
                    case DOWNLOAD_ERROR:
                        startToDownload();
                        break;
                    case DOWNLOADED:
                    case DOWNLOAD_SUCCESS:
                        if (attachFile != null) {
                            openFile(fileName, attachFile.getAbsolutePath());
                        }

                        break;
                    case DOWNLOADING:
                        // The state becomes DOWNLOAD_PAUSE before the pause request, so progress
                        // events arriving afterwards are dropped by onEventMainThread.
                        mFileDownloadInfo.state = DOWNLOAD_PAUSE;
                        IMTask.IMLibApi.pauseDownloadMediaFile(pinAttachmentInfo.getUid() != null ? pinAttachmentInfo.getUid() : "", null);
                        downloadButton.setText(getResources().getString(io.rong.imkit.R.string.rc_ac_file_preview_download_resume));
                        // The shown size prefers the exact finished byte count from the progress
                        // record; otherwise it is estimated from the last percentage, as in
                        // refreshDownloadState.
                        info = getFileInfo();

                        if (info != null) {
                            downloadedFileLength = info.getFinished();
                        } else {
                            downloadedFileLength = (long) (pinAttachmentInfo.getSize() * ((double) mFileDownloadInfo.progress / 100.0) + 0.5);
                        }

                        fileSizeView.setText(getString(io.rong.imkit.R.string.rc_ac_file_download_progress_pause, FileTypeUtils.formatFileSize(downloadedFileLength),
                                FileTypeUtils.formatFileSize(pinAttachmentInfo.getSize())));
                        break;
                    case DOWNLOAD_PAUSE:
                        // Resuming is refused while the IM connection reports no network, which
                        // leaves the state at DOWNLOAD_PAUSE.
                        if (RongIM.getInstance().getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE) {
                            Toast.makeText(PinAttachPreviewActivity.this, getString(io.rong.imkit.R.string.rc_notice_network_unavailable), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        mFileDownloadInfo.state = DOWNLOADING;
                        downloadFile();

                        downloadButton.setText(getResources().getString(io.rong.imkit.R.string.rc_cancel));

                        break;
                    default:
                        break;
                }
            }
        });

        // Cancels the request for the attachment URL and deletes the file named fileName in Utils'
        // download directory. The views reset only when that delete succeeds, and
        // mFileDownloadInfo.state is left unchanged.
        cancelDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThemeTask.getInstance().cancelRequest(pinAttachmentInfo.getAttachUrl());
                File file = new File(Utils.getAttachDownloadDir(getApplicationContext()), fileName);

                if (file.delete()) {
                    progressBar.setProgress(0);
                    downloadButton.setVisibility(View.VISIBLE);
                    downloadButtonContainer.setVisibility(View.VISIBLE);
                    downloadingView.setVisibility(View.GONE);
                    downloadButton.setText(getString(R.string.rce_pin_file_download_btn));
                }
            }
        });

        // Zooms only when the name is an image type and its file is known to be on disk.
        fileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (cn.rongcloud.rce.kit.ui.utils.FileUtils.isImageFile(fileName) && isDownloaded) {
                    zoomImageFromThumb(fileImage, expandedImageView);
                }
            }
        });
    }

    /**
     * Requires pinAttachmentInfo to be non-null, and titleBar to have been set by
     * onCreateActionBar. attachFile uses the saved name when there is one; otherwise it uses
     * fileName, but only while pinUid is null, else it keeps its previous value. If that file
     * exists, the button reads "open file".
     */
    private void setAttachInfo() {
        pausedPath = FileUtils.getTempFilePath(this, pinAttachmentInfo.getUid() != null ? pinAttachmentInfo.getUid() : "");
        fileName = pinAttachmentInfo.getName();
        fileImage.setAvatar(null, cn.rongcloud.rce.kit.ui.utils.FileUtils.getLargeIconByFileType(fileName));
        fileNameView.setText(fileName);
        fileSizeView.setText(cn.rongcloud.rce.kit.ui.utils.FileUtils.formatFileSize(pinAttachmentInfo.getSize()));
        filePath = cn.rongcloud.rce.kit.ui.utils.FileUtils.getAttachDownloadDir(this);
        savedName = pinAttachmentInfo.getSavedName();
        try {
            if (savedName != null) {
                attachFile = new File(filePath, savedName != null ? savedName : fileName);

            } else if (pinUid == null) {
                attachFile = new File(filePath, savedName != null ? savedName : fileName);
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

        if (attachFile != null && attachFile.exists()) {
            downloadButton.setText(getString(R.string.rce_pin_attach_preview_open_file));

            // An existing image shows its own thumbnail in place of the file-type icon; a null
            // bitmap keeps the icon.
            if (cn.rongcloud.rce.kit.ui.utils.FileUtils.isImageFile(fileName)) {
                isDownloaded = true;
                Bitmap bitmap = PhotoUtils.getRotateBitmap(Uri.parse("file://" + attachFile.getAbsolutePath()), this, (int) getResources().getDimension(R.dimen.rce_dimen_size_120), (int) getResources().getDimension(R.dimen.rce_dimen_size_120));

                if (bitmap != null) {
                    fileImage.setImageBitmap(bitmap);
                }
            }
        }

        titleBar.setTitle(fileName);
    }

    /**
     * Tries openInsidePreview first. Other types get the intent from FileTypeUtils with read
     * permission granted, and a missing intent or a failed start shows the "can not open file"
     * toast.
     */
    public void openFile(String fileName, String filePath) {
        if (!openInsidePreview(fileName, filePath)) {
            Intent intent = FileTypeUtils.getOpenFileIntent(fileName, filePath);

            if (intent != null) {
                try {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    this.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(this, this.getString(io.rong.imkit.R.string.rc_ac_file_preview_can_not_open_file), Toast.LENGTH_SHORT).show();
                }

            } else {
                try {
                    Toast.makeText(this, this.getString(io.rong.imkit.R.string.rc_ac_file_preview_can_not_open_file), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(this, this.getString(io.rong.imkit.R.string.rc_ac_file_preview_can_not_open_file), Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    /**
     * Returns true when it handled the file itself: .txt opens in RongWebviewActivity with the
     * file passed as the url extra, and .apk launches the installer. Any other suffix returns
     * false so openFile falls back. A missing .apk shows a toast and returns false, so openFile
     * then also tries the generic intent.
     */
    protected boolean openInsidePreview(String fileName, String filePath) {

        if (filePath.endsWith(TXT_FILE)) {
            Intent intent = new Intent(this, RongWebviewActivity.class);
            intent.setPackage(this.getPackageName());

            if (Build.VERSION.SDK_INT >= 24) {
                Uri fileUri = FileProvider.getUriForFile(RongContext.getInstance(), RongContext.getInstance().getApplicationContext().getPackageName() + RongContext.getInstance().getResources().getString(io.rong.imkit.R.string.rc_authorities_fileprovider), new File(filePath));
                intent.putExtra("url", fileUri.toString());

            } else {
                intent.putExtra("url", "file://" + filePath);
            }

            intent.putExtra("title", fileName);
            this.startActivity(intent);

        } else if (filePath.endsWith(APK_FILE)) {
            File file = new File(filePath);

            if (!file.exists()) {
                Toast.makeText(this, getString(io.rong.imkit.R.string.rc_file_not_exist), Toast.LENGTH_SHORT).show();
                return false;
            }

            if (Build.VERSION.SDK_INT >= 24) {
                Uri uri;

                try {
                    uri = FileProvider.getUriForFile(this, this.getPackageName() + getString(io.rong.imkit.R.string.rc_authorities_fileprovider), file);

                } catch (Exception e) {
                    // Failing to build the URI is rethrown unchecked, with a message pointing at
                    // the FileProvider declaration in the manifest.
                    throw new RuntimeException("Please check IMKit Manifest FileProvider config.");
                }

                Intent intent = new Intent(android.content.Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                this.startActivity(intent);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Before API 24 the plain file URI is used and the installer starts in a new task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                this.startActivity(intent);
            }

        } else {
            return false;
        }

        return true;
    }

    /**
     * Keeps the action bar so that setAttachInfo can set the title and the zoom can hide and
     * restore it; the option item is hidden.
     */
    @Override
    public void onCreateActionBar(BaseActivity.ActionBar actionBar) {
        titleBar = actionBar;
        titleBar.setOptionVisible(View.GONE);
    }

    /**
     * Handles PinEvent.PinAttachEvent state 1 (progress) and state 2 (finished) with no uid check.
     * Only views change here, never mFileDownloadInfo.state, and on finish attachFile is rebuilt
     * from fileName rather than savedName.
     */
    public final void onEventMainThread(PinEvent.PinAttachEvent event) {

        switch (event.getState()) {
            // download in progress
            case PinConstant.ATTACH_DOWNLOADING:
                // Progress is applied only when all four views have been found.
                if (progressBar != null && downloadButton != null && downloadButtonContainer != null && downloadingView != null) {
                    downloadButton.setVisibility(View.GONE);
                    downloadButtonContainer.setVisibility(View.GONE);
                    downloadingView.setVisibility(View.VISIBLE);
                    progressBar.setProgress(event.getProgress());
                }

                break;
            // download finished
            case PinConstant.ATTACH_DOWNLOADED:
                downloadButton.setVisibility(View.VISIBLE);
                downloadButtonContainer.setVisibility(View.VISIBLE);
                downloadingView.setVisibility(View.GONE);
                downloadButton.setText(getString(R.string.rce_pin_attach_preview_open_file));

                try {
                    attachFile = new File(filePath, fileName);

                    if (cn.rongcloud.rce.kit.ui.utils.FileUtils.isImageFile(fileName)) {
                        isDownloaded = true;
                        Bitmap bitmap = PhotoUtils.getRotateBitmap(Uri.parse("file://" + attachFile.getAbsolutePath()), this, (int) getResources().getDimension(R.dimen.rce_dimen_size_120), (int) getResources().getDimension(R.dimen.rce_dimen_size_120));
                        fileImage.setImageBitmap(bitmap);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            default:
                break;
        }
    }

    /**
     * Decodes the full image at screen size on the background handler, then on the UI handler
     * animates expandedImageView from the thumbnail's bounds to contentContainer's bounds while
     * hiding the rest of the screen. Any zoom still running is cancelled first. Tapping the
     * expanded image or pressing back restores the screen.
     */
    private void zoomImageFromThumb(final ImageView ivAttach, final ImageView expandedImageView) {

        if (currentAnimator != null) {
            currentAnimator.cancel();
        }


        TaskManager.getInstance().getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                File file = new File(cn.rongcloud.rce.kit.ui.utils.FileUtils.getAttachDownloadDir(PinAttachPreviewActivity.this), savedName == null ? fileName : savedName);
                final Bitmap bitmap = PhotoUtils.getRotateBitmap(Uri.parse(file.getAbsolutePath()), PinAttachPreviewActivity.this, ((WindowManager) PinAttachPreviewActivity.this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth(), ((WindowManager) PinAttachPreviewActivity.this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight());
                TaskManager.getInstance().getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        expandedImageView.setImageBitmap(bitmap);
                        final Rect startBounds = new Rect();
                        final Rect finalBounds = new Rect();
                        final Point globalOffset = new Point();

                        // Both rects start in screen coordinates. Subtracting contentContainer's
                        // global offset makes the animation's X and Y values relative to that
                        // container.
                        ivAttach.getGlobalVisibleRect(startBounds);
                        contentContainer.getGlobalVisibleRect(finalBounds, globalOffset);
                        startBounds.offset(-globalOffset.x, -globalOffset.y);
                        finalBounds.offset(-globalOffset.x, -globalOffset.y);
                        float startScale;

                        // Compares aspect ratios and widens the start bounds along one axis, so
                        // the scaled image keeps the final shape. Example: start 240x240 (ratio 1)
                        // and final 1080x1920 (ratio 0.5625) take the else branch: startScale =
                        // 240/1080 ≈ 0.222, startHeight ≈ 426.7, deltaHeight ≈ 93.3. Because Rect
                        // fields are ints, the compound assignment truncates it, moving top and
                        // bottom by 93.
                        if ((float) finalBounds.width() / finalBounds.height()
                                > (float) startBounds.width() / startBounds.height()) {
                            // Extend start bounds horizontally
                            startScale = (float) startBounds.height() / finalBounds.height();
                            float startWidth = startScale * finalBounds.width();
                            float deltaWidth = (startWidth - startBounds.width()) / 2;
                            startBounds.left -= deltaWidth;
                            startBounds.right += deltaWidth;
                        } else {
                            startScale = (float) startBounds.width() / finalBounds.width();
                            float startHeight = startScale * finalBounds.height();
                            float deltaHeight = (startHeight - startBounds.height()) / 2;
                            startBounds.top -= deltaHeight;
                            startBounds.bottom += deltaHeight;
                        }

                        // The other views fade to alpha 0 instead of going GONE, so the layout
                        // stays put and restoring only needs alpha 1.
                        downloadingView.setAlpha(0f);
                        downloadButton.setAlpha(0f);
                        fileContentContainer.setAlpha(0f);
                        titleBar.setActionBarVisibility(View.GONE);

                        expandedImageView.setVisibility(View.VISIBLE);

                        // A top-left pivot makes scaling grow from the same corner that the X and
                        // Y animations move.
                        expandedImageView.setPivotX(0f);
                        expandedImageView.setPivotY(0f);

                        AnimatorSet animatorSet = new AnimatorSet();

                        animatorSet.play(ObjectAnimator
                                .ofFloat(expandedImageView, View.X, startBounds.left,
                                        finalBounds.left))
                                .with(ObjectAnimator
                                        .ofFloat(expandedImageView, View.Y, startBounds.top,
                                                finalBounds.top))
                                .with(ObjectAnimator
                                        .ofFloat(expandedImageView, View.SCALE_X, startScale, 1f))
                                .with(ObjectAnimator
                                        .ofFloat(expandedImageView, View.SCALE_Y, startScale, 1f));
                        // 200 ms with deceleration: position and scale change together, fast at
                        // first and slowing to the end.
                        animatorSet.setDuration(200);
                        animatorSet.setInterpolator(new DecelerateInterpolator());
                        animatorSet.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                currentAnimator = null;
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                currentAnimator = null;
                            }
                        });

                        animatorSet.start();
                        // Stored after start so that a later zoom can cancel it; the listener
                        // clears it in both the end and the cancel case.
                        currentAnimator = animatorSet;

                        // Undoes the hiding above; this matches the restore steps in
                        // onBackPressed.
                        expandedImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                downloadingView.setAlpha(1f);
                                downloadButton.setAlpha(1f);
                                fileContentContainer.setAlpha(1f);
                                titleBar.setActionBarVisibility(View.VISIBLE);
                                expandedImageView.setVisibility(View.GONE);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Back first closes an expanded image and restores the hidden views; it only finishes the
     * activity when no image is expanded.
     */
    @Override
    public void onBackPressed() {

        if (expandedImageView != null && expandedImageView.getVisibility() == View.VISIBLE) {
            downloadingView.setAlpha(1f);
            downloadButton.setAlpha(1f);
            fileContentContainer.setAlpha(1f);
            titleBar.setActionBarVisibility(View.VISIBLE);
            expandedImageView.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }

    }

    /**
     * state holds one of the state constants above and starts at 0 (NOT_DOWNLOAD). progress is a
     * percentage from 0 to 100 that refreshDownloadState turns into a byte estimate.
     */
    public class FileDownloadInfo {
        public int state;
        public String path;
        public int progress;
    }
}
