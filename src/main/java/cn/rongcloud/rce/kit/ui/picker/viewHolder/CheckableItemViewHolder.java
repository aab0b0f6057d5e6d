package cn.rongcloud.rce.kit.ui.picker.viewHolder;

import android.view.View;
import android.widget.ImageView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.contactx.common.viewHolder.BaseItemViewHolder;
import cn.rongcloud.rce.kit.ui.picker.organization.CheckStatus;

/**
 * A picker row with a check box (R.id.check_iv) showing its CheckStatus; isToCheck() tells what a
 * tap on it asks for.
 */
public abstract class CheckableItemViewHolder<T> extends BaseItemViewHolder<T> {

    protected ImageView checkStatusImageView;
    protected CheckStatus checkStatus = CheckStatus.UN_CHECKED;

    public CheckableItemViewHolder(View itemView) {
        super(itemView);
        checkStatusImageView = (ImageView) itemView.findViewById(R.id.check_iv);
    }

    /**
     * Rows are bound with their check status; the plain update leaves the status as it is.
     */
    @Override
    public void update(T data) {
        update(data, checkStatus);
    }

    public void update(T info, CheckStatus status) {
        checkStatus = status == null ? CheckStatus.UN_CHECKED : status;
        checkStatusImageView.setImageAlpha(255);
        switch (checkStatus) {
            case CHECKED:
                checkStatusImageView.setImageResource(R.drawable.rce_ic_checkbox_full);
                break;
            case PART_CHECKED:
                checkStatusImageView.setImageResource(R.drawable.rce_ic_checkbox_part);
                break;
            case UN_CHECKABLE:
                checkStatusImageView.setImageResource(R.drawable.rce_ic_checkbox_full_gray);
                break;
            case PART_UNCHECKABLE:
                checkStatusImageView.setImageResource(R.drawable.rce_ic_checkbox_part_gray);
                break;
            case DISABLED:
                checkStatusImageView.setImageResource(R.drawable.rce_ic_checkbox_none);
                checkStatusImageView.setImageAlpha(128);
                break;
            default:
                checkStatusImageView.setImageResource(R.drawable.rce_ic_checkbox_none);
                break;
        }
        boolean enabled = checkStatus != CheckStatus.UN_CHECKABLE && checkStatus != CheckStatus.DISABLED;
        checkStatusImageView.setEnabled(enabled);
    }

    /**
     * A tap checks an unchecked or partly checked row and unchecks a checked one.
     */
    protected boolean isToCheck() {
        return checkStatus == CheckStatus.UN_CHECKED
                || checkStatus == CheckStatus.PART_CHECKED
                || checkStatus == CheckStatus.PART_UNCHECKABLE;
    }

    /** The id of the bound member, or "" before the first bind. */
    public String getBindItemId() {
        return "";
    }
}
