// Stand-in for the IM SDK's bitmap displayer, written from this app's calls; it is
// Universal-Image-Loader's.
package io.rong.imageloader.core.display;

public interface BitmapDisplayer extends com.nostra13.universalimageloader.core.display.BitmapDisplayer {
}
