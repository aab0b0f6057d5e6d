/*
 * Binds one feed of a user's own timeline into a row: the day and month appear only when the
 * model's symbol flag is set, the first picture's thumbnail and the picture count appear only when
 * the feed has media, and the text appears only when it is non-empty. Every view's visibility is
 * set again on each bind, so a recycled row never keeps what the previous feed showed. A tap on
 * the row passes the row's adapter position to the listener given at construction, and nothing
 * happens if that listener is null.
 */
package io.rongcloud.moment.kit.adapter.viewholder;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import io.rongcloud.moment.R;
import io.rongcloud.moment.kit.adapter.MomentItemModel;
import io.rongcloud.moment.kit.adapter.PrivateMomentAdapter;
import io.rongcloud.moment.kit.utils.TimeUtils;
import io.rongcloud.moment.kit.views.AsyncImageView;
import io.rongcloud.moment.kit.views.SpannableTextView;
import io.rongcloud.moment.lib.model.FeedBean;
import io.rongcloud.moment.lib.model.FeedContentBean;
import io.rongcloud.moment.lib.model.MediaData;

import java.util.Calendar;
import java.util.List;

/**
 * Row of one user's timeline: the date on the left (only on the first feed of a day, the row's
 * symbol flag), the first picture and the text of the feed on the right. A tap opens the feed.
 */
public class PrivateTxtImgViewHolder extends RecyclerView.ViewHolder {
    private final TextView tvDay;
    private final TextView tvMonth;
    private final AsyncImageView imgPicture;
    private final SpannableTextView tvContent;
    private final TextView tvPictureCount;

    public PrivateTxtImgViewHolder(View itemView, final PrivateMomentAdapter.OnItemClickListener listener) {
        super(itemView);
        tvDay = itemView.findViewById(R.id.tv_day);
        tvMonth = itemView.findViewById(R.id.tv_month);
        imgPicture = itemView.findViewById(R.id.img_picture);
        tvContent = itemView.findViewById(R.id.tv_content);
        tvPictureCount = itemView.findViewById(R.id.tv_picture_count);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The position is read when the tap happens, so it follows the row's current
                    // place in the adapter. It can be RecyclerView.NO_POSITION (-1) if the tap
                    // lands while the layout is changing.
                    listener.onItemClick(getAdapterPosition());
                }
            }
        });
    }

    public void bindView(MomentItemModel itemModel) {
        FeedBean feed = itemModel.getFeedBean();
        if (itemModel.isSymbol()) {
            Calendar calendar = TimeUtils.getCalendar(feed.getCreateTime());
            tvDay.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
            // Calendar months count from 0, so one is added. A feed created in March gives 2,
            // which becomes 3 in the format string.
            tvMonth.setText(itemView.getContext().getString(R.string.rc_moment_month_format, calendar.get(Calendar.MONTH) + 1));
            tvDay.setVisibility(View.VISIBLE);
            tvMonth.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the date column's width, so pictures and text line
            // up with the rows that do show a date.
            tvDay.setVisibility(View.INVISIBLE);
            tvMonth.setVisibility(View.INVISIBLE);
        }

        FeedContentBean content = feed.getContentBean();
        // A feed without a content bean is treated like one with no media and no text, so both the
        // picture block and the text are hidden.
        List<MediaData> medias = content == null ? null : content.getMediaData();
        if (medias != null && medias.size() > 0) {
            imgPicture.setVisibility(View.VISIBLE);
            // Only the first media's thumbnail is shown, while the count covers all of them. For
            // example, three medias show the first thumbnail with a count of 3.
            imgPicture.displayImage(medias.get(0).getThumbnail());
            tvPictureCount.setVisibility(View.VISIBLE);
            tvPictureCount.setText(itemView.getContext().getString(R.string.rc_moment_picture_count, medias.size()));
        } else {
            imgPicture.setVisibility(View.GONE);
            tvPictureCount.setVisibility(View.GONE);
        }
        String text = content == null ? null : content.getText();
        if (TextUtils.isEmpty(text)) {
            tvContent.setVisibility(View.GONE);
        } else {
            tvContent.setVisibility(View.VISIBLE);
            tvContent.setText(text);
        }
    }
}
