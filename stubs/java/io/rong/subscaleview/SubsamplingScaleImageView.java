// Stand-in for the IM SDK's large-image view, written from this app's calls; hands on to
// subsampling-scale-image-view 3.10.0.
package io.rong.subscaleview;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;

import com.davemorrissey.labs.subscaleview.ImageSource;

public class SubsamplingScaleImageView extends com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView {
    private Uri fileUri;

    public SubsamplingScaleImageView(Context context) {
        super(context);
    }

    public SubsamplingScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the bitmap; the uri names the file it came from. */
    public void setBitmapAndFileUri(Bitmap bitmap, Uri uri) {
        fileUri = uri;
        if (bitmap != null) {
            setImage(ImageSource.bitmap(bitmap));
        } else if (uri != null) {
            setImage(ImageSource.uri(uri));
        }
    }

    public Uri getFileUri() {
        return fileUri;
    }
}
