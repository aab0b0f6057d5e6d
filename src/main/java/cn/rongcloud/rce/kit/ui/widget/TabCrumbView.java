/*
 * Builds a horizontally scrolling row of tappable tabs at runtime and reports taps through a
 * single listener. Each addPiece call creates a padded FrameLayout holding a bottom underline and
 * a centered single-line label. The piece is appended both to the inner LinearLayout and to the
 * pieces list, so a list index is also the piece's position in the row. setRootPiece resets both
 * before adding, and scrollToChildByPosition looks pieces up by that shared index.
 */
package cn.rongcloud.rce.kit.ui.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import cn.rongcloud.rce.kit.R;

/**
 * A horizontal row of named tabs ("pieces"). Each piece is a ViewGroup whose child 0 is its
 * underline and child 1 its label; a tap hands the piece's tag to the listener.
 */
public class TabCrumbView extends HorizontalScrollView {

    public interface OnPieceClickListener {
        void onPieceClick(@NonNull Object tag);
    }

    public static class CrumbNode {
        public String name;
        public int id;

        public CrumbNode(String name, int id) {
            this.name = name;
            this.id = id;
        }
    }

    private final LinearLayout container;
    /**
     * Kept in step with container's children. Every piece is added to both, and setRootPiece
     * clears both.
     */
    private final List<ViewGroup> pieces = new ArrayList<>();
    private OnPieceClickListener onPieceClickListener;

    public TabCrumbView(Context context) {
        this(context, null);
    }

    public TabCrumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        addView(container, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Starts the row again with this piece alone.
     */
    public void setRootPiece(String text, Object tag) {
        // Clearing the views and the list together keeps list indices equal to row positions.
        container.removeAllViews();
        pieces.clear();
        addPiece(text, tag);
    }

    public void addPiece(String text, final Object tag) {
        Context context = getContext();
        int padding = dp(12);
        FrameLayout piece = new FrameLayout(context);
        piece.setPadding(padding, 0, padding, 0);
        View underline = new View(context);
        underline.setBackgroundColor(getResources().getColor(R.color.rce_tab_crumb_unselected_point_color));
        piece.addView(underline, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(2), Gravity.BOTTOM));
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextColor(getResources().getColor(R.color.color_gray_text));
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        piece.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        piece.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A piece created with a null tag still takes taps but never reaches the listener.
                // A listener set after the piece was built is still used, because the field is
                // read at tap time.
                if (onPieceClickListener != null && tag != null) {
                    onPieceClickListener.onPieceClick(tag);
                }
            }
        });
        // Fixed 44dp height with content width. The HorizontalScrollView scrolls once the row is
        // wider than the view.
        container.addView(piece, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)));
        pieces.add(piece);
    }

    public View getPieceView(int position) {
        // Out-of-range positions, including negatives and any index after the row is reset, give
        // null instead of throwing.
        return position >= 0 && position < pieces.size() ? pieces.get(position) : null;
    }

    public void scrollToChildByPosition(int position) {
        final View piece = getPieceView(position);
        if (piece != null) {
            // Posting defers the scroll until after pending layout, so getLeft reflects the
            // piece's laid-out position even when the piece was just added.
            post(new Runnable() {
                @Override
                public void run() {
                    smoothScrollTo(piece.getLeft(), 0);
                }
            });
        }
    }

    public void setOnPieceClickListener(OnPieceClickListener listener) {
        this.onPieceClickListener = listener;
    }

    private int dp(int value) {
        // Rounds to the nearest pixel. At density 2.75, dp(2) is 5.5 + 0.5 = 6.0, giving 6px.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
