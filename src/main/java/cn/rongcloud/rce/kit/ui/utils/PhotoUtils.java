/*
 * Drives a photo flow that spans activity results. takePicture or selectPicture launches a system
 * screen, and the host must pass its onActivityResult here so the request code picks the next
 * step. The state between calls lives in outputUri and sourceUri: each is set before the camera or
 * crop is launched and read back when that screen returns. So the instance that started the flow
 * must get the result, or have its output uri put back with setOutputUri. Files go to a "photo"
 * cache folder. Static helpers decode images downsampled and turned upright, and
 * compressImageFromUri writes a size-capped JPEG.
 */
package cn.rongcloud.rce.kit.ui.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes or picks a photo for the caller. Results come back through the activity's
 * onActivityResult, which hands them here: {@link #INTENT_TAKE} (camera) and
 * {@link #INTENT_SELECT} (album) lead to a square crop ({@link #INTENT_CROP}), whose file goes to
 * the listener. In pin mode a picked photo goes to the listener as it is.
 */
public class PhotoUtils {

    /**
     * onActivityResult dispatches on these codes. A host that reuses these values for its own
     * requests would have those results handled here as well.
     */
    public static final int INTENT_CROP = 2;
    public static final int INTENT_TAKE = 3;
    public static final int INTENT_SELECT = 4;

    /**
     * onPhotoResult gets the file to use, then the image it came from. onPhotoCancel covers a
     * cancelled screen, a missing app, an empty pick or a failed copy.
     */
    public interface OnPhotoResultListener {
        void onPhotoResult(Uri uri, Uri sourceUri);

        void onPhotoCancel();
    }

    private final OnPhotoResultListener listener;
    /**
     * Read only in onActivityResult, so changing it after a crop was launched does not affect that
     * crop.
     */
    private boolean pinSelect;
    private String name;
    private String targetId;
    /**
     * The file the camera or the crop writes to; also the file that is finally uploaded.
     */
    private Uri outputUri;
    /**
     * Set only by cropPhoto, and passed as onPhotoResult's second argument on the crop paths.
     */
    private Uri sourceUri;

    public PhotoUtils(OnPhotoResultListener listener) {
        this.listener = listener;
    }

    public void setPinSelect(boolean pinSelect) {
        this.pinSelect = pinSelect;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    /**
     * Exposed so a host can keep the pending file and hand it to a new instance before the result
     * arrives; the INTENT_TAKE and INTENT_CROP branches read it.
     */
    public Uri getOutputUri() {
        return outputUri;
    }

    public void setOutputUri(Uri uri) {
        this.outputUri = uri;
    }

    private File newPhotoFile(Context context, String suffix) {
        // Falls back to the internal cache dir when getExternalCacheDir returns null, for example
        // when shared storage is not mounted.
        File dir = new File(context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir(), "photo");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // name wins over targetId, and the time in milliseconds is used only when both are empty.
        // Example: name empty, targetId "g7" and suffix "_crop" give photo/g7_crop.jpg. A fixed
        // base means a later photo for the same target overwrites the earlier file.
        String base = !TextUtils.isEmpty(name) ? name : !TextUtils.isEmpty(targetId) ? targetId : String.valueOf(System.currentTimeMillis());
        return new File(dir, base + suffix + ".jpg");
    }

    public void takePicture(Activity activity) {
        File file = newPhotoFile(activity, "_camera");
        outputUri = Uri.fromFile(file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The authority must match a provider declared as <package>.FileProvider; getUriForFile
        // throws IllegalArgumentException for a file outside its configured paths.
        Uri contentUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".FileProvider", file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivityForResult(intent, INTENT_TAKE);
        } catch (ActivityNotFoundException e) {
            // No camera app: reported as a cancel so the caller still hears back.
            listener.onPhotoCancel();
        }
    }

    public void selectPicture(Activity activity) {
        // The result arrives as INTENT_SELECT, with the picked uri in data.getData().
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        try {
            activity.startActivityForResult(intent, INTENT_SELECT);
        } catch (ActivityNotFoundException e) {
            listener.onPhotoCancel();
        }
    }

    /**
     * Asks the system crop screen for a square copy; without one the photo is copied as it is.
     */
    private void cropPhoto(Activity activity, Uri source) {
        // Stored before launching so the INTENT_CROP branch can report it when the crop screen
        // returns.
        sourceUri = source;
        File file = newPhotoFile(activity, "_crop");
        outputUri = Uri.fromFile(file);
        String authority = activity.getPackageName() + ".FileProvider";
        Uri cropOutput = FileProvider.getUriForFile(activity, authority, file);
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType("file".equalsIgnoreCase(source.getScheme())
                ? FileProvider.getUriForFile(activity, authority, new File(source.getPath())) : source, "image/*");
        // These extras ask crop activities for a 1:1 aspect and a 320 by 320 result, written to
        // EXTRA_OUTPUT rather than returned inside the result intent.
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 320);
        intent.putExtra("outputY", 320);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropOutput);
        // The intent flag grants access to the data uri only, so the output uri is granted
        // separately below.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            // Every matching activity's package gets write access to the output uri, because
            // whichever one the user chooses must write the cropped file there.
            for (ResolveInfo info : activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                activity.grantUriPermission(info.activityInfo.packageName, cropOutput,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            // The result comes back through onActivityResult with INTENT_CROP.
            activity.startActivityForResult(intent, INTENT_CROP);
            return;
        }
        if (copy(activity, source, file)) {
            listener.onPhotoResult(outputUri, sourceUri);
        } else {
            listener.onPhotoCancel();
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Any non-OK result reports a cancel, whatever the request code, including codes this
        // class does not own.
        if (resultCode != Activity.RESULT_OK) {
            listener.onPhotoCancel();
            return;
        }
        switch (requestCode) {
            case INTENT_TAKE:
                if (pinSelect) {
                    // The camera file is reported for both uris, and no _crop file is made.
                    listener.onPhotoResult(outputUri, outputUri);
                } else {
                    cropPhoto(activity, outputUri);
                }
                break;
            case INTENT_SELECT:
                // A null intent and an intent without a uri both count as a cancel.
                Uri picked = data == null ? null : data.getData();
                if (picked == null) {
                    listener.onPhotoCancel();
                } else if (pinSelect) {
                    listener.onPhotoResult(picked, picked);
                } else {
                    cropPhoto(activity, picked);
                }
                break;
            case INTENT_CROP:
                // outputUri is null only if nothing set it on this instance. The file itself is
                // not checked here; UploadPortraitUtil.upload checks that it exists before
                // uploading.
                if (outputUri != null) {
                    listener.onPhotoResult(outputUri, sourceUri);
                } else {
                    listener.onPhotoCancel();
                }
                break;
            // Unknown request codes get no callback.
            default:
                break;
        }
    }

    /**
     * Streams the content into target in 8 KB blocks, replacing what was there. Returns false on a
     * null stream, an IOException or a SecurityException; target may then be left partly written.
     */
    private static boolean copy(Context context, Uri source, File target) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(source);
            if (in == null) {
                return false;
            }
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return true;
        } catch (IOException | SecurityException e) {
            return false;
        } finally {
            // Both streams are closed on every path, including the early return when in is null.
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Close errors are swallowed so they cannot replace the method's own result.
     */
    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Writes a copy of the image, at most 1280 pixels on its long side, as JPEG into the cache and
     * returns its path; the source path is returned when it cannot be read as an image.
     */
    public String compressImageFromUri(Activity activity, Uri uri) {
        // The decode only halves the size while both sides stay at or above 1280, so the scale
        // step below sets the exact cap. Example: 4000x3000 decodes with sample 2 to 2000x1500.
        Bitmap bitmap = getRotateBitmap(uri, activity, 1280, 1280);
        if (bitmap == null) {
            return uri.getPath();
        }
        int longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longSide > 1280) {
            // Scales the long side to 1280 and keeps the aspect: 2000x1500 becomes 1280x960, since
            // 1500*1280/2000 = 960. Math.max keeps a very thin side at 1 px, so 6000x3 gives
            // 1280x1 instead of a zero height.
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() * 1280 / longSide),
                    Math.max(1, bitmap.getHeight() * 1280 / longSide), true);
        }
        // The output keeps the source's base name with .jpg, so sources with the same name
        // overwrite each other in cache/compress. For a content uri the last path segment becomes
        // the name.
        String fileName = new File(uri.getPath()).getName();
        int dot = fileName.lastIndexOf('.');
        File dir = new File(activity.getCacheDir(), "compress");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File target = new File(dir, (dot < 0 ? fileName : fileName.substring(0, dot)) + ".jpg");
        OutputStream out = null;
        try {
            out = new FileOutputStream(target);
            // JPEG at quality 80 of 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            return target.getAbsolutePath();
        } catch (IOException e) {
            return uri.getPath();
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * 0, 0 turns off downsampling, so the image decodes at full size.
     */
    public static Bitmap getRotateBitmap(Uri uri, Context context) {
        return getRotateBitmap(uri, context, 0, 0);
    }

    /**
     * Decodes the image, scaled down by powers of two to about the requested size (0 = full
     * size), and turned upright as its EXIF orientation says; null when it cannot be decoded.
     */
    public static Bitmap getRotateBitmap(Uri uri, Context context, int reqWidth, int reqHeight) {
        if (uri == null) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions into outWidth and outHeight, without
            // allocating pixels.
            options.inJustDecodeBounds = true;
            decode(context, uri, options);
            int sample = 1;
            if (reqWidth > 0 && reqHeight > 0) {
                // Doubles sample while both halved sides still reach the request. Example:
                // 4000x3000 against 1280: 2000 and 1500 pass, so sample is 2; 1000 fails, so it
                // stops. A 5000x1000 image stays at sample 1 because its short side is already too
                // small.
                while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
                    sample *= 2;
                }
            }
            // A fresh Options object is needed because the first one still has inJustDecodeBounds
            // set.
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap bitmap = decode(context, uri, options);
            if (bitmap == null) {
                return null;
            }
            int degree = 0;
            ExifInterface exif = null;
            InputStream exifIn = null;
            try {
                // EXIF is read from the path for file uris and from a stream otherwise. The stream
                // constructor exists only from API 24, so on older versions content uris come back
                // unrotated.
                if ("file".equalsIgnoreCase(uri.getScheme())) {
                    exif = new ExifInterface(uri.getPath());
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    exifIn = context.getContentResolver().openInputStream(uri);
                    if (exifIn != null) {
                        exif = new ExifInterface(exifIn);
                    }
                }
            } finally {
                closeQuietly(exifIn);
            }
            if (exif != null) {
                // Only the three pure rotations change the result; mirrored orientations and a
                // missing tag leave the bitmap as decoded.
                int orientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    degree = 90;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    degree = 180;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    degree = 270;
                }
            }
            if (degree == 0) {
                return bitmap;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(degree);
            // Creates a new rotated bitmap; for 90 and 270 degrees the width and height swap.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (IOException | SecurityException e) {
            // An IOException from the EXIF read also lands here, so the method returns null even
            // though the bitmap had decoded.
            return null;
        }
    }

    /**
     * File uris decode by path and other uris by stream. The stream is closed whether or not
     * decoding succeeds, and openInputStream throws FileNotFoundException for a uri it cannot
     * open.
     */
    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return BitmapFactory.decodeFile(uri.getPath(), options);
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            closeQuietly(in);
        }
    }
}
