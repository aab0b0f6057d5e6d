package cn.rongcloud.rce.kit.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;

/**
 * A settings row: the title on the left, a detail text and an arrow on the right. In layouts the
 * title comes from android:title and the detail from android:text.
 */
public class ListItemTextView extends LinearLayout {

    private TextView titleView;
    private TextView detailView;
    private View arrowView;

    public ListItemTextView(Context context) {
        this(context, null);
    }

    public ListItemTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.rce_widget_list_item_text_view, this, true);
        titleView = (TextView) findViewById(R.id.liv_title);
        detailView = (TextView) findViewById(R.id.tv_detail);
        arrowView = findViewById(R.id.liv_arrow);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ListItemTextView);
            titleView.setText(a.getText(R.styleable.ListItemTextView_android_title));
            detailView.setText(a.getText(R.styleable.ListItemTextView_android_text));
            a.recycle();
        }
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setDetail(String detail) {
        detailView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        detailView.setText(detail);
    }

    /**
     * Shows an image (e.g. the group's QR-code icon) in place of the detail text.
     */
    public void setDetail(int drawableResId) {
        detailView.setText("");
        detailView.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableResId, 0);
    }

    public String getDetail() {
        return detailView.getText().toString();
    }

    public void setArrowVisibility(int visibility) {
        arrowView.setVisibility(visibility);
    }

    public void setDetailMaxWidth(int maxWidth) {
        detailView.setMaxWidth(maxWidth);
    }

    /**
     * Lets a long detail wrap instead of being cut to one line.
     */
    public void setDetailMultiLine() {
        detailView.setSingleLine(false);
        detailView.setMaxLines(Integer.MAX_VALUE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        titleView.setEnabled(enabled);
        detailView.setEnabled(enabled);
    }
}
