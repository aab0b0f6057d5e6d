// Stand-in for the IM SDK's image target, written from this app's calls; it is
// Universal-Image-Loader's.
package io.rong.imageloader.core.imageaware;

public interface ImageAware extends com.nostra13.universalimageloader.core.imageaware.ImageAware {
}
