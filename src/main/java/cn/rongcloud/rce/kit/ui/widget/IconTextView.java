/*
 * Inflates its icon and label into itself as a centred vertical stack, then fills them from the
 * android:src and android:text attributes of its layout tag.
 */
package cn.rongcloud.rce.kit.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;

/**
 * An icon (android:src) above a label (android:text), used as a button.
 */
public class IconTextView extends LinearLayout {

    public IconTextView(Context context) {
        this(context, null);
    }

    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // With attachToRoot true, the layout's views become children of this LinearLayout, so the
        // ids below are found in it.
        LayoutInflater.from(context).inflate(R.layout.rce_widget_icon_text_view, this, true);
        // When built from code without attrs, the icon and label stay as the inflated layout sets
        // them; no setter here changes them.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconTextView);
            ((ImageView) findViewById(R.id.itv_icon)).setImageDrawable(a.getDrawable(R.styleable.IconTextView_android_src));
            ((TextView) findViewById(R.id.itv_text)).setText(a.getText(R.styleable.IconTextView_android_text));
            // The TypedArray is recycled once both values have been read.
            a.recycle();
        }
    }
}
