// Stand-in for the IM SDK's image display options, written from this app's calls; wraps
// Universal-Image-Loader's.
package io.rong.imageloader.core;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import io.rong.imageloader.core.assist.ImageScaleType;
import io.rong.imageloader.core.display.BitmapDisplayer;

public class DisplayImageOptions {
    final com.nostra13.universalimageloader.core.DisplayImageOptions options;

    private DisplayImageOptions(com.nostra13.universalimageloader.core.DisplayImageOptions options) {
        this.options = options;
    }

    /**
     * Only some of Universal-Image-Loader's builder methods are passed through;
     * showImageForEmptyUri, for one, takes only a Drawable here, while the library's builder also
     * takes a resource id.
     */
    public static class Builder {
        private final com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder =
                new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();

        public Builder showImageOnLoading(int imageRes) {
            builder.showImageOnLoading(imageRes);
            return this;
        }

        public Builder showImageOnLoading(Drawable drawable) {
            builder.showImageOnLoading(drawable);
            return this;
        }

        public Builder showImageForEmptyUri(Drawable drawable) {
            builder.showImageForEmptyUri(drawable);
            return this;
        }

        public Builder showImageOnFail(int imageRes) {
            builder.showImageOnFail(imageRes);
            return this;
        }

        public Builder showImageOnFail(Drawable drawable) {
            builder.showImageOnFail(drawable);
            return this;
        }

        public Builder resetViewBeforeLoading(boolean reset) {
            builder.resetViewBeforeLoading(reset);
            return this;
        }

        public Builder cacheInMemory(boolean cache) {
            builder.cacheInMemory(cache);
            return this;
        }

        public Builder cacheOnDisk(boolean cache) {
            builder.cacheOnDisk(cache);
            return this;
        }

        public Builder bitmapConfig(Bitmap.Config config) {
            builder.bitmapConfig(config);
            return this;
        }

        public Builder imageScaleType(ImageScaleType type) {
            builder.imageScaleType(type.toLibrary());
            return this;
        }

        public Builder considerExifParams(boolean consider) {
            builder.considerExifParams(consider);
            return this;
        }

        public Builder displayer(BitmapDisplayer displayer) {
            builder.displayer(displayer);
            return this;
        }

        public Builder handler(Handler handler) {
            builder.handler(handler);
            return this;
        }

        public DisplayImageOptions build() {
            return new DisplayImageOptions(builder.build());
        }
    }
}
