/*
 * Inflates a title and a SwitchCompat into a horizontal row and fills them from android:title and
 * android:checked. State, listeners and clickability are all forwarded to the switch. Both
 * listener setters attach to the switch itself, not to the row.
 */
package cn.rongcloud.rce.kit.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;

/**
 * A settings row with a title (android:title) and a switch. The change listener hears every change,
 * also the ones made in code; the click listener only the user's taps on the switch.
 */
public class ListItemSwitchButton extends LinearLayout {

    private TextView titleView;
    private SwitchCompat switchButton;

    public ListItemSwitchButton(Context context) {
        this(context, null);
    }

    public ListItemSwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.rce_widget_list_item_switch_button, this, true);
        titleView = (TextView) findViewById(R.id.lisb_title);
        switchButton = (SwitchCompat) findViewById(R.id.lisb_switch);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ListItemSwitchButton);
            titleView.setText(a.getText(R.styleable.ListItemSwitchButton_android_title));
            // A missing android:checked means off. This runs before any listener can be set, so
            // the initial state is never reported.
            switchButton.setChecked(a.getBoolean(R.styleable.ListItemSwitchButton_android_checked, false));
            a.recycle();
        }
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setChecked(boolean checked) {
        // Slides the thumb with its normal animation; setCheckedImmediately skips it.
        switchButton.setChecked(checked);
    }

    /**
     * Sets the state without the thumb animation.
     */
    public void setCheckedImmediately(boolean checked) {
        switchButton.setChecked(checked);
        // Moves the thumb drawable straight to its end state; the change listener still fires as
        // usual.
        switchButton.jumpDrawablesToCurrentState();
    }

    public boolean isChecked() {
        return switchButton.isChecked();
    }

    public void setSwitchButtonChangedListener(CompoundButton.OnCheckedChangeListener listener) {
        switchButton.setOnCheckedChangeListener(listener);
    }

    public void setSwitchButtonClickListener(View.OnClickListener listener) {
        switchButton.setOnClickListener(listener);
    }

    @Override
    public void setClickable(boolean clickable) {
        // switchButton is still null if this runs before the constructor has inflated the layout,
        // hence the check below.
        super.setClickable(clickable);
        if (switchButton != null) {
            switchButton.setClickable(clickable);
            // Disabling as well as making it unclickable greys the switch and blocks drags, not
            // only taps.
            switchButton.setEnabled(clickable);
        }
    }
}
