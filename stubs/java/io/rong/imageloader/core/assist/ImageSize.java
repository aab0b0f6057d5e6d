// Stand-in for the IM SDK's image size, written from this app's calls; it is Universal-Image-Loader's.
package io.rong.imageloader.core.assist;

public class ImageSize extends com.nostra13.universalimageloader.core.assist.ImageSize {
    public ImageSize(int width, int height) {
        super(width, height);
    }
}
