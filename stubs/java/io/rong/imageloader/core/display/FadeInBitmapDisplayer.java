// Stand-in for the IM SDK's fade-in displayer, written from this app's calls; it is
// Universal-Image-Loader's.
package io.rong.imageloader.core.display;

public class FadeInBitmapDisplayer extends com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer
        implements BitmapDisplayer {
    public FadeInBitmapDisplayer(int durationMillis) {
        super(durationMillis);
    }
}
