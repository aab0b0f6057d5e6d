// Stand-in for the IM SDK's zoomable photo view, written from this app's calls; hands on to
// chrisbanes PhotoView 1.2.4, whose view-tap listener reports the taps beside the photo.
package io.rong.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class PhotoView extends uk.co.senab.photoview.PhotoView {
    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnPhotoTapListener(final PhotoViewAttacher.OnPhotoTapListener listener) {
        if (listener == null) {
            super.setOnPhotoTapListener(null);
            super.setOnViewTapListener(null);
            return;
        }
        super.setOnPhotoTapListener(new uk.co.senab.photoview.PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                listener.onPhotoTap(view, x, y);
            }
        });
        super.setOnViewTapListener(new uk.co.senab.photoview.PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                listener.onOutsidePhotoTap();
            }
        });
    }
}
