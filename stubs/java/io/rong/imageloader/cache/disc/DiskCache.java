// Stand-in for the IM SDK's image disk cache, written from this app's calls; hands on to
// Universal-Image-Loader's disk cache.
package io.rong.imageloader.cache.disc;

import java.io.File;

public interface DiskCache {
    /** The cached file of the image at the uri, or null when it is not cached. */
    File get(String imageUri);
}
