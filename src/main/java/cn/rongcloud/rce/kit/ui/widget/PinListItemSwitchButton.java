package cn.rongcloud.rce.kit.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The switch row of the pin composer; the same row as ListItemSwitchButton.
 */
public class PinListItemSwitchButton extends ListItemSwitchButton {

    public PinListItemSwitchButton(Context context) {
        super(context);
    }

    public PinListItemSwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
