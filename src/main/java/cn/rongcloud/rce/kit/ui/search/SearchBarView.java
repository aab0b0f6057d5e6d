/*
 * Lays out the bar as a horizontal row around the inflated layout and routes the edit text's
 * events to one listener. Each text change goes through the text watcher, which updates the clear
 * button and then reports the trimmed keyword. The soft keyboard's search key is reported on its
 * own, and the clear button only empties the text, so the same watcher reports that too. The
 * listener can be set at any time; until it is, changes only toggle the clear button.
 */
package cn.rongcloud.rce.kit.ui.search;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;

/**
 * Search field with a clear button. Every change of the text is reported to the listener: a
 * keyword starts a search, an empty text counts as clearing it.
 */
public class SearchBarView extends LinearLayout {

    private EditText editText;
    private TextView clearButton;
    private SearchBarListener searchBarListener;

    public SearchBarView(Context context) {
        super(context);
        init(context);
    }

    public SearchBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        inflate(context, R.layout.rce_search_bar_view, this);
        editText = (EditText) findViewById(R.id.search_bar_edit);
        clearButton = (TextView) findViewById(R.id.search_bar_clear);
        // The search action gives the keyboard a search key, and single-line mode keeps Enter from
        // adding a line break, so the key reaches the editor action listener below.
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editText.setSingleLine(true);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String keyword = s.toString();
                // Visibility uses the untrimmed text, so a text of only spaces still shows the
                // clear button while the check below reports it as a clear.
                clearButton.setVisibility(TextUtils.isEmpty(keyword) ? View.GONE : View.VISIBLE);
                // With no listener yet, only the button visibility is updated.
                if (searchBarListener == null) {
                    return;
                }
                if (TextUtils.isEmpty(keyword.trim())) {
                    searchBarListener.onClearButtonClick();
                } else {
                    // The keyword is trimmed before it is reported, so " abc " searches for "abc".
                    searchBarListener.onSearchStart(keyword.trim());
                }
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the search key only when a listener handles it; any
                // other action, or no listener, falls through to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH && searchBarListener != null) {
                    searchBarListener.onSoftSearchKeyClick();
                    return true;
                }
                return false;
            }
        });
        // The watcher runs only on changes, so the start state for the empty text is set here.
        clearButton.setVisibility(View.GONE);
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the text fires afterTextChanged, which hides this button and calls
                // onClearButtonClick, so no separate listener call is made here.
                editText.setText("");
            }
        });
    }

    public void setSearchBarListener(SearchBarListener searchBarListener) {
        this.searchBarListener = searchBarListener;
    }

    /**
     * Text set through this view still passes the text watcher, so the listener hears those
     * changes as well.
     */
    public EditText getEditText() {
        return editText;
    }
}
