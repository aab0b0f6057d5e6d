/*
 * Joins a bottom menu, PhotoUtils and a file upload. showPhotoDialog offers camera or album, and
 * PhotoUtils runs the pick and crop. Each photo result it reports is uploaded through ThemeTask,
 * and the outcome reaches the upload listener on the UI thread. Cancels from PhotoUtils end the
 * flow without any callback. The pending file lives inside PhotoUtils, so getUploadFileUri and
 * setUploadFileUri read and write that same state.
 */
package cn.rongcloud.rce.kit.ui.utils;

import android.app.Activity;
import android.net.Uri;
import android.view.View;

import java.io.File;

import cn.rongcloud.rce.kit.ui.widget.BottomMenuDialog;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.ThemeTask;

/**
 * Lets the user take or choose a photo for a portrait, uploads the cropped file and reports its
 * URL. The activity hands its results for request codes 2, 3 and 4 to {@link #getPhotoUtils()}.
 */
public class UploadPortraitUtil {

    public interface onUploadPortraitListener {
        void onUploadSuccess(String portrait, String fileName);

        void onUploadFailed(RceErrorCode errorCode);
    }

    private final Activity activity;
    private final PhotoUtils photoUtils;
    private onUploadPortraitListener uploadPortraitListener;
    private BottomMenuDialog dialog;

    public UploadPortraitUtil(Activity activity) {
        this.activity = activity;
        this.photoUtils = new PhotoUtils(new PhotoUtils.OnPhotoResultListener() {
            // Only the first uri is used; the crop's source uri is ignored.
            @Override
            public void onPhotoResult(Uri uri, Uri sourceUri) {
                upload(uri);
            }

            // A cancel is not forwarded, so the upload listener hears nothing when the user backs
            // out.
            @Override
            public void onPhotoCancel() {
            }
        });
    }

    public PhotoUtils getPhotoUtils() {
        return photoUtils;
    }

    public Uri getUploadFileUri() {
        return photoUtils.getOutputUri();
    }

    public void setUploadFileUri(Uri uri) {
        photoUtils.setOutputUri(uri);
    }

    public void setUploadPortraitListener(onUploadPortraitListener listener) {
        this.uploadPortraitListener = listener;
    }

    public void showPhotoDialog() {
        // A menu still on screen is closed before a new one is built. The field then holds the
        // newest menu, which the click handlers below read and dismiss.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new BottomMenuDialog(activity);
        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                photoUtils.takePicture(activity);
            }
        });
        dialog.setMiddleListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                photoUtils.selectPicture(activity);
            }
        });
        dialog.show();
    }

    private void upload(Uri uri) {
        // A missing file, such as a crop that wrote nothing, fails with RceErrorCode.UNKNOWN
        // before any upload starts.
        if (uri == null || uri.getPath() == null || !new File(uri.getPath()).exists()) {
            if (uploadPortraitListener != null) {
                uploadPortraitListener.onUploadFailed(RceErrorCode.UNKNOWN);
            }
            return;
        }
        ThemeTask.getInstance().uploadFile(new File(uri.getPath()), new SimpleResultCallback<String>() {
            @Override
            public void onSuccessOnUiThread(String url) {
                if (uploadPortraitListener != null) {
                    // The returned URL is passed as both portrait and fileName.
                    uploadPortraitListener.onUploadSuccess(url, url);
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                super.onFailOnUiThread(errorCode);
                if (uploadPortraitListener != null) {
                    uploadPortraitListener.onUploadFailed(errorCode);
                }
            }
        });
    }
}
