package cn.rongcloud.rce.kit.ui.searchx.viewHolder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.searchx.common.StyledTextView;

import io.rong.imkit.widget.AsyncImageView;

/**
 * One search result row: portrait, highlighted title and a detail line. The result pages bind a
 * click on getClickableView() to the module's onItemClick; a row that handles its own click (a
 * check box row) names another view for that with setItemView.
 */
public abstract class BaseResultItemViewHolder<T> extends RecyclerView.ViewHolder {

    protected StyledTextView title;
    protected TextView detail;
    protected AsyncImageView portrait;

    private View clickableView;

    /**
     * @param bSetPadding whether the row gets the standard start padding
     */
    public BaseResultItemViewHolder(View itemView, boolean bSetPadding) {
        super(itemView);
        title = (StyledTextView) itemView.findViewById(R.id.rce_title);
        detail = (TextView) itemView.findViewById(R.id.rce_detail);
        portrait = (AsyncImageView) itemView.findViewById(R.id.rce_portrait);
        if (bSetPadding) {
            int padding = itemView.getResources().getDimensionPixelSize(R.dimen.rce_dimen_size_14);
            itemView.setPadding(padding, itemView.getPaddingTop(), itemView.getPaddingRight(), itemView.getPaddingBottom());
        }
    }

    /**
     * Names the view whose click opens the result (module onItemClick) instead of the whole row.
     */
    protected void setItemView(View view) {
        clickableView = view;
    }

    public View getClickableView() {
        return clickableView != null ? clickableView : itemView;
    }

    public abstract void update(T item);
}
