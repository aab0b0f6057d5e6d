// Stand-in for the IM SDK's ImageView target, written from this app's calls; it is
// Universal-Image-Loader's.
package io.rong.imageloader.core.imageaware;

import android.widget.ImageView;

public class ImageViewAware extends com.nostra13.universalimageloader.core.imageaware.ImageViewAware
        implements ImageAware {
    public ImageViewAware(ImageView imageView) {
        super(imageView);
    }
}
