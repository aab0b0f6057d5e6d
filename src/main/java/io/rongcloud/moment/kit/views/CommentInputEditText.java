/*
 * An EditText that lets its owner intercept the back key before the soft keyboard handles it, for
 * example to close a comment input.
 */
package io.rongcloud.moment.kit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class CommentInputEditText extends EditText {

    private OnBackPressedListener onBackPressedListener;

    public CommentInputEditText(Context context) {
        super(context);
    }

    public CommentInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBackPressedListener(OnBackPressedListener onBackPressedListener) {
        this.onBackPressedListener = onBackPressedListener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (onBackPressedListener != null) {
                    return onBackPressedListener.onBackPressed();
                }
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Return true to consume the back key; false lets the input method handle it normally.
     */
    public interface OnBackPressedListener {
        boolean onBackPressed();
    }
}
