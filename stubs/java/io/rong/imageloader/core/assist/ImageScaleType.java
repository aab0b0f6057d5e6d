// Stand-in for the IM SDK's image scale types, written from this app's calls; each maps onto
// Universal-Image-Loader's type of the same name.
package io.rong.imageloader.core.assist;

public enum ImageScaleType {
    NONE, IN_SAMPLE_POWER_OF_2;

    public com.nostra13.universalimageloader.core.assist.ImageScaleType toLibrary() {
        return com.nostra13.universalimageloader.core.assist.ImageScaleType.valueOf(name());
    }
}
