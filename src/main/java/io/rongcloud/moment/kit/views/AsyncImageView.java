/*
 * A round-corner-capable ImageView that loads remote images through the shared ImageLoader
 * singleton. The corner radius is read once from the view's XML attributes and can be replaced
 * with setRadius. Each display method builds options for the loader and then starts a load only
 * when the requested URL differs from the one stored in the view's tag. Repeated calls with the
 * same URL, such as when a list row is rebound, therefore leave the current bitmap in place.
 */
package io.rongcloud.moment.kit.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

import io.rong.imageloader.core.DisplayImageOptions;
import io.rong.imageloader.core.ImageLoader;
import io.rong.imageloader.core.assist.ImageScaleType;
import io.rong.imageloader.core.assist.ImageSize;
import io.rong.imageloader.core.display.RoundedBitmapDisplayer;
import io.rong.imageloader.core.imageaware.ImageViewAware;
import io.rongcloud.moment.R;
import io.rongcloud.moment.kit.adapter.MomentHeaderModel;

/**
 * 加载异步图片类
 */
public class AsyncImageView extends ImageView {
    /**
     * Fallback decode size in pixels for both sides, used until a sized load supplies its own.
     */
    private static final int IMAGE_SIZE = 40;
    /**
     * Set to 40x40 at construction and replaced by the sized displayImage overload, but only that
     * overload passes it to the loader.
     */
    private ImageSize mImageSize;
    /**
     * Corner radius in pixels; 0 means square corners.
     */
    private int radius;

    public AsyncImageView(Context context) {
        this(context, null);
    }

    public AsyncImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public AsyncImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray =
                context.obtainStyledAttributes(attrs, R.styleable.RcmAsyncImageView);
        // getDimension returns pixels, and the cast truncates them, so 4.5 becomes 4; when the
        // attribute is absent the radius stays 0.
        float radius = typedArray.getDimension(R.styleable.RcmAsyncImageView_radius, 0);
        this.radius = (int) radius;
        // The TypedArray must be recycled after reading, so it is released before the constructor
        // continues.
        typedArray.recycle();
        mImageSize = new ImageSize(IMAGE_SIZE, IMAGE_SIZE);
    }

    /**
     * Options are rebuilt on every display call, so a radius set through setRadius only affects
     * loads started after it.
     */
    private DisplayImageOptions createDefaultDisplayOptions(int placeHolder) {
        DisplayImageOptions.Builder displayOptionsBuild = new DisplayImageOptions.Builder();
        if (radius != 0) {
            displayOptionsBuild.displayer(new RoundedBitmapDisplayer(radius));
        }
        // A placeHolder of 0 selects the default drawable for both the loading and the failure
        // states; RGB_565 halves bitmap memory by dropping alpha, and power-of-two subsampling
        // shrinks large images while decoding.
        return displayOptionsBuild.showImageOnLoading(placeHolder == 0 ? R.drawable.rcm_default_image : placeHolder)
                .showImageOnFail(placeHolder == 0 ? R.drawable.rcm_default_image : placeHolder)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .considerExifParams(true)
                .build();
    }

    /**
     * 加载图片
     *
     * @param imageUrl 图片地址
     */
    public void displayImage(String imageUrl) {
        DisplayImageOptions displayImageOptions = createDefaultDisplayOptions(0);
        // The tag holds the last requested URL; with no tag the first load always starts, and a
        // matching URL skips the reload.
        if (getTag() == null) {
            setTag(imageUrl);
            ImageLoader.getInstance().displayImage(imageUrl, new ImageViewAware(this), displayImageOptions);
        } else if (!(((String) getTag()).equals(imageUrl))) {
            setTag(imageUrl);
            ImageLoader.getInstance().displayImage(imageUrl, new ImageViewAware(this), displayImageOptions);
        }
    }

    /**
     * 加载图片
     *
     * @param imageUrl         图片地址
     * @param width            图片宽度
     * @param height           图片高度
     */
    public void displayImage(String imageUrl, int width, int height) {
        DisplayImageOptions displayImageOptions = createDefaultDisplayOptions(0);
        // The size is stored even when the URL matches and no load starts.
        mImageSize = new ImageSize(width, height);
        if (getTag() == null) {
            setTag(imageUrl);
            ImageLoader.getInstance().displayImage(imageUrl, new ImageViewAware(this), displayImageOptions, mImageSize, null, null);
        } else if (!(((String) getTag()).equals(imageUrl))) {
            setTag(imageUrl);
            ImageLoader.getInstance().displayImage(imageUrl, new ImageViewAware(this), displayImageOptions, mImageSize, null, null);
        }
    }

    /**
     * 加载封面图片
     *
     * @param headerModel Moment 头部实体
     * @param placeHolder 占位图资源，为 0 时使用默认图片
     */
    public void displayCoverImage(MomentHeaderModel headerModel, int placeHolder) {
        DisplayImageOptions displayImageOptions = createDefaultDisplayOptions(placeHolder);
        // The cover URL goes through the same tag check, so a new placeHolder alone does not
        // trigger a reload.
        String coverUrl = headerModel.getCoverUrl();
        if (getTag() == null) {
            setTag(coverUrl);
            ImageLoader.getInstance().displayImage(coverUrl, new ImageViewAware(this), displayImageOptions);
        } else if (!(((String) getTag()).equals(coverUrl))) {
            setTag(coverUrl);
            ImageLoader.getInstance().displayImage(coverUrl, new ImageViewAware(this), displayImageOptions);
        }

    }

    /**
     * No reload is triggered here; the new radius is used only when the next display call starts a
     * load for a new URL.
     */
    public void setRadius(int radius) {
        this.radius = radius;
    }
}
