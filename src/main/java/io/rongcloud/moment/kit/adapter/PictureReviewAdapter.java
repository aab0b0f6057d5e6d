/*
 * Shows a grid of square picture previews from a list of path strings, where any entry equal to
 * ITEM_ADD becomes the add-picture cell instead of an image. Each cell's image view is sized to
 * cellSize in both directions when its holder is created, and bound images are loaded at that same
 * size. A tap on a cell reports its adapter position to the listener given through
 * setClickListener.
 */
package io.rongcloud.moment.kit.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.rongcloud.moment.R;
import io.rongcloud.moment.kit.views.AsyncImageView;

import java.util.List;

public class PictureReviewAdapter extends RecyclerView.Adapter<PictureReviewAdapter.ViewHolder> {
    /**
     * Sentinel put into the data list to mark the add-picture cell; it is matched with equals, so
     * a real path equal to it would also show as the add cell.
     */
    public static final String ITEM_ADD = "ADD";
    public static final int TYPE_IMAGE = 100;
    public static final int TYPE_ADD = 101;

    private Context context;
    private LayoutInflater mInflater;
    /**
     * Kept by reference, so changes the caller makes to this list are what the adapter shows.
     */
    private List<String> data;
    private int cellSize;
    private OnItemClickListener clickListener;

    public PictureReviewAdapter(Context context, int size, List<String> data) {
        this.context = context;
        this.data = data;
        this.cellSize = size;
        this.mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both view types use the same layout; the add and image cells differ only in what
        // onBindViewHolder puts into the image view.
        View view = mInflater.inflate(R.layout.rcm_moment_create_feed_item_preview, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        viewHolder.imageView = view.findViewById(R.id.image);
        ViewGroup.LayoutParams params = viewHolder.imageView.getLayoutParams();
        params.width = cellSize;
        params.height = cellSize;
        viewHolder.imageView.setLayoutParams(params);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Entries must be non-null, since equals is called on each one.
        String path = data.get(position);
        if (path.equals(ITEM_ADD)) {
            holder.imageView.setImageResource(R.drawable.rcm_create_feed_add_pic);
        } else {
            holder.imageView.displayImage(data.get(position), cellSize, cellSize);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (data.get(position).equals(ITEM_ADD)) {
            return TYPE_ADD;
        }
        return TYPE_IMAGE;
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        AsyncImageView imageView;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                clickListener.onItemClick(getAdapterPosition());
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public void setClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
