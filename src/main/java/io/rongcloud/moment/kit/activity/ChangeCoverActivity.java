/*
 * Lets the user pick a photo from the gallery or take one with the camera, then uploads it as the
 * new cover and announces the resulting URL. Camera results arrive under request code 0 and
 * gallery picks under 1; a gallery pick goes through cropPhoto, and code 3 then uploads
 * croppedFile. Every path ends in uploadCoverImage, which runs UploadFileService on a new thread
 * with the uploadImageListener built in onCreate. A successful upload posts a ChangedCoverEvent on
 * EventBus and closes the screen 1.5 seconds later. The compressed and cropped temporary files are
 * kept in fields so that onDestroy can delete them.
 */
package io.rongcloud.moment.kit.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.rongcloud.rce.kit.ui.widget.LoadingDialog;

import io.rong.eventbus.EventBus;
import io.rongcloud.moment.R;
import io.rongcloud.moment.kit.Const;
import io.rongcloud.moment.kit.Event;
import io.rongcloud.moment.kit.utils.CheckPermissionUtils;
import io.rongcloud.moment.kit.utils.PhotoUtils;
import io.rongcloud.moment.kit.utils.SystemUtils;
import io.rongcloud.moment.lib.executor.uploadfile.UploadFileService;
import io.rongcloud.moment.lib.executor.uploadfile.UploadImageListener;
import io.rongcloud.moment.lib.utils.MediaUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 更换封面图
 */
public class ChangeCoverActivity extends BaseActivity {

    private static final String TAG = ChangeCoverActivity.class.getSimpleName();

    private PhotoUtils photosUtils;
    private LoadingDialog mLoadingDialog;
    private UploadImageListener uploadImageListener;
    private File compressedFile; // 压缩过的file文件
    /**
     * Set during the gallery result and read again when result code 3 arrives. Deleted in
     * onDestroy together with compressedFile.
     */
    private File croppedFile;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rcm_activity_change_cover);
        if (savedInstanceState != null) {
            String croppedPath = savedInstanceState.getString("cropped_file_path");
            if (croppedPath != null) {
                croppedFile = new File(croppedPath);
            }
        }
        ImageButton btnBack = findViewById(R.id.btn_back);
        TextView title = findViewById(R.id.title);
        title.setText(R.string.rc_moment_change_cover);
        TextView tvSelectPhoto = findViewById(R.id.tv_select_photo);
        TextView tvTakePhoto = findViewById(R.id.tv_take_photo);
        photosUtils = new PhotoUtils(ChangeCoverActivity.this);

        mLoadingDialog = LoadingDialog.create(this)
                .setDetailLabel(getResources().getString(R.string.rc_moment_loading))
                .setCancellable(false);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvSelectPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkPermissions()) {
                    // Limits the gallery to a single image; request code 1 is handled by case 1 of
                    // onActivityResult.
                    photosUtils.setMaxCount(1);
                    photosUtils.requestSelectPictures(Const.REQUEST_CODE_SELECT_PHOTO);
                }
            }
        });

        tvTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkPermissions()) {
                    // Request code 0 is handled by case 0, which reads the photo URI back from
                    // photosUtils rather than from the result intent.
                    photosUtils.requestCamera(Const.REQUEST_CODE_TAKE_PHOTO);
                }
            }
        });

        uploadImageListener = new UploadImageListener() {
            @Override
            public void uploadImageCallback(final List<String> images) {
                // A null or empty list means the upload gave no URL, so the failure toast is
                // shown. Only the first URL is used, because exactly one image is ever uploaded.
                if (images != null && images.size() > 0) {
                    Event.ChangedCoverEvent coverEvent = new Event.ChangedCoverEvent();
                    coverEvent.coverUrl = images.get(0);
                    // Tells subscribers which moment list asked for the change; it is false when
                    // the extra is absent.
                    coverEvent.isPrivateActivity = getIntent().getBooleanExtra("change_cover_from_private_moment_list_activity", false);
                    EventBus.getDefault().post(coverEvent);
                    // Posting to a Handler on the main looper makes finish run on the UI thread
                    // after 1500 ms. On this path the loading dialog is not dismissed, so it stays
                    // up until the activity closes.
                    new Handler(getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 1500);
                } else {
                    mLoadingDialog.dismiss();
                    SystemUtils.showMomentToast(ChangeCoverActivity.this, getResources().getString(R.string.rc_moment_change_cover_failed));
                }
            }

            @Override
            public void onError(int errorCode) {
                // Only hides the dialog; the error code is not shown to the user.
                mLoadingDialog.dismiss();
            }
        };
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (croppedFile != null) {
            outState.putString("cropped_file_path", croppedFile.getAbsolutePath());
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the temporary files made by compression and cropping, whichever of them exist.
        if (compressedFile != null && compressedFile.exists()) {
            compressedFile.delete();
        }
        if (croppedFile != null && croppedFile.exists()) {
            croppedFile.delete();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != RESULT_OK) return;
        switch (requestCode) {
            case Const.REQUEST_CODE_TAKE_PHOTO:
                Uri uri = photosUtils.getTakePhotoUri();
                if (uri != null) {
                    // Resolves the content URI to a real file path. An existing file is uploaded
                    // with compression.
                    File file = new File(MediaUtils.getFilePathFromContentUri(uri, getContentResolver()));
                    if (file.exists()) {
                        uploadCoverImage(file.getAbsolutePath(), true);
                    }
                }
                break;

            case Const.REQUEST_CODE_SELECT_PHOTO:
                // The picker returns URI strings; only the first is cropped.
                ArrayList<String> list = data.getStringArrayListExtra("key_select_images");
                if (list != null && list.size() > 0) {
                    // croppedFile 必须要作为全局变量，否则无法在裁剪结束时拿到该文件
                    croppedFile = photosUtils.cropPhoto(this, Uri.parse(list.get(0)));
                    // 如果返回 croppedFile 为空, 上传原图
                    if (croppedFile == null) {
                        // When no crop file is produced, the originally picked image is uploaded
                        // with compression instead.
                        uploadCoverImage(list.get(0), true);
                        break;
                    }
                }
                break;
            case Const.REQUEST_CODE_CROP_IMAGE:
                // The crop result is uploaded as it is, without compression. uploadCoverImage then
                // reads croppedFile directly.
                uploadCoverImage(croppedFile.getAbsolutePath(), false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 104 is the code used by checkPermissions.
        if (requestCode == Const.REQUEST_CODE_PERMISSION) {
            if (!CheckPermissionUtils.allPermissionGranted(grantResults)) {
                List<String> permissionsNeverAsk = new ArrayList<>();
                for (String ps : permissions) {
                    // If the system says no rationale should be shown for a denied permission, it
                    // is treated as permanently refused. Only such permissions lead to the
                    // settings prompt.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, ps)) {
                        permissionsNeverAsk.add(ps);
                    }
                }
                if (permissionsNeverAsk.size() > 0) {
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                                    // Opens the app's system settings page. Its result comes back
                                    // under 104, which onActivityResult treats as the default case
                                    // and ignores.
                                    startActivityForResult(intent, requestCode);
                                    break;
                                default:
                                    break;
                            }
                        }
                    };

                    CheckPermissionUtils.showPermissionAlert(
                            this,
                            getResources().getString(R.string.rc_moment_grant_permissions) +
                                    CheckPermissionUtils.getNotGrantedPermissionMsg(this, permissionsNeverAsk),
                            listener);
                }
            }
        }
    }


    private boolean checkPermissions() {
        // The result gates both click handlers, and 104 ties the grant result back to
        // onRequestPermissionsResult.
        return CheckPermissionUtils.requestPermissions(this,
                new String[]{
                        "android.permission.CAMERA",
                        "android.permission.WRITE_EXTERNAL_STORAGE",
                        "android.permission.READ_EXTERNAL_STORAGE",
                },
                Const.REQUEST_CODE_PERMISSION);
    }

    private void uploadCoverImage(final String imagePath, boolean isCompress) {
        String coverUrl;
        // An empty path does nothing at all: no dialog and no toast.
        if (!TextUtils.isEmpty(imagePath)) {
            if (SystemUtils.isNetworkConnected(this)) {
                mLoadingDialog.show();
                // With compression, the image is compressed to a new content URI and its file is
                // kept in compressedFile so it can be deleted later; that file is then turned back
                // into a content URI. Without compression, croppedFile is used and imagePath is
                // ignored.
                if (isCompress) {
                    String compressedUri = MediaUtils.compressImage(Uri.parse(imagePath), getContentResolver());
                    compressedFile = new File(MediaUtils.getFilePathFromContentUri(Uri.parse(compressedUri), getContentResolver()));
                    coverUrl = MediaUtils.getImageContentUri(ChangeCoverActivity.this, compressedFile).toString();
                } else {
                    coverUrl = MediaUtils.getImageContentUri(ChangeCoverActivity.this, croppedFile).toString();
                }
                UploadFileService task = new UploadFileService(getApplicationContext(), Collections.singletonList(coverUrl), uploadImageListener);
                // The upload runs off the UI thread, and its outcome arrives only through
                // uploadImageListener.
                new Thread(task).start();
            } else {
                mLoadingDialog.dismiss();
                SystemUtils.showMomentToast(this, getResources().getString(R.string.rc_moment_network_error));
            }
        }
    }
}
