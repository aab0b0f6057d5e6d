/*
 * Shows the year of a feed's creation time as a section title in a moment detail list.
 */
package io.rongcloud.moment.kit.adapter.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import io.rongcloud.moment.R;
import io.rongcloud.moment.kit.adapter.MomentItemModel;
import io.rongcloud.moment.kit.utils.TimeUtils;

import java.util.Calendar;

public class DetailMomentYearHolder extends RecyclerView.ViewHolder {
    private TextView textView;

    public DetailMomentYearHolder(View itemView) {
        super(itemView);
        textView = itemView.findViewById(R.id.title_year);
    }

    /**
     * Only the YEAR field of the calendar from TimeUtils is shown, as a plain number, so feeds
     * from one year give the same title.
     */
    public void bindView(MomentItemModel itemModel) {
        Calendar calendar = TimeUtils.getCalendar(itemModel.getFeedBean().getCreateTime());
        textView.setText(String.valueOf(calendar.get(Calendar.YEAR)));
    }
}
