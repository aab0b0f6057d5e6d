/*
 * Shows albums in a RecyclerView, each row with a cover thumbnail, a title, a count and a
 * checkbox, and keeps one album checked. Rows are bound from AlbumDetail entries; a click unchecks
 * the previously checked entry, checks the clicked one and reports its key to the listener.
 * Thumbnails load through the shared ImageLoader using display options and a target size built
 * once in the constructor. getRecyclerViewHeight lets the caller size the list to its rows, up to
 * a cap.
 */
package io.rongcloud.moment.kit.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import io.rong.imageloader.core.DisplayImageOptions;
import io.rong.imageloader.core.ImageLoader;
import io.rong.imageloader.core.assist.ImageScaleType;
import io.rong.imageloader.core.assist.ImageSize;
import io.rong.imageloader.core.display.FadeInBitmapDisplayer;
import io.rong.imageloader.core.imageaware.ImageViewAware;
import io.rongcloud.moment.R;

import java.util.ArrayList;

public class ShowAlbumsAdapter extends RecyclerView.Adapter<ShowAlbumsAdapter.AlbumHolder> implements View.OnClickListener {

    private static final int MAX_ALBUM_SHOW = 6;
    private LayoutInflater mInflater;
    private DisplayImageOptions mDisplayOption;
    private ArrayList<AlbumDetail> mAlbumDetails;
    private OnItemClickListener mOnItemClickListener;
    private Context mContext;
    private ImageSize mImageSize;
    /**
     * Index of the entry onClick last checked; it starts at 0 whatever the details mark as
     * checked, and onClick unchecks it before checking the new one.
     */
    private int lastCheckedPosition;

    public ShowAlbumsAdapter(Context context, ArrayList<AlbumDetail> details, OnItemClickListener onItemClickListener) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mAlbumDetails = details;
        mContext = context;
        mOnItemClickListener = onItemClickListener;
        lastCheckedPosition = 0;
        initImageLoader();
    }

    @Override
    public AlbumHolder onCreateViewHolder(ViewGroup parent, int i) {
        ViewGroup view = (ViewGroup) mInflater.inflate(R.layout.rcm_moment_image_album_item, parent, false);
        return new AlbumHolder(view);
    }

    @Override
    public void onBindViewHolder(AlbumHolder holder, int position) {
        // The bound position is stored as an Integer tag, which onClick reads back.
        holder.itemView.setOnClickListener(this);
        holder.itemView.setTag(position);
        // The "all_images" key is shown as a localized label; any other key is shown as it is.
        if (mAlbumDetails.get(position).getKey().equals("all_images")) {
            holder.title.setText(mContext.getResources().getString(R.string.rc_picture_all));
        } else {
            holder.title.setText(mAlbumDetails.get(position).getKey());
        }
        // count is a String, so setText shows it as text and does not treat it as a string
        // resource id.
        holder.count.setText(mAlbumDetails.get(position).getCount());
        holder.checkBox.setChecked(mAlbumDetails.get(position).isChecked());
        loadImage(holder.imageView, mAlbumDetails.get(position).getUri());
    }

    @Override
    public int getItemCount() {
        return mAlbumDetails.size();
    }

    class AlbumHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView title;
        TextView count;
        CheckBox checkBox;

        public AlbumHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.image);
            title = (TextView) itemView.findViewById(R.id.name);
            count = (TextView) itemView.findViewById(R.id.number);
            checkBox = (CheckBox) itemView.findViewById(R.id.selected);
        }
    }

    public void loadImage(ImageView imageView, String path) {
        // A request starts only when the view has no path tag or a different one, so rebinding the
        // same path to a recycled view does not reload it.
        if (imageView.getTag() == null) {
            imageView.setTag(path);
            // 异步加载图片
            ImageLoader.getInstance().displayImage(path, new ImageViewAware(imageView),
                    mDisplayOption, mImageSize, null, null);
        } else if (!((String) imageView.getTag()).equals(path)) {
            imageView.setTag(path);
            ImageLoader.getInstance().displayImage(path, new ImageViewAware(imageView),
                    mDisplayOption, mImageSize, null, null);
        }

    }

    private void initImageLoader() {

        // The default image shows while loading and on failure; power-of-two sampling decodes
        // towards mImageSize, and each image fades in over 300 ms.
        mDisplayOption = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.rcm_default_image)
                .showImageOnFail(R.drawable.rcm_default_image)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .displayer(new FadeInBitmapDisplayer(300)).build();

        // The target size is a square whose side comes from one dimension resource.
        int scaleSize = mContext.getResources().getDimensionPixelSize(R.dimen.moment_show_image_adapter_scale);
        mImageSize = new ImageSize(scaleSize, scaleSize);
    }

    @Override
    public void onClick(View v) {
        int position = (Integer) v.getTag();
        // The previous entry is unchecked first, so clicking the already checked row leaves it
        // checked.
        mAlbumDetails.get(lastCheckedPosition).setChecked(false);
        mAlbumDetails.get(position).setChecked(true);
        lastCheckedPosition = position;
        // The listener is called with no null check, so the constructor needs a non-null one.
        mOnItemClickListener.onItemClick(v, mAlbumDetails.get(position).getKey());
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, String key);
    }

    /**
     * key identifies the album and is what the listener receives; count is kept as display text,
     * and uri is the cover image path.
     */
    public static class AlbumDetail {
        private String key;
        private String count;
        private String uri;
        private boolean isChecked;

        public AlbumDetail(String key, String count, String uri, boolean isChecked) {
            this.key = key;
            this.count = count;
            this.uri = uri;
            this.isChecked = isChecked;
        }

        public boolean isChecked() {
            return isChecked;
        }

        public void setChecked(boolean checked) {
            isChecked = checked;
        }

        public String getKey() {
            return key;
        }

        public String getCount() {
            return count;
        }

        public String getUri() {
            return uri;
        }
    }

    /**
     * Height is one 92-dimension row per album, capped at MAX_ALBUM_SHOW rows. With 10 albums the
     * height is 6 rows. With 3 albums it is 3 rows, and with none it is 0.
     */
    public int getRecyclerViewHeight() {
        if (getItemCount() > MAX_ALBUM_SHOW) {
            return mContext.getResources().getDimensionPixelSize(R.dimen.moment_dimens_size_92) * MAX_ALBUM_SHOW;
        }
        return getItemCount() * mContext.getResources().getDimensionPixelSize(R.dimen.moment_dimens_size_92);

    }
}
