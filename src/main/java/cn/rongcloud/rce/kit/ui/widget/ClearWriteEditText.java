/*
 * Builds one input row from an inflated layout and keeps the clear button in step with the field.
 * Every focus change, text change, enable or disable call and visibility setting re-checks a
 * single rule in updateClearButton. Focus and clear events go to lists of added listeners, so
 * several parties can listen while the inner field's own focus listener stays with this class. The
 * XML attributes hint, inputType, imeOptions, maxLength and src are read once in the constructor
 * and applied to the inner EditText or the left icon.
 */
package cn.rongcloud.rce.kit.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import cn.rongcloud.rce.kit.R;

/**
 * An input row: a left icon, the text field and a clear button that shows while the field has
 * focus and text, with an underline below. getText() returns the text as a String.
 */
public class ClearWriteEditText extends LinearLayout {

    public interface OnTextClearListener {
        void onTextClear(View view);
    }

    private ImageView imgLeft;
    private EditText editText;
    private TextView clearButton;
    private View underline;
    private View whiteLine;
    /**
     * The caller's setting for the clear button. VISIBLE only allows it, and the focus and text
     * rule still decides. Any other value, INVISIBLE included, keeps the button GONE.
     */
    private int clearVisibility = VISIBLE;
    /**
     * Focus listeners receive the inner EditText as the view, while clear listeners receive this
     * row.
     */
    private final List<OnFocusChangeListener> focusListeners = new ArrayList<>();
    private final List<OnTextClearListener> clearListeners = new ArrayList<>();

    public ClearWriteEditText(Context context) {
        this(context, null);
    }

    public ClearWriteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // With attachToRoot true, the layout's views become children of this LinearLayout, so the
        // findViewById calls below find them. Each id must exist in the layout.
        LayoutInflater.from(context).inflate(R.layout.rce_widget_clear_write_edit_text, this, true);
        imgLeft = (ImageView) findViewById(R.id.cwet_img_left);
        editText = (EditText) findViewById(R.id.cwet_edit);
        clearButton = (TextView) findViewById(R.id.cwet_clear);
        underline = findViewById(R.id.cwet_underline);
        whiteLine = findViewById(R.id.cwet_white_line);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ClearWriteEditText);
            CharSequence hint = a.getText(R.styleable.ClearWriteEditText_android_hint);
            if (hint != null) {
                editText.setHint(hint);
            }
            // Whenever attrs are given, inputType is set, defaulting to plain text, which replaces
            // any input type the layout gave the field.
            int inputType = a.getInt(R.styleable.ClearWriteEditText_android_inputType, InputType.TYPE_CLASS_TEXT);
            editText.setInputType(inputType);
            // -1 marks the attribute as absent, so the layout's value stays.
            int imeOptions = a.getInt(R.styleable.ClearWriteEditText_android_imeOptions, -1);
            if (imeOptions != -1) {
                editText.setImeOptions(imeOptions);
            }
            // A maxLength of 0 or less leaves the filters alone. A positive one replaces all
            // existing filters with a single length filter.
            int maxLength = a.getInt(R.styleable.ClearWriteEditText_android_maxLength, -1);
            if (maxLength > 0) {
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
            }
            Drawable icon = a.getDrawable(R.styleable.ClearWriteEditText_android_src);
            // Without src, imgLeft keeps the visibility the layout gave it.
            if (icon != null) {
                imgLeft.setImageDrawable(icon);
                imgLeft.setVisibility(VISIBLE);
            }
            // The TypedArray goes back to the pool here and must not be read afterwards.
            a.recycle();
        }

        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires onTextChanged, which hides the button before the clear
                // listeners run.
                editText.setText("");
                for (OnTextClearListener l : clearListeners) {
                    l.onTextClear(ClearWriteEditText.this);
                }
            }
        });
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs before the added listeners, so they see the button already updated.
                updateClearButton();
                for (OnFocusChangeListener l : focusListeners) {
                    l.onFocusChange(v, hasFocus);
                }
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateClearButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Sets the starting state: hidden unless the field already has focus and text.
        updateClearButton();
    }

    private void updateClearButton() {
        // Example: focused, enabled, text "ab" and clearVisibility VISIBLE shows the button.
        // Emptying the text, losing focus or disabling the field makes it GONE, so it takes no
        // space in the row.
        boolean show = clearVisibility == VISIBLE && editText.isEnabled() && editText.hasFocus()
                && !TextUtils.isEmpty(editText.getText());
        clearButton.setVisibility(show ? VISIBLE : GONE);
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void setText(String text) {
        editText.setText(text);
        if (text != null) {
            // The position comes from the stored text, so text cut by the length filter still gets
            // a valid cursor. Null is skipped, and setText shows it as empty text.
            editText.setSelection(editText.getText().length());
        }
    }

    public void setHint(String hint) {
        editText.setHint(hint);
    }

    /**
     * Added next to the internal watcher, which stays in place.
     */
    public void addTextChangedListener(TextWatcher watcher) {
        editText.addTextChangedListener(watcher);
    }

    /**
     * Replaces any earlier editor-action listener on the inner field.
     */
    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        editText.setOnEditorActionListener(listener);
    }

    public void addOnFocusChangeListener(OnFocusChangeListener listener) {
        focusListeners.add(listener);
    }

    public void addTextClearListener(OnTextClearListener listener) {
        clearListeners.add(listener);
    }

    public void setClearButtonVisibility(int visibility) {
        // Kept for later focus and text changes, and applied at once.
        clearVisibility = visibility;
        updateClearButton();
    }

    /**
     * Replaces the left icon.
     */
    public void setImageView(int resId) {
        imgLeft.setImageResource(resId);
        imgLeft.setVisibility(VISIBLE);
    }

    /**
     * Makes the field editable again.
     */
    public void canEdit() {
        // Restores focusability along with enabled, since disableEdit turns off both. The field
        // does not take focus here, so the clear button stays hidden until the user taps in.
        editText.setEnabled(true);
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        updateClearButton();
    }

    public void disableEdit() {
        // Focus is dropped first, so the focus listeners fire while the field is still enabled.
        // The final update then hides the clear button.
        editText.clearFocus();
        editText.setEnabled(false);
        editText.setFocusable(false);
        editText.setFocusableInTouchMode(false);
        updateClearButton();
    }

    /**
     * Returns the inner views so callers can restyle the icon and lines directly.
     */
    public View getImgLeft() {
        return imgLeft;
    }

    public View getCwtUnderline() {
        return underline;
    }

    public View getColorWhiteLine() {
        return whiteLine;
    }
}
