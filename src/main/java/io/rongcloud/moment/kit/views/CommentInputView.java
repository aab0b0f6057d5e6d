/*
 * Provides a comment input bar with a text field, an emoji toggle, a send button and an emoji
 * panel, stacked vertically under a thin divider. The panel's content comes from an EmojiTab. Its
 * taps either insert emoji text at the cursor or send a delete key into the field. Opening the
 * panel hides the soft keyboard, while tapping or focusing the field hides the panel, and each
 * path reports which input is expanding to an OnExpandListener after a delay. Typing toggles the
 * send button, and a send tap hands the current text to OnClickListener.onSendBtnClicked.
 */
package io.rongcloud.moment.kit.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.rongcloud.moment.R;
import io.rongcloud.moment.kit.utils.EmojiUtil;

public class CommentInputView extends LinearLayout {

  /**
   * Bit flags for setVisibilityFlags that can be combined with OR; for example 0x0003 sets both
   * bits and hides the send button and the edit text.
   */
  public static final int FLAG_HIDE_SEND = 0x0001;
  public static final int FLAG_HIDE_EDIT_TEXT = 0x0002;

  private EditText mEditText;
  private ImageView mEmoticonToggle;
  private TextView mSendToggle;
  private OnClickListener onClickListener;
  /**
   * Set true as soon as the toggle opens the panel, but the panel itself turns visible 200 ms
   * later, so this flag and getEmojiViewVisibility can disagree in between.
   */
  private boolean isEmojiLayoutShow; //用于标记表情View是否已经显示
  private ViewGroup mEmojiLayout; //emoji表情
  private EmojiTab mEmojiTab;

  private View mEmojiView;

  private OnExpandListener mOnExpandListener;

  private int mVisibilityFlags = 0;//默认所有View都显示

  public CommentInputView(Context context) {
    super(context);
  }

  /**
   * Inserts a divider of moment_dimens_size_1 height at index 0 before inflating, so the divider
   * sits above the inflated content.
   */
  public CommentInputView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    setOrientation(VERTICAL);
    setBackgroundColor(getContext().getResources().getColor(R.color.rcm_color_comment_input_view));
    View hr = new View(context);
    LayoutParams layoutParams = generateDefaultLayoutParams();
    layoutParams.height = (int) context.getResources().getDimension(R.dimen.moment_dimens_size_1);
    layoutParams.width = LayoutParams.MATCH_PARENT;
    addViewInLayout(hr, 0, layoutParams);
    LayoutInflater.from(getContext()).inflate(R.layout.rcm_layout_comment_input, this, true);
    mEditText = (CommentInputEditText) findViewById(R.id.rcm_edit_text);
    mEmoticonToggle = findViewById(R.id.rcm_emoticon_toggle);
    mSendToggle = findViewById(R.id.rcm_send_toggle);
    mEmojiLayout = (LinearLayout) findViewById(R.id.rcm_emoticon_container);

    findViewById(R.id.rcm_send_toggle).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        // The panel is closed before the listener runs, and the text is passed as typed, including
        // leading or trailing spaces.
        hideEmojiLayout();
        if (onClickListener != null) {
          onClickListener.onSendBtnClicked(getInputText());
        }
      }
    });
    mEmoticonToggle.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Opening path: the keyboard is hidden first, the panel becomes visible 200 ms later, and
        // the listener gets onExpand(false) at 400 ms, after the panel is showing.
        if (mEmojiLayout.getVisibility() == GONE) {//如果表情布局此时是隐藏的

          hideInputKeyBoard();
          isEmojiLayoutShow = true;

          mEmojiView = mEmojiTab.getEmojiView();
          // getEmojiView returns the same cached view every time, and hiding the panel leaves that
          // view attached, so it is detached here first; adding a view that already has a parent
          // throws IllegalStateException.
          mEmojiLayout.removeAllViews();
          mEmojiLayout.addView(mEmojiView);
          getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
              mEmojiLayout.setVisibility(VISIBLE);
            }
          }, 200);

          getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
              if (mOnExpandListener != null) {
                mOnExpandListener.onExpand(false);
              }
            }
          },400);
          mEmoticonToggle.setImageResource(R.drawable.rc_moment_keyboard_selector);
        } else {
          // Closing path: showing the keyboard requests focus, which also fires the focus listener
          // below and schedules onExpand(true).
          isEmojiLayoutShow = false;
          showInputKeyBoard();
          hideEmojiLayout();
        }
      }
    });
    mEditText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        getHandler().postDelayed(new Runnable() {
          @Override
          public void run() {
            if (mOnExpandListener != null) {
              mOnExpandListener.onExpand(true);
            }
          }
        }, 200);
        hideEmojiLayout();
      }
    });
    mEditText.addTextChangedListener(onTextChangedListener);
    mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean b) {

        // Only a focus gain acts here; the loss of focus caused by hideInputKeyBoard's clearFocus
        // does nothing.
        if (b) {

          getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
              if (mOnExpandListener != null) {
                mOnExpandListener.onExpand(true);
              }
            }
          }, 200);

          hideEmojiLayout();
        }
      }
    });
    mEmojiTab = new EmojiTab(getContext());
    mEmojiLayout.setVisibility(GONE);
    mEmojiTab.setOnItemClickListener(new EmojiTab.IEmojiItemClickListener() {
      @Override
      public void onEmojiClick(String emoji) {

        // Inserts at the cursor start, and the TextWatcher then sees this insertion as the changed
        // range.
        int index = mEditText.getSelectionStart();
        mEditText.getText().insert(index, emoji);
      }

      @Override
      public void onDeleteClick() {
        // Sends a DEL key-down to the field, so the field handles it the same way as a backspace
        // key press.
        mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
      }
    });
  }

  /**
   * Hiding the bar also collapses the emoji panel, so showing the bar again does not bring the
   * panel back open.
   */
  @Override
  public void setVisibility(int visibility) {
    super.setVisibility(visibility);
    if (visibility == View.GONE || visibility == View.INVISIBLE) {
      mEmojiLayout.setVisibility(View.GONE);
    }
  }

  private TextWatcher mOnTextChangedListener;

  public void setOnTextChangedListener(TextWatcher mOnTextChangedListener) {
    this.mOnTextChangedListener = mOnTextChangedListener;
  }

  /**
   * Forwards every callback to the external watcher first, then updates the send button and
   * re-renders inserted emoji.
   */
  private TextWatcher onTextChangedListener = new TextWatcher() {

    private int start;
    private int count;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      if (mOnTextChangedListener != null) {
        mOnTextChangedListener.beforeTextChanged(s, start, count, after);
      }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      if (mOnTextChangedListener != null) {
        mOnTextChangedListener.onTextChanged(s, start, before, count);
      }
      this.start = start;
      this.count = count;
      // Whitespace-only text, such as three spaces, trims to empty and hides the send button;
      // non-blank text shows it unless FLAG_HIDE_SEND is set.
      if (s == null || s.length() == 0 || TextUtils.isEmpty(s.toString().trim())) {
        mSendToggle.setVisibility(GONE);
      } else {
        if ((mVisibilityFlags & FLAG_HIDE_SEND) != FLAG_HIDE_SEND) {
          mSendToggle.setVisibility(VISIBLE);
        }
      }
    }

    @Override
    public void afterTextChanged(Editable s) {
      if (mOnTextChangedListener != null) {
        mOnTextChangedListener.afterTextChanged(s);
      }
      // Checks only the range just inserted, saved by onTextChanged; an insertion at start 4 with
      // count 2 tests characters 4 and 5, and the cursor is later put back at 6.
      if (EmojiUtil.isEmoji(s.subSequence(start, start + count).toString())) {
        // The watcher removes itself around setText, because setText fires the watcher again and
        // would re-enter this method.
        mEditText.removeTextChangedListener(this);
        mEditText.setText(EmojiUtil.ensure(s.toString()), TextView.BufferType.SPANNABLE);
        mEditText.setSelection(start + count);
        mEditText.addTextChangedListener(this);
      }
    }
  };


  /**
   * Only hides views: clearing a bit later does not show the edit text or send button again,
   * although the next non-blank text change shows the send button once FLAG_HIDE_SEND is cleared.
   */
  public void setVisibilityFlags(int flags) {
    this.mVisibilityFlags = flags;
    if ((mVisibilityFlags & FLAG_HIDE_EDIT_TEXT) == FLAG_HIDE_EDIT_TEXT) {
      mEditText.setVisibility(View.GONE);
    }
    if ((mVisibilityFlags & FLAG_HIDE_SEND) == FLAG_HIDE_SEND) {
      mSendToggle.setVisibility(View.GONE);
    }
  }

  public void collapse() {
    mEmojiLayout.setVisibility(GONE);
  }

  /**
   * Casts the current field, so the field must be a CommentInputEditText, including one given to
   * setExternalEditText.
   */
  public CommentInputEditText getEditText() {
    return (CommentInputEditText) mEditText;
  }

  /**
   * Swaps only the reference: the listeners and TextWatcher set up in the constructor stay on the
   * inflated field, while getInputText and the keyboard helpers use the new one.
   */
  public void setExternalEditText(EditText editText) {
    mEditText = editText;
  }

  public int getEmojiViewVisibility() {
    return mEmojiLayout.getVisibility();
  }

  public void setOnClickListener(OnClickListener onClickListener) {
    this.onClickListener = onClickListener;
  }

  public void setOnExpandListener(OnExpandListener onExpandListener) {
    this.mOnExpandListener = onExpandListener;
  }

  private String getInputText() {
    if (mEditText == null) {
      throw new NullPointerException("mEditText has not been initialized.");
    }
    return mEditText.getText().toString();
  }

  public void hideInputKeyBoard() {
    InputMethodManager m = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    m.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    mEditText.clearFocus();
  }

  private void showInputKeyBoard() {
    // Focus is requested before showSoftInput, because the input method shows only for the focused
    // view.
    mEditText.requestFocus();
    InputMethodManager m = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    m.showSoftInput(mEditText, 0);
    mEmoticonToggle.setSelected(false);
  }

  /**
   * Resets the flag, the panel and the toggle icon together; it is called from the send tap, field
   * tap, focus gain and the toggle's closing path.
   */
  public void hideEmojiLayout() {
    isEmojiLayoutShow = false;
    mEmojiLayout.setVisibility(GONE);
    mEmoticonToggle.setImageResource(R.drawable.rc_moment_emoji_selector);
  }

  public boolean isEmojiLayoutShow() {
    return isEmojiLayoutShow;
  }

  public interface OnClickListener {
    void onSendBtnClicked(String content);
  }

  public interface OnExpandListener {
    /**
     * keyboardExpand is true when the soft keyboard path opens and false when the emoji panel
     * opens.
     */
    void onExpand(boolean keyboardExpand);
  }
}
