// Stand-in for the IM SDK's rounded-corner displayer, written from this app's calls; it is
// Universal-Image-Loader's.
package io.rong.imageloader.core.display;

public class RoundedBitmapDisplayer extends com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer
        implements BitmapDisplayer {
    public RoundedBitmapDisplayer(int cornerRadiusPixels) {
        super(cornerRadiusPixels);
    }
}
