/*
 * Extends BaseFeedViewHolder's binding with a grid of the feed's pictures. The grid is hidden when
 * there is no media. Picture taps come back from the grid through onContainerItemClick, which
 * forwards the row's adapter position, the picture index and the URL to mOnItemClickListener, a
 * field inherited from the base holder.
 */
package io.rongcloud.moment.kit.adapter.viewholder;

import android.view.View;

import io.rongcloud.moment.R;
import io.rongcloud.moment.kit.adapter.MomentItemModel;
import io.rongcloud.moment.kit.views.AsyncImageView;
import io.rongcloud.moment.kit.views.NineGridImageViewItem;
import io.rongcloud.moment.lib.model.FeedContentBean;
import io.rongcloud.moment.lib.model.MediaData;

import java.util.ArrayList;
import java.util.List;

/**
 * Feed row of the public list: what BaseFeedViewHolder shows plus the grid of the feed's
 * pictures; a tap on a picture opens the viewer at it.
 */
public class PublicTxtImgViewHolder extends BaseFeedViewHolder implements NineGridImageViewItem.OnContainerItemClickListenser {
    private final NineGridImageViewItem pictures;

    public PublicTxtImgViewHolder(View itemView) {
        super(itemView);
        pictures = itemView.findViewById(R.id.nine_grid_pictures);
        pictures.setListener(this);
    }

    @Override
    public void bindView(MomentItemModel itemModel) {
        super.bindView(itemModel);
        FeedContentBean content = itemModel.getFeedBean().getContentBean();
        List<MediaData> medias = content == null ? null : content.getMediaData();
        if (medias == null || medias.isEmpty()) {
            pictures.setVisibility(View.GONE);
            // An empty list is loaded even though the grid is hidden, so a recycled grid drops the
            // previous feed's pictures.
            pictures.loadMedias(new ArrayList<MediaData>());
        } else {
            pictures.setVisibility(View.VISIBLE);
            pictures.loadMedias(medias);
        }
    }

    @Override
    public void onContainerItemClick(AsyncImageView imageview, int index, String url) {
        // Taps are ignored when no listener is set or when the grid reports a negative index.
        if (mOnItemClickListener != null && index >= 0) {
            mOnItemClickListener.onContainerItemClicked(getAdapterPosition(), index, url);
        }
    }
}
