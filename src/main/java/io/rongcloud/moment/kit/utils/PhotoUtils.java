package io.rongcloud.moment.kit.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import io.rongcloud.moment.R;
import io.rongcloud.moment.kit.Const;
import io.rongcloud.moment.kit.activity.SelectPicturesActivity;
import io.rongcloud.moment.kit.views.dialogs.ItemListDialog;

import java.io.File;

/**
 * Gets pictures for the moment screens: from the camera, from the album picker
 * (SelectPicturesActivity, up to maxCount pictures) and through the system crop screen. Results
 * come back to the activity under Const.REQUEST_CODE_TAKE_PHOTO, REQUEST_CODE_SELECT_PHOTO and
 * REQUEST_CODE_CROP_IMAGE unless the caller gives other codes.
 */
public class PhotoUtils {
    private final Activity activity;
    private int maxCount = 9;
    private Uri takePhotoUri;

    public PhotoUtils(Activity activity) {
        this.activity = activity;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    /**
     * Asks whether to take a photo or to pick from the album.
     */
    public void showGetMediaDialog() {
        ItemListDialog dialog = new ItemListDialog();
        dialog.addItem(activity.getString(R.string.rc_moment_take_photo), new ItemListDialog.OnDialogItemClickListener() {
            @Override
            public void onItemClick() {
                requestCamera(Const.REQUEST_CODE_TAKE_PHOTO);
            }
        });
        dialog.addItem(activity.getString(R.string.rc_moment_select_from_album), new ItemListDialog.OnDialogItemClickListener() {
            @Override
            public void onItemClick() {
                requestSelectPictures(Const.REQUEST_CODE_SELECT_PHOTO);
            }
        });
        dialog.show(activity.getFragmentManager(), "");
    }

    /**
     * Starts the camera writing into a new media-store entry; its content uri is kept for
     * getTakePhotoUri. Nothing starts when the device has no camera app.
     */
    public void requestCamera(int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            SystemUtils.showMomentToast(activity, activity.getString(R.string.rc_moment_no_camera));
            return;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        takePhotoUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (takePhotoUri == null) {
            return;
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, takePhotoUri);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the album picker; it returns the picked content uris under Const.KEY_SELECTED_IMAGES.
     */
    public void requestSelectPictures(int requestCode) {
        Intent intent = new Intent(activity, SelectPicturesActivity.class);
        intent.putExtra(Const.MAX_CHECKED_SIZE, maxCount);
        activity.startActivityForResult(intent, requestCode);
    }

    public Uri getTakePhotoUri() {
        return takePhotoUri;
    }

    /**
     * Starts the system crop screen (square output) under Const.REQUEST_CODE_CROP_IMAGE and returns
     * the file it writes, or null when no crop screen exists, in which case the caller uses the
     * picture uncropped.
     */
    public File cropPhoto(Activity activity, Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return null;
        }
        File croppedFile = new File(activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir(),
                "crop_" + System.currentTimeMillis() + ".jpg");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        Uri cropOutput = FileProvider.getUriForFile(activity, activity.getPackageName() + ".FileProvider", croppedFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropOutput);
        intent.putExtra("outputFormat", "JPEG");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        for (ResolveInfo info : activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            activity.grantUriPermission(info.activityInfo.packageName, cropOutput,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        activity.startActivityForResult(intent, Const.REQUEST_CODE_CROP_IMAGE);
        return croppedFile;
    }
}
