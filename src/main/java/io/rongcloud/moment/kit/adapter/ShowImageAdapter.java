/*
 * Shows a grid of picture thumbnails from a list of ImageModule entries, with optional checkboxes
 * for picking several of them. Each cell's click and checkbox listeners are the adapter itself,
 * and binding stores the row position as a tag so those shared handlers can find the matching
 * ImageModule. Checking is capped at MAX_CHECKED_SIZE against the count kept by
 * SelectPicturesActivity, and each accepted change is reported to the registered check listener.
 * Thumbnails load through the shared ImageLoader at one square size read from a dimension
 * resource.
 */
package io.rongcloud.moment.kit.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import io.rong.common.RLog;
import io.rong.imageloader.core.DisplayImageOptions;
import io.rong.imageloader.core.ImageLoader;
import io.rong.imageloader.core.assist.FailReason;
import io.rong.imageloader.core.assist.ImageScaleType;
import io.rong.imageloader.core.assist.ImageSize;
import io.rong.imageloader.core.imageaware.ImageViewAware;
import io.rong.imageloader.core.listener.ImageLoadingListener;
import io.rongcloud.moment.R;
import io.rongcloud.moment.kit.activity.SelectPicturesActivity;
import io.rongcloud.moment.kit.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

public class ShowImageAdapter extends RecyclerView.Adapter<ShowImageAdapter.ItemHolder> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private static final String TAG = "ShowImageAdapter";
    private LayoutInflater mInflater;
    private OnItemClickListener itemClickListener;
    private OnItemCheckChangedListener itemCheckChangedListener;
    /**
     * Public and replaced wholesale by setModuleListData; each checkbox writes its state straight
     * into these entries.
     */
    public List<ImageModule> mData;
    private boolean isSelectMode = false;
    private Context context;
    private DisplayImageOptions mDisplayOption;
    /**
     * Static, so setMaxCheckedSize changes the cap for every instance, not just this one.
     */
    private static int MAX_CHECKED_SIZE = 9;

    private RecyclerView recyclerView;

    private ImageSize mImageSize;

    public void setMaxCheckedSize(int max) {
        MAX_CHECKED_SIZE = max;
    }

    public ShowImageAdapter(List<ImageModule> listdata, Context context, RecyclerView recyclerView) {
        this.mData = listdata;
        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.recyclerView = recyclerView;
        initImageLoader();
    }

    /**
     * Only swaps the list reference, without notifying, so the caller must refresh the adapter
     * itself.
     */
    public void setModuleListData(List<ImageModule> listdata) {
        this.mData = listdata;
    }

    private void initImageLoader() {
        mDisplayOption = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.rcm_default_image)
                .showImageOnFail(R.drawable.rcm_default_image)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();
        // The same pixel value is used for width and height, giving square decode targets.
        int scale = context.getResources().getDimensionPixelSize(R.dimen.moment_show_image_adapter_scale);
        mImageSize = new ImageSize(scale, scale);
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = mInflater.inflate(R.layout.rcm_moment_select_pictures_item_layout, parent, false);
        ItemHolder holder = new ItemHolder(convertView);
        holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
        holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
        // The adapter is the one listener for every cell, so the position tags set during binding
        // are the only link back to the data.
        holder.checkBox.setOnCheckedChangeListener(this);
        convertView.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        ImageModule module = mData.get(position);
        loadImage(holder.imageView, module.uri);
        // INVISIBLE rather than GONE keeps the cell layout the same whether or not select mode is
        // on.
        holder.checkBox.setVisibility(isSelectMode ? View.VISIBLE : View.INVISIBLE);
        // The tag must be set before setChecked, because a recycled checkbox whose state differs
        // fires onCheckedChanged right away and must then update this position, not the old one.
        holder.checkBox.setTag(position);
        holder.checkBox.setChecked(module.isChecked);
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public boolean isSelectMode() {
        return isSelectMode;
    }

    public void setSelectMode(boolean selectMode) {
        isSelectMode = selectMode;
        // Only visible rows are refreshed here; off-screen rows pick up the new mode when they are
        // next bound.
        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager == null) {
            return;
        }
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        for (int i = first; i <= last; i++) {
            notifyItemChanged(i);
        }
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        CheckBox checkBox;


        ItemHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public void onClick(View v) {
        // The Integer tag comes from onBindViewHolder; the click listener must be registered
        // before the user can tap.
        int position = (Integer) v.getTag();
        ImageModule module = mData.get(position);
        itemClickListener.onItemClick(v, position, module);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int position = (Integer) buttonView.getTag();
        // With a cap of 9 and 9 already counted, checking an unchecked item resets the box to
        // false; that reset re-enters this method with isChecked false, which passes this test and
        // reports an unchecked state.
        if (SelectPicturesActivity.getCheckedCount() == MAX_CHECKED_SIZE && isChecked) {
            if (!mData.get(position).isChecked) {
                buttonView.setChecked(mData.get(position).isChecked);
                SystemUtils.showMomentToast(context.getApplicationContext(), String.format(context.getResources().getString(R.string.rc_moment_picture_max_selected), MAX_CHECKED_SIZE));
                return;
            }
        }
        ImageModule module = mData.get(position);
        module.isChecked = isChecked;
        // totalSelected is whatever the activity has counted so far; this method does not change
        // that count.
        itemCheckChangedListener.OnItemCheckChanged(buttonView, position, mData.get(position).isChecked, SelectPicturesActivity.getCheckedCount(), module);
    }

    public static class ImageModule implements Parcelable {
        public String uri;
        public boolean isChecked;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.uri);
            // The boolean is written as one byte, so the Parcel constructor must read uri first
            // and then that byte.
            dest.writeByte(this.isChecked ? (byte) 1 : (byte) 0);
        }

        public ImageModule() {
        }

        public ImageModule(String uri) {
            this.uri = uri;
        }

        protected ImageModule(Parcel in) {
            this.uri = in.readString();
            this.isChecked = in.readByte() != 0;
        }

        public static final Creator<ImageModule> CREATOR = new Creator<ImageModule>() {
            @Override
            public ImageModule createFromParcel(Parcel source) {
                return new ImageModule(source);
            }

            @Override
            public ImageModule[] newArray(int size) {
                return new ImageModule[size];
            }
        };

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ImageModule module = (ImageModule) o;
            // Equality and hashing use only uri, so two modules with the same uri but different
            // check states are equal; uri must be non-null here.
            return uri.equals(module.uri);
        }

        @Override
        public int hashCode() {
            return uri.hashCode();
        }
    }

    private void loadImage(ImageView imageView, String uri) {
        // The last requested uri is kept on the ImageView's own tag, so rebinding a cell with the
        // same uri skips a second load, while a recycled cell with a different uri reloads.
        if (imageView.getTag() == null) {
            imageView.setTag(uri);
            realDisplayImage(uri, imageView, mDisplayOption, mImageSize);
        } else if (!((String) imageView.getTag()).equals(uri)) {
            imageView.setTag(uri);
            realDisplayImage(uri, imageView, mDisplayOption, mImageSize);
        }
    }

    private void realDisplayImage(String uri, ImageView imageView, DisplayImageOptions option, ImageSize scale) {
        // The fixed size limits decoding, and the final null means no progress callback; of the
        // listener callbacks, only failures do anything, and they just log the reason.
        ImageLoader.getInstance().displayImage(uri, new ImageViewAware(imageView), option, scale, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                RLog.e(TAG, "onLoadingFailed() failReason type: " + failReason.getType() + " caused by: " + failReason.getCause());
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        }, null);
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setOnItemCheckedListener(OnItemCheckChangedListener itemCheckedListener) {
        this.itemCheckChangedListener = itemCheckedListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View v, int position, ImageModule module);
    }

    public interface OnItemCheckChangedListener {
        void OnItemCheckChanged(View buttonView, int position, boolean isChecked, int totalSelected, ImageModule module);
    }

    /**
     * Scans the whole list, so the indices come back in ascending order, and the list is empty
     * when nothing is checked.
     */
    public ArrayList<Integer> getCheckedPosition() {
        ArrayList<Integer> checkedPositionArr = new ArrayList<>();
        for (int i = 0; i < mData.size(); i++) {
            if (mData.get(i).isChecked) {
                checkedPositionArr.add(i);
            }
        }
        return checkedPositionArr;
    }

    /**
     * Ids follow the position, not the image, so an item gets a new id if the list is reordered.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

}
