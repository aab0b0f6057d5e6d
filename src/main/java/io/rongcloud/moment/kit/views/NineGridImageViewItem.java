/*
 * Shows up to nine image URLs in a fixed pool of views: one large single image plus a 3×3 grid,
 * all created once in the constructor and then shown or hidden per URL count. onMeasure derives
 * the cell size from the available width and sets the height by the number of rows needed.
 * onLayout places every child at a fixed grid position. The first onLayout performs the initial
 * display, so images are requested with sizes already measured; after that, loadUris redisplays at
 * once. Clicks report the clicked view's tag and that tag's first position in the URL list to the
 * listener.
 */
package io.rongcloud.moment.kit.views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import io.rongcloud.moment.R;
import io.rongcloud.moment.lib.model.MediaData;

import java.util.ArrayList;
import java.util.List;

/**
 * 包含9宫格图片容器
 */
public class NineGridImageViewItem extends ViewGroup implements View.OnClickListener {
    /**
     * Top padding cached during measure so onLayout can offset every child below it.
     */
    private int mPaddingTop;
    /**
     * Side of the single image: two grid cells plus the margin between them.
     */
    private int mSingleImageWidth;
    private int mMultiImageWidth;
    private int mMargin;
    /**
     * False until the first realDisplay; until then loadUris only stores URLs and onLayout does
     * the display.
     */
    private boolean isDisplayed;
    public static final int MUTI_COLS = 3;

    /**
     * Holds either nothing or between one and nine URLs, as loadUris enforces.
     */
    private List<String> mUrlList = new ArrayList<>();
    /**
     * Grid cells in row-major order; index i sits at row i / 3, column i % 3.
     */
    private AsyncImageView[] mImageViews = new AsyncImageView[MUTI_COLS * MUTI_COLS];
    private AsyncImageView mSingleImage;

    private static final String TAG = "NineGridImageView";

    public NineGridImageViewItem(@NonNull Context context) {
        this(context, null);
    }

    public NineGridImageViewItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NineGridImageViewItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Gap in pixels between adjacent cells, both horizontally and vertically.
        mMargin = context.getResources().getDimensionPixelSize(R.dimen.moment_dimens_size_3);
        mSingleImage = new AsyncImageView(getContext());
        mSingleImage.setOnClickListener(this);
        mSingleImage.setImageResource(R.drawable.rcm_default_image);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Children are added without triggering a layout pass; the single image takes child index
        // 0 and grid cells take indexes 1 to 9.
        addViewInLayout(mSingleImage, 0, params);
        AsyncImageView mImageView;
        for (int i = 0; i < mImageViews.length; i++) {
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            mImageView = new AsyncImageView(getContext());
            mImageViews[i] = mImageView;
            mImageView.setOnClickListener(this);
            mImageView.setImageResource(R.drawable.rcm_default_image);
            addViewInLayout(mImageViews[i], i + 1, lp);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mPaddingTop = getPaddingTop();
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Example: width 320, no side padding, margin 6 gives a cell of (320 - 12) / 3 = 102 px
        // and a single image of 102 * 2 + 6 = 210 px.
        mMultiImageWidth = calculateMultiImageWidth(width);
        mSingleImageWidth = mMultiImageWidth * 2 + mMargin;
        int urlSize = mUrlList.size();
        // loadUris keeps the count between 0 and 9, so one of these cases always applies; four
        // images use two rows because they are shown as a 2×2 block.
        switch (urlSize) {
            case 0:
                setMeasuredDimension(widthMeasureSpec, 0);
                return;
            case 1:
                setMeasuredDimension(widthMeasureSpec, mSingleImageWidth + mPaddingTop);
                return;
            case 2:
            case 3:
                setMeasuredDimension(widthMeasureSpec, mMultiImageWidth + mPaddingTop);
                return;
            case 4:
            case 5:
            case 6:
                setMeasuredDimension(widthMeasureSpec, mMultiImageWidth * 2 + mMargin + mPaddingTop);
                return;
            case 7:
            case 8:
            case 9:
                setMeasuredDimension(widthMeasureSpec, mMultiImageWidth * 3 + mMargin * 2 + mPaddingTop);
                return;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The single image is laid out even while it is hidden, so switching counts only needs a
        // visibility change.
        mSingleImage.layout(0, mPaddingTop, mSingleImageWidth, mSingleImageWidth + mPaddingTop);
        int childrenCount = mImageViews.length;
        for (int i = 0; i < childrenCount; i++) {
            // Example: i = 4 is row 1, column 1, so left = cell + margin and top = cell + margin +
            // paddingTop.
            int rowNum = i / MUTI_COLS;
            int columnNum = i % MUTI_COLS;
            int left = columnNum * (mMultiImageWidth + mMargin);
            int top = rowNum * (mMultiImageWidth + mMargin) + mPaddingTop;
            int right = left + mMultiImageWidth;
            int bottom = top + mMultiImageWidth;
            mImageViews[i].layout(left, top, right, bottom);
        }
        // Display waits for this first layout so disPlayImage receives the cell sizes computed in
        // onMeasure.
        if (!isDisplayed) {
            realDisplay();
        }
    }

    public void loadUris(List<String> urls) {
        mUrlList.clear();
        // An empty list, or one with more than nine URLs, leaves the list empty, so the view
        // measures to zero height and hides every image.
        if (urls.size() != 0 && urls.size() < 10) {
            mUrlList.addAll(urls);
        }
        if (isDisplayed) {
            realDisplay();
        }
    }

    public void loadMedias(List<MediaData> medias) {
        List<String> urls = new ArrayList<>();
        for (MediaData data : medias) {
            // Only each media item's thumbnail is shown.
            urls.add(data.getThumbnail());
        }
        loadUris(urls);
    }

    private void realDisplay() {
        switch (mUrlList.size()) {
            case 0:
                releaseView(mSingleImage);
                for (AsyncImageView mImageView : mImageViews) {
                    releaseView(mImageView);
                }
                break;
            case 1:
                mSingleImage.setVisibility(View.VISIBLE);
                mSingleImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                disPlayImage(0, mSingleImage, mSingleImageWidth);
                for (AsyncImageView mImageView : mImageViews) {
                    releaseView(mImageView);
                }
                break;
            // Cell 2 is skipped so four images form a 2×2 square: URLs 0 and 1 go to cells 0 and
            // 1, URLs 2 and 3 go to cells 3 and 4.
            case 4:
                releaseView(mSingleImage);
                disPlayImage(0, mImageViews[0], mMultiImageWidth);
                disPlayImage(1, mImageViews[1], mMultiImageWidth);
                releaseView(mImageViews[2]);
                disPlayImage(2, mImageViews[3], mMultiImageWidth);
                disPlayImage(3, mImageViews[4], mMultiImageWidth);
                for (int i = 5; i < mImageViews.length; i++) {
                    releaseView(mImageViews[i]);
                }
                break;
            // Covers counts 2, 3 and 5 to 9: URL i fills cell i, and cells past the count are
            // hidden.
            default:
                releaseView(mSingleImage);
                for (int i = 0; i < mImageViews.length; i++) {
                    if (i < mUrlList.size()) {
                        disPlayImage(i, mImageViews[i], mMultiImageWidth);
                    } else {
                        mImageViews[i].setVisibility(GONE);
                    }
                }
                break;
        }
        isDisplayed = true;
    }

    private void releaseView(AsyncImageView imageView) {
        imageView.setVisibility(View.GONE);
    }

    private void disPlayImage(int i, AsyncImageView imageView, int imageWidth) {
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setVisibility(View.VISIBLE);
        imageView.displayImage(mUrlList.get(i), imageWidth, imageWidth);
    }

    protected int calculateMultiImageWidth(int width) {
        // Three cells and two margins share the content width.
        return (int) ((width - getPaddingLeft() - getPaddingRight() - mMargin * 2f) / 3f);
    }

    protected int calculateSingleImageWidth(int width) {
        // Two thirds of the content width, for example 300 px gives 200 px.
        return (int) ((width - getPaddingLeft() - getPaddingRight()) * 2f / 3f);
    }

    @Override
    public void onClick(View v) {
        String uri = (String) v.getTag();
        // If the tag is not in the list, index is -1; if a URL appears twice, the first position
        // is reported.
        int index = mUrlList.indexOf(uri);
        mListenser.onContainerItemClick((AsyncImageView) v, index, uri);
    }

    public void setListener(OnContainerItemClickListenser listenser) {
        this.mListenser = listenser;
    }

    private OnContainerItemClickListenser mListenser;

    public interface OnContainerItemClickListenser {
        void onContainerItemClick(AsyncImageView imageview, int index, String url);
    }
}
