/*
 * Pages through a list of image URIs in a ViewPager, building a fresh item view for each page and
 * loading its image through the shared ImageLoader into a SubsamplingScaleImageView, with a
 * progress ring, a mask and a retry button around it. View tags carry state from binding to the
 * handlers: the item view holds its Integer position, the mask and image view hold the URI string,
 * and the retry button holds its ViewHolder. A tap on the image or the mask passes the URI to the
 * caller's listener. A long press opens a dialog whose save and forward actions turn the URI into
 * a File, taken from the disk cache, from a download or from a local content URI.
 */
package io.rongcloud.moment.kit.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import io.rong.common.RLog;
import io.rong.imageloader.core.DisplayImageOptions;
import io.rong.imageloader.core.ImageLoader;
import io.rong.imageloader.core.assist.FailReason;
import io.rong.imageloader.core.assist.ImageScaleType;
import io.rong.imageloader.core.listener.ImageLoadingListener;
import io.rong.imageloader.core.listener.ImageLoadingProgressListener;
import io.rong.subscaleview.SubsamplingScaleImageView;
import io.rongcloud.moment.R;
import io.rongcloud.moment.kit.RongMomentKit;
import io.rongcloud.moment.kit.utils.SystemUtils;
import io.rongcloud.moment.kit.views.CircleProgressView;
import io.rongcloud.moment.lib.RongMomentClient;
import io.rongcloud.moment.lib.net.MomentErrorCode;
import io.rongcloud.moment.lib.net.callback.MomentUICallback;
import io.rongcloud.moment.lib.utils.MediaUtils;

import java.io.File;
import java.util.List;

public class ScanImagePagerAdapter extends PagerAdapter implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Held by reference as passed in, and getCount reads its size on every call; entries may be
     * null, which loadImage parses as an empty URI.
     */
    private List<String> imageUris;
    private Context context;
    private OnClickListener onItemClickListener;
    private final static String TAG = ScanImagePagerAdapter.class.getSimpleName();

    public interface OnClickListener {
        void onClick(String imageUri);
    }

    public interface OnDownloadListener {
        void downloadMediaCallback(File file);
    }

    /**
     * Plain holder for one page's views; instantiateItem makes a new one per page and nothing
     * recycles it. The retry button keeps a reference to it as its tag.
     */
    public static class ViewHolder {
        SubsamplingScaleImageView subsamplingScaleImageView;
        TextView description;
        CircleProgressView progressBar;
        ImageView refreshButton;
        View viewMask;
        View itemView;
    }

    public ScanImagePagerAdapter(Context context, List<String> imageUris, OnClickListener onClickListener) {
        this.context = context;
        this.imageUris = imageUris;
        this.onItemClickListener = onClickListener;
    }

    @Override
    public int getCount() {
        return imageUris.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object here is the item view that instantiateItem returned, so it can be removed
        // directly.
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        ViewHolder holder = new ViewHolder();
        bindView(container, holder, position);
        // ViewPager expects instantiateItem to add the page to the container itself, and
        // isViewFromObject then matches the returned view by identity.
        container.addView(holder.itemView);
        return holder.itemView;
    }

    private void bindView(ViewGroup container, final ViewHolder holder, final int position) {
        // attachToRoot is false so inflate returns the item view rather than the container;
        // instantiateItem adds it afterwards.
        holder.itemView = LayoutInflater.from(context).inflate(R.layout.rcm_moment_picture_preview_pager_item, container, false);
        // Long presses on both the item view and the image view go to onLongClick, which tells
        // them apart by the type of their tag.
        holder.itemView.setOnLongClickListener(ScanImagePagerAdapter.this);
        // The position is stored on the item view so the retry handler can reload the same index.
        // The long-press handler reads this same tag, which is an Integer, and looks up the URI.
        holder.itemView.setTag(position);
        holder.refreshButton = (ImageView) holder.itemView.findViewById(R.id.refresh_loading);
        holder.description = (TextView) holder.itemView.findViewById(R.id.description);
        holder.progressBar = (CircleProgressView) holder.itemView.findViewById(R.id.rc_progress);
        holder.viewMask = holder.itemView.findViewById(R.id.view_mask);
        holder.subsamplingScaleImageView = (SubsamplingScaleImageView) holder.itemView.findViewById(R.id.rc_photoView);
        holder.subsamplingScaleImageView.setOnLongClickListener(ScanImagePagerAdapter.this);
        holder.subsamplingScaleImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    // The URI read here is the tag that loadImage sets on the image view before
                    // each load starts.
                    onItemClickListener.onClick((String) holder.subsamplingScaleImageView.getTag());
                }
            }
        });
        // The retry button and the mask share the adapter's onClick, which branches on the view
        // id.
        holder.refreshButton.setOnClickListener(this);
        holder.viewMask.setOnClickListener(this);
        holder.viewMask.setTag(imageUris.get(position));
        // The retry click gets this holder back from the tag, so it can reload into the same
        // views.
        holder.refreshButton.setTag(holder);
        // The load starts only after every tag is set, because the callbacks and click handlers
        // read them.
        loadImage(holder, position);
    }

    private void loadImage(final ViewHolder holder, int position) {
        // A null entry becomes an empty URI. The URI's path is decoded as a local file to give the
        // loading placeholder, so a local image can appear before the full load finishes.
        Uri uri = Uri.parse(imageUris.get(position) == null ? "" : imageUris.get(position));
        Drawable drawable = Drawable.createFromPath(uri.getPath());
        // RGB_565 stores 2 bytes per pixel instead of 4 and has no alpha. ImageScaleType.NONE
        // keeps the decoded size unscaled, and considerExifParams applies EXIF orientation.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(drawable).cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.NONE).considerExifParams(true).build();
        holder.subsamplingScaleImageView.setTag(imageUris.get(position));
        // No target view is passed, so the result only reaches these callbacks, which update the
        // holder's views themselves.
        ImageLoader.getInstance().loadImage(imageUris.get(position), null, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.refreshButton.setVisibility(View.GONE);
                holder.description.setVisibility(View.GONE);
                holder.viewMask.setVisibility(View.VISIBLE);
                holder.progressBar.setTop(100);
                // The ring starts at 1 until the first progress update sets the real max and
                // value.
                holder.progressBar.setProgress(1);
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                RLog.e(TAG, "onLoadingFailed failReason: " + failReason.getCause());
                // The mask is left visible on failure, so a tap on it still reaches the item
                // listener while retry is offered.
                holder.refreshButton.setVisibility(View.VISIBLE);
                holder.description.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                holder.refreshButton.setVisibility(View.GONE);
                holder.description.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                holder.viewMask.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(imageUri)) {
                    // The disk cache file, if there is one, is passed along with the bitmap as a
                    // file URI; without one the URI stays null and only the bitmap is set.
                    File file = ImageLoader.getInstance().getDiskCache().get(imageUri);
                    Uri uri = null;
                    if (file != null) {
                        uri = Uri.fromFile(file);
                    }
                    holder.subsamplingScaleImageView.setBitmapAndFileUri(loadedImage, uri);
                } else {
                    RLog.e(TAG, "Exception: image load complete but uri is null");
                }
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                // Cancellation leaves the progress ring and mask as they were.
                holder.refreshButton.setVisibility(View.GONE);
                holder.description.setVisibility(View.GONE);
            }
        }, new ImageLoadingProgressListener() {
            @Override
            public void onProgressUpdate(String imageUri, View view, int current, int total) {
                // The max is reset on every update, so the ring follows the latest total; for
                // example current 512 of total 2048 sets a quarter of max.
                holder.progressBar.setMax(total);
                holder.progressBar.setProgress(current);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Retry reloads the position stored on the item view, into the same holder.
        if (v.getId() == R.id.refresh_loading) {
            ViewHolder holder = (ViewHolder) v.getTag();
            loadImage(holder, (Integer) holder.itemView.getTag());
        } else if (v.getId() == R.id.view_mask && onItemClickListener != null) {
            // The mask's tag is the URI fixed when the page was bound.
            onItemClickListener.onClick( (String) v.getTag());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Views tagged with a String carry the URI. The item view is tagged with an Integer
        // position, which is mapped to its URI.
        Object tag = v.getTag();
        String imgUri = tag instanceof Integer ? imageUris.get((Integer) tag) : (String) tag;
        showDialog(imgUri);
        // Returning false leaves the long press unconsumed, so the view's click handler can still
        // run when the finger lifts.
        return false;
    }

    private void showDialog(final String imgUri) {
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        // The dialog is shown before its content is replaced, because AlertDialog installs its own
        // layout when first shown and would overwrite one set earlier.
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.rcm_moment_dialog_select_pictures);
        final TextView forward = (TextView) window.findViewById(R.id.tv_taking_pictures);
        TextView savText = (TextView) window.findViewById(R.id.tv_selecting_albums);
        // The layout's two entries are relabelled, the first as forward and the second as save.
        forward.setText(context.getResources().getString(R.string.rc_moment_view_pager_forward));
        savText.setText(context.getResources().getString(R.string.rc_moment_view_pager_save));

        savText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the file is resolved; after a download the callback
                // arrives later on the UI thread.
                dialog.dismiss();
                getMediaFile(imgUri, new OnDownloadListener() {
                    @Override
                    public void downloadMediaCallback(File file) {
                        if (file != null && file.exists()) {
                            // The toast shows the path of the resolved cache, downloaded or local
                            // file itself; no copy is made here.
                            SystemUtils.showMomentToast(context.getApplicationContext(), file.getAbsolutePath());
                        } else {
                            SystemUtils.showMomentToast(context.getApplicationContext(), context.getResources().getString(R.string.rc_moment_view_pager_save_media_failure));
                        }
                    }
                });
            }
        });
        forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                getMediaFile(imgUri, new OnDownloadListener() {
                    @Override
                    public void downloadMediaCallback(File file) {
                        if (file != null && file.exists()) {
                            // Any exception thrown while getting or calling the kit's click
                            // handler is caught and printed, so the forward action cannot end the
                            // UI thread.
                            try {
                                RongMomentKit.getInstance().getOnMomentClick().onForwardClick(forward, Uri.fromFile(file));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            SystemUtils.showMomentToast(context.getApplicationContext(), context.getResources().getString(R.string.rc_moment_view_pager_save_media_failure));
                        }
                    }
                });
            }
        });
    }

    /**
     * Resolves the URI to a File in this order: disk cache hit, remote download into MediaUtils'
     * cache path, local content URI, otherwise null. The callback runs at once for every branch
     * except the download, which reports later on the UI thread.
     */
    private void getMediaFile(final String imageUri, @NonNull final OnDownloadListener onDownloadListener) {
        RLog.d(TAG, "origin image-path: " + imageUri);
        final File file = ImageLoader.getInstance().getDiskCache().get(imageUri);
        // 通过 ImageLoader 获取缓存文件
        if (file != null && file.exists()) {
            RLog.d(TAG, "ImageLoader cache-path: " + file.getAbsolutePath());
            onDownloadListener.downloadMediaCallback(file);
            return;
        }
        // 通过 download 获取缓存的文件
        final String fileName = MediaUtils.getImageName(imageUri);
        // The file name is computed before the branch because the download saves under it and the
        // success handler rebuilds the path from it.
        if (MediaUtils.isLegalRemoteUrl(imageUri)) {
            RongMomentClient.getInstance().downLoadFile(imageUri, fileName,
                    null, new MomentUICallback<Boolean>() {
                        @Override
                        public void onSuccessOnUiThread(Boolean aBoolean) {
                            // The callback gets no path, so the file is found by joining the cache
                            // path with the name passed to the download; callers check that it
                            // exists.
                            File file = new File(MediaUtils.getCachePath() + File.separator + fileName);
                            RLog.d(TAG, "Download cache-path: " + file.getAbsolutePath());
                            onDownloadListener.downloadMediaCallback(file);
                        }

                        @Override
                        public void onFailOnUiThread(MomentErrorCode errorCode) {
                            onDownloadListener.downloadMediaCallback(null);
                        }
                    }, null);
        } else if (MediaUtils.isLegalLocalUrl(imageUri)) {
            // The content URI is resolved to a filesystem path through the content resolver;
            // callers check that the file exists.
            final File localFile = new File(MediaUtils.getFilePathFromContentUri(Uri.parse(imageUri),
                    context.getApplicationContext().getContentResolver()));
            onDownloadListener.downloadMediaCallback(localFile);
        } else {
            onDownloadListener.downloadMediaCallback(null);
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes notifyDataSetChanged destroy and rebuild every page instead of
        // keeping existing views.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view == obj;
    }
}
