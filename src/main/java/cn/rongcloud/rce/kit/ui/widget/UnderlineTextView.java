/*
 * A vertical LinearLayout that inflates a fixed layout into itself, containing a text view and an
 * underline view, and copies android:text from XML onto the text view. The caller shows or hides
 * the underline to mark which tab is chosen.
 */
package cn.rongcloud.rce.kit.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;

/**
 * A label (android:text) with a line under it that marks the chosen tab.
 */
public class UnderlineTextView extends LinearLayout {

    public UnderlineTextView(Context context) {
        this(context, null);
    }

    public UnderlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // attachToRoot is true, so the layout's views become direct children of this view. The
        // layout must contain utv_text and utv_underline, or the lookups below fail.
        LayoutInflater.from(context).inflate(R.layout.rce_widget_underline_text_view, this, true);
        // Only XML-inflated instances get their text this way. A view built in code keeps whatever
        // text the layout defines.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UnderlineTextView);
            ((TextView) findViewById(R.id.utv_text)).setText(a.getText(R.styleable.UnderlineTextView_android_text));
            a.recycle();
        }
    }

    public void setUnderlineVisibility(int visibility) {
        findViewById(R.id.utv_underline).setVisibility(visibility);
    }
}
