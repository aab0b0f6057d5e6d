/*
 * Keeps one child view per Adapter item in a vertical list. Views are created by Adapter.getView,
 * cached by position in weak references, and filled by Adapter.bindView. The first measure creates
 * or trims the children, and the first layout binds them and attaches click handlers. Later
 * changes arrive through the adapter's observable: notifyDataSetChanged repeats creation, the
 * layout request and binding, while notifyItemChanged rebinds one cached view. setAdapter must be
 * called before the first measure, and taps on children reach OnItemClickListener with the child's
 * index.
 */
package io.rongcloud.moment.kit.views;

import android.content.Context;
import android.database.Observable;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CommentLayout extends LinearLayout {

  private Adapter mAdapter;
  /**
   * Cache indexed by position; an entry is null for a position that was padded but not yet filled.
   */
  private List<WeakReference<View>> mRecyclerViews = new ArrayList<>();
  private OnItemClickListener mOnItemClickListener;
  private CommentDataObserver mCommentDataObserver = new CommentDataObserver();
  /**
   * These flags make the first measure and the first layout do their work only once; after that,
   * only adapter notifications create or rebind children.
   */
  private boolean isFirstDispatch = true;
  private boolean isFirstBind = true;

  public CommentLayout(Context context) {
    this(context, null);

  }

  public CommentLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    setOrientation(VERTICAL);
  }

  public CommentLayout(Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    if (isFirstDispatch) {
      dispatchLayout();
      isFirstDispatch = false;
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  /**
   * Adds views only for positions past the current child count and trims any extras. With 5
   * children and 3 items it removes children 3 and 4; with 2 children and 4 items it adds
   * positions 2 and 3. Children that already exist are kept and are not rebound here.
   */
  private void dispatchLayout() {

    int totalCount = mAdapter.getItemCount();
    for (int i = 0; i < totalCount; i++) {

      if (i >= getChildCount()) {
        addView(getViewForPosition(i));
      }

    }
    if (totalCount < getChildCount()) {
      removeViews(totalCount, getChildCount() - totalCount);
    }
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    if (isFirstBind) {
      bindView();
      isFirstBind = false;
    }
    super.onLayout(changed, l, t, r, b);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {

    // Raw coordinates and getLocationOnScreen both use screen space, so each child's rect is
    // compared in the same space, starting from the last child.
    int x = (int) event.getRawX();
    int y = (int) event.getRawY();
    int count = getChildCount();
    for (int i = count - 1; i >= 0; i--) {
      View view = getChildAt(i);
      int[] location = new int[2];
      view.getLocationOnScreen(location);
      Rect rect = new Rect();
      rect.left = location[0];
      rect.top = location[1];
      rect.right = rect.left + view.getWidth();
      rect.bottom = rect.top + view.getHeight();
      if (rect.contains(x, y)) {
        // A hit returns true only if the listener consumes the event and the default handling does
        // too. super.onTouchEvent runs only when the listener returned true, and a hit never
        // reaches the final return.
        if (mOnItemClickListener.onItemClick(view, i) && super.onTouchEvent(event)) {
          return true;
        } else {
          return false;
        }
      }
    }
    return super.onTouchEvent(event);
  }

  private View getViewForPosition(int position) {

    View view;
    // Pads the list with nulls up to position so that set works; with 2 entries and position 4,
    // nulls are added at indices 2, 3 and 4.
    if (position >= mRecyclerViews.size()) {
      for (int i = mRecyclerViews.size(); i <= position; i++) {
        mRecyclerViews.add(null);
      }
      WeakReference<View> viewRef = new WeakReference<>(mAdapter.getView(this));
      mRecyclerViews.set(position, viewRef);
      view = viewRef.get();
    } else {
      WeakReference<View> viewRef = mRecyclerViews.get(position);
      // A cached entry is reused while its view is still reachable; a null or cleared reference
      // asks the adapter for a new view.
      if (viewRef == null || viewRef.get() == null) {
        viewRef = new WeakReference<>(mAdapter.getView(this));
        mRecyclerViews.set(position, viewRef);
      }
      view = viewRef.get();
    }
    return view;
  }

  /**
   * Appends through addViewInLayout, using the view's own params or defaults, which skips the
   * layout request that the normal addView makes.
   */
  @Override
  public void addView(View view) {

    ViewGroup.LayoutParams params = view.getLayoutParams();
    if (params == null) {
      params = generateDefaultLayoutParams();
    }
    addViewInLayout(view, getChildCount(), params);
  }

  /**
   * Each child's click handler captures that child's index, and child i is bound with data
   * position i.
   */
  private void bindView() {

    for (int i = getChildCount() - 1; i >= 0; i--) {
      View view = getChildAt(i);
      final int position = i;
      view.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View view) {
          mOnItemClickListener.onItemClick(view, position);
        }
      });
      mAdapter.bindView(i, view);
    }
  }

  private void rebindView() {

    dispatchLayout();
    // The views that dispatchLayout added skip the layout request, so one is made here.
    requestLayout();
    bindView();
  }

  /**
   * The observer is unregistered from the old adapter first, so only the current adapter reaches
   * it. Because Observable throws IllegalStateException when the same observer is registered
   * twice, this also covers setting the same adapter again.
   */
  public void setAdapter(Adapter adapter) {

    if (this.mAdapter != null) {
      this.mAdapter.unRegisterObserver(mCommentDataObserver);
    }
    this.mAdapter = adapter;
    this.mAdapter.registerDataObserver(mCommentDataObserver);
  }

  public void setOnItemClickListener(OnItemClickListener onItemClickListener) {

    this.mOnItemClickListener = onItemClickListener;
  }

  public interface OnItemClickListener {

    /**
     * @param position item position
     * @return 点击事件是否被消费了
     */
    boolean onItemClick(View view, int position);
  }

  /**
   * getView creates an item view without a position, bindView fills it for a position, and the
   * notify methods forward to every registered observer.
   */
  public static abstract class Adapter {

    private AdapterDataObservable mAdapterDataObserver = new AdapterDataObservable();

    protected abstract int getItemCount();

    protected abstract View getView(ViewGroup parent);

    protected abstract void bindView(int position, View view);

    public void registerDataObserver(AdapterDataObserver adapterDataObserver) {

      mAdapterDataObserver.registerObserver(adapterDataObserver);
    }

    public void unRegisterObserver(AdapterDataObserver adapterDataObserver) {

      mAdapterDataObserver.unregisterObserver(adapterDataObserver);
    }

    public void notifyItemChanged(int position) {

      mAdapterDataObserver.notifyItemChanged(position);
    }

    public void notifyDataSetChanged() {

      mAdapterDataObserver.notifyDataSetChanged();
    }
  }

  private static class AdapterDataObservable extends Observable<AdapterDataObserver> {

    public void notifyItemChanged(int position) {

      for (int i = mObservers.size() - 1; i >= 0; i--) {
        mObservers.get(i).onItemChanged(position);
      }
    }

    public void notifyDataSetChanged() {

      for (int i = mObservers.size() - 1; i >= 0; i--) {
        mObservers.get(i).onDataSetChanged();
      }
    }
  }

  private static abstract class AdapterDataObserver {

    public void onItemChanged(int position) {

    }

    public void onDataSetChanged() {

    }
  }

  private class CommentDataObserver extends AdapterDataObserver{


    @Override
    public void onItemChanged(int position) {

      // position must be below the size of the view cache, or List.get throws; a position whose
      // view has been cleared is skipped until the next full rebind.
      WeakReference<View> viewWeakReference = mRecyclerViews.get(position);
      if (viewWeakReference != null && viewWeakReference.get() != null) {
        mAdapter.bindView(position, viewWeakReference.get());
      }
    }

    @Override
    public void onDataSetChanged() {
      rebindView();
    }
  }
}
