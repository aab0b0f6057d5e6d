/*
 * Displays one portrait full screen in a zoomable PhotoView, taking its URI from the
 * Const.PORTRAIT extra, and closes when the photo is tapped. A copy already in ImageLoader's disk
 * cache is decoded through AlbumBitmapCacheHelper. Otherwise ImageLoader downloads the URI,
 * caching it on disk only, and shows a default portrait if loading fails. The next open of the
 * same URI therefore takes the cached-file path.
 */
package cn.rongcloud.rce.kit.ui.contact;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseNoActionbarActivity;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.lib.log.RceLog;

import io.rong.imageloader.core.DisplayImageOptions;
import io.rong.imageloader.core.ImageLoader;
import io.rong.imageloader.core.assist.FailReason;
import io.rong.imageloader.core.imageaware.ImageViewAware;
import io.rong.imageloader.core.listener.ImageLoadingListener;
import io.rong.imkit.plugin.image.AlbumBitmapCacheHelper;
import io.rong.photoview.PhotoView;
import io.rong.photoview.PhotoViewAttacher;

import java.io.File;

public class UserBigPortraitActivity extends BaseNoActionbarActivity {
    private String portraitUri;
    private PhotoView portraitView;
    private static final String TAG = "UserBigPortraitActivity";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws at
        // runtime.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rce_activity_user_big_portrait);
        portraitUri = getIntent().getStringExtra(Const.PORTRAIT);

        portraitView = (PhotoView) findViewById(R.id.userPortrait);

        // Must follow the assignment of portraitView and portraitUri, since both are read inside.
        displayPortraitView();

        portraitView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

            @Override
            public void onPhotoTap(View view, float x, float y) {
                finish();
            }

            // Taps outside the image are ignored, so only a tap on the photo itself closes the
            // screen.
            @Override
            public void onOutsidePhotoTap() {
            }
        });
    }

    private void displayPortraitView() {
        // Looks up the disk cache by the URI string. A hit means the image was downloaded earlier,
        // for example by the options built below.
        File file = ImageLoader.getInstance().getDiskCache().get(portraitUri);
        if (file != null && file.exists()) {
            AlbumBitmapCacheHelper.getInstance().addPathToShowlist(file.getAbsolutePath());
            // The helper may return a bitmap at once or deliver it later through the callback;
            // both paths set the same view.
            Bitmap bitmap = AlbumBitmapCacheHelper.getInstance().getBitmap(file.getAbsolutePath(), 0, 0,
                    new AlbumBitmapCacheHelper.ILoadImageCallback() {
                        @Override
                        public void onLoadImageCallBack(Bitmap bitmap, String path, Object... obj) {
                            // A failed decode is only logged and the view keeps whatever it showed
                            // before.
                            if (bitmap == null) {
                                RceLog.e(TAG, "bitmap is null.");
                                return;
                            }
                            portraitView.setImageBitmap(bitmap);
                        }
                    });

            if (bitmap != null)
                portraitView.setImageBitmap(bitmap);
        } else {
            // Cache miss: ImageLoader downloads into the view and only the failure case is
            // handled. Success already displays the image through imageAware.
            ImageViewAware imageAware = new ImageViewAware(portraitView);
            ImageLoader.getInstance().displayImage(portraitUri, imageAware, createDisplayImageOptions(Uri.parse(portraitUri)),
                    new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                            RceLog.e(TAG, "onLoadingFailed");
                            portraitView.setImageResource(R.drawable.rce_default_portrait);
                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {
                        }
                    });
        }
    }

    private DisplayImageOptions createDisplayImageOptions(Uri uri) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        Drawable drawable = Drawable.createFromPath(uri.getPath());
        // With no memory cache but a disk cache, repeat views go through the disk-cache branch
        // above. RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha.
        DisplayImageOptions options = builder
                .resetViewBeforeLoading(false)//设置图片在下载前是否重置，复位
                .cacheInMemory(false)//设置下载的图片是否缓存在内存
                .cacheOnDisk(true)//设置下载的图片是否缓存在SD卡中
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageForEmptyUri(drawable)
                .showImageOnFail(drawable)
                .showImageOnLoading(drawable)
                .handler(new Handler())
                .build();
        return options;
    }
}
