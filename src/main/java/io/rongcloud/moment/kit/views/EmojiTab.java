/*
 * Builds an emoji keyboard view on the first request and returns that same view afterwards. The
 * view is a ViewPager whose pages are GridViews holding up to 20 emoji each plus a trailing delete
 * cell, next to a row of dot indicators that highlights the current page. EmojiUtil supplies the
 * emoji count, code points and drawables. Grid taps become either an emoji string or a delete
 * request for IEmojiItemClickListener. The current page index, selected, is shared by the page
 * listener, the indicator and the tap handler.
 */
package io.rongcloud.moment.kit.views;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import io.rongcloud.moment.R;
import io.rongcloud.moment.kit.utils.EmojiUtil;
import io.rongcloud.moment.kit.utils.SystemUtils;

public class EmojiTab {

  private View mEmojiView;
  private LayoutInflater mLayoutInflater;
  private int mEmojiCountPerPage = 20;
  private IEmojiItemClickListener mOnItemClickListener;
  private LinearLayout mIndicator;
  /**
   * Index of the current page; it starts at 0 and is updated on each page change.
   */
  private int selected = 0;
  private Context context;

  public EmojiTab(Context context) {

    mLayoutInflater = LayoutInflater.from(context);
    this.context = context;
  }

  public View getEmojiView() {

    if (mEmojiView == null) {
      initView();
    }
    return mEmojiView;
  }

  public void setOnItemClickListener(IEmojiItemClickListener onItemClickListener) {

    this.mOnItemClickListener = onItemClickListener;
  }

  private void initView() {

    int emojiSize = EmojiUtil.getEmojiSize();
    // Ceiling division: with 45 emoji and 20 per page, 45 / 20 is 2 and the remainder of 5 adds
    // one more page, giving 3.
    int pageCount = emojiSize / mEmojiCountPerPage + (emojiSize % mEmojiCountPerPage != 0 ? 1 : 0);
    int height;
    // A missing dimension resource makes getDimension throw, and the height then falls back to 240
    // dp.
    try {
      height = (int) context.getResources().getDimension(R.dimen.moment_dimens_emotion_keyboard_height);
    } catch (Exception e) {
      height = SystemUtils.dp2px(context, 240);
    }
    mEmojiView = mLayoutInflater.inflate(R.layout.rcm_layout_emoji_tab_container, null);
    mEmojiView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
    ViewPager mViewPager = mEmojiView.findViewById(R.id.rcm_view_pager);
    mIndicator = mEmojiView.findViewById(R.id.rcm_indicator);
    EmojiPagerAdapter adapter = new EmojiPagerAdapter(pageCount);
    mViewPager.setAdapter(adapter);
    mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

      }

      @Override
      public void onPageSelected(int position) {

        // The old dot is reset before selected moves to the new page.
        onIndicatorChanged(selected, position);
        selected = position;
      }

      @Override
      public void onPageScrollStateChanged(int state) {

      }
    });
    mViewPager.setOffscreenPageLimit(1);
    initIndicator(pageCount, mIndicator);
    // An old position of -1 means there is no previous dot to reset, so only the starting page's
    // dot is highlighted.
    onIndicatorChanged(-1, selected);
  }

  private void initIndicator(int size, LinearLayout indicator) {

    for (int i = 0; i < size; i++) {
      ImageView imageView = (ImageView) mLayoutInflater.inflate(R.layout.rcm_moment_viewpager_indicator, null);
      imageView.setImageResource(R.drawable.rcm_viewpager_indicator);
      indicator.addView(imageView);
    }
  }

  private void onIndicatorChanged(int oldPosition, int newPosition) {

    int size = mIndicator.getChildCount();
    // Returns without change when there are no dots or either index is past the last dot; a
    // negative index only skips its own half.
    if (size <= 0 || oldPosition >= size || newPosition >= size) {
      return;
    }
    if (oldPosition >= 0) {
      ImageView image = (ImageView) mIndicator.getChildAt(oldPosition);
      image.setImageResource(R.drawable.rcm_viewpager_indicator);
    }
    if (newPosition >= 0) {
      ImageView image = (ImageView) mIndicator.getChildAt(newPosition);
      image.setImageResource(R.drawable.rcm_viewpager_indicator_hover);
    }
  }

  private class EmojiPagerAdapter extends PagerAdapter {

    int count;

    EmojiPagerAdapter(int count) {

      this.count = count;
    }

    @Override
    public int getCount() {

      return count;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {

      return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

      GridView gridView = (GridView) mLayoutInflater.inflate(R.layout.rcm_layout_emoji_grid_view, null);
      // Each page starts at its position times 20, so page 2 starts at emoji 40.
      gridView.setAdapter(new EmojiAdapter(position * mEmojiCountPerPage, EmojiUtil.getEmojiSize()));
      gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          if (mOnItemClickListener != null) {
            // The index is selected, the current page, times 20 plus the cell position; cell 3 on
            // page 2 gives 43.
            int emojiPosition = selected * mEmojiCountPerPage + position;

            // Cell 20 is the delete cell of a full page. On a short last page, the cell right
            // after the last emoji gives an index equal to the emoji count, which fails the size
            // check and also means delete; with 45 emoji, cell 5 on page 2 gives 45.
            if (position == mEmojiCountPerPage) {
              mOnItemClickListener.onDeleteClick();
            } else {
              if (emojiPosition < EmojiUtil.getEmojiSize()) {
                // Character.toChars returns one char for a code point in the Basic Multilingual
                // Plane and a two-char surrogate pair above it; the loop joins them into one
                // string.
                char[] chars = Character.toChars(EmojiUtil.getEmojiCode(emojiPosition));
                String s = Character.toString(chars[0]);
                for (int i = 1; i < chars.length; i++) {
                  s += Character.toString(chars[i]);
                }
                mOnItemClickListener.onEmojiClick(s);
              } else {
                mOnItemClickListener.onDeleteClick();
              }
            }
          }
        }
      });
      container.addView(gridView);
      return gridView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

      container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
      // POSITION_NONE makes the pager drop and recreate every page whenever the adapter reports a
      // data change.
      return POSITION_NONE;
    }
  }

  private class EmojiAdapter extends BaseAdapter {

    int index;
    int count;

    EmojiAdapter(int index, int totalCount) {

      // Number of emoji on this page: 20 for a full page, or the remainder on the last page; index
      // 40 with 45 emoji gives 5.
      this.count = Math.min(mEmojiCountPerPage, totalCount - index);
      this.index = index;
    }

    @Override
    public int getCount() {

      // One extra cell for the delete button.
      return count + 1;
    }

    @Override
    public Object getItem(int i) {

      return null;
    }

    @Override
    public long getItemId(int i) {

      return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

      ViewHolder holder;
      if (view == null) {
        holder = new ViewHolder();
        view = mLayoutInflater.inflate(R.layout.rcm_item_emoji_grid_item, viewGroup, false);
        holder.emojiIV = view.findViewById(R.id.rcm_emoji_item);
        view.setTag(holder);
      } else {
        holder = (ViewHolder) view.getTag();
      }
      // Marks the delete cell the same way the tap handler does: cell 20 of a full page, or cell 5
      // when index is 40 and there are 45 emoji.
      if (i == mEmojiCountPerPage || this.index + i == EmojiUtil.getEmojiSize()) {
        holder.emojiIV.setImageResource(R.drawable.rcm_emotion_icon_delete);
      } else {
        holder.emojiIV.setImageDrawable(EmojiUtil.getEmojiDrawable(viewGroup.getContext(), this.index + i));
      }
      return view;
    }

    /**
     * Keeps the item's ImageView in the view tag, so reused cells skip findViewById.
     */
    private class ViewHolder {

      ImageView emojiIV;
    }
  }

  public interface IEmojiItemClickListener {

    void onEmojiClick(String emoji);

    void onDeleteClick();
  }
}
