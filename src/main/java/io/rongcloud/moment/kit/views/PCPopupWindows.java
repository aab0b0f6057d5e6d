/*
 * Shows a popup with praise and comment actions, placed so its right edge meets the anchor's left
 * edge. The constructor sets touch behaviour and then inflates the layout and wires both action
 * areas. A tap on either area does nothing unless a listener is set; otherwise it calls the
 * matching callback and dismisses the popup. showPraise and showCancelPraise only swap the praise
 * label text.
 */
package io.rongcloud.moment.kit.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import io.rongcloud.moment.R;

public class PCPopupWindows extends PopupWindow {
    private View praiseCommentsView;
    private TextView tvPraise;
    private TextView tvComment;
    private View rlPraise;
    private View rlComment;
    private OnPCItemClickListener itemClickListener;

    public PCPopupWindows(Context context) {
        super(context);

        // A background drawable is set along with outside touch so taps outside the popup can
        // dismiss it.
        setOutsideTouchable(true);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        initView(context);
    }

    private void initView(Context context) {
        praiseCommentsView = LayoutInflater.from(context).inflate(R.layout.rcm_layout_praise_comment, null);
        setContentView(praiseCommentsView);

        setWidth(context.getResources().getDimensionPixelSize(R.dimen.moment_dimens_size_212));
        setHeight(context.getResources().getDimensionPixelSize(R.dimen.moment_dimens_size_36));
        setAnimationStyle(R.style.anim_pop_window);

        rlPraise = praiseCommentsView.findViewById(R.id.rl_praise);
        rlComment = praiseCommentsView.findViewById(R.id.rl_comment);
        tvPraise = (TextView) praiseCommentsView.findViewById(R.id.tv_praise);
        tvComment = (TextView) praiseCommentsView.findViewById(R.id.tv_comment);
        rlPraise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a listener the tap neither acts nor dismisses the popup.
                if (itemClickListener != null) {
                    itemClickListener.onPraiseClick();
                    dismiss();
                }
            }
        });
        rlComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null) {
                    itemClickListener.onCommentClick();
                    dismiss();
                }
            }
        });
    }

    public void showPraise() {
        tvPraise.setText(tvPraise.getContext().getResources().getString(R.string.rc_moment_praise));
    }

    public void showCancelPraise() {
        tvPraise.setText(tvPraise.getContext().getResources().getString(R.string.rc_moment_cancel));
    }

    public void showPopupWindow(View anchor) {
        int[] windowPos = new int[2];
        anchor.getLocationInWindow(windowPos);
        // Example: anchor at x = 500 with a popup width of 424 gives x = 76; y is the anchor's top
        // in window coordinates.
        showAtLocation(anchor, Gravity.NO_GRAVITY, windowPos[0] - getWidth(), windowPos[1]);
    }

    public void setOnPCClickListener(OnPCItemClickListener clickListener) {
        itemClickListener = clickListener;
    }

    public interface OnPCItemClickListener {

        void onPraiseClick();

        void onCommentClick();
    }


}
