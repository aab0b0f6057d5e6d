/*
 * Lays out images from a list of URLs: one image as a square, four as a 2x2 grid, and any other
 * count in rows of three. load attaches one ImageView per URL, reattaching views cached from
 * earlier loads or asking the adapter for new ones. Measure sizes the grid from the given width,
 * and layout places each view and hands it to the adapter to display. Sizes depend on the width
 * captured in onMeasure, so layout relies on a prior measure pass. The adapter must be set before
 * load needs a new view or a layout has images.
 */
package io.rongcloud.moment.kit.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import io.rongcloud.moment.R;

import java.util.ArrayList;
import java.util.List;

public class NineGridImageView extends ViewGroup {

    /**
     * Every constructor reaches the styled-attribute read, which overwrites this (0 when unset),
     * and measure and layout recompute it, so the initial 100 is always replaced.
     */
    private int singleImageWidth = 100;//the single image display width
    private int singleImageHeight;//the single image display height
    private int multiImageWidth = 100;//the multi image display width
    private int multiImageHeight;//the multi image display height
    private int mMargin = 0;//image margin
    private int mStyle;//the style of gallery


    public static final int STYLE_FILL = 0;
    public static final int STYLE_EXPLICIT = 1;

    private int mWidth;
    private int mHeight;

    private Adapter mAdapter;
    private List<String> mUrlList = new ArrayList<>();
    /**
     * Every ImageView created for this grid, by index, kept so later loads can reattach them
     * instead of asking the adapter again.
     */
    private List<ImageView> imageViews = new ArrayList<>();

    public NineGridImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray attributes = context
                .obtainStyledAttributes(attrs, R.styleable.NineGridImageView);
        mMargin = (int) attributes.getDimension(R.styleable.NineGridImageView_margin, 0);
        singleImageWidth = (int) attributes.getDimension(R.styleable.NineGridImageView_singleImageSize, 0);
        multiImageWidth = (int) attributes.getDimension(R.styleable.NineGridImageView_multiImageSize, 0);
        mStyle = attributes.getInt(R.styleable.NineGridImageView_style, 0);
        attributes.recycle();
    }

    public NineGridImageView(@NonNull Context context) {
        this(context, null);
    }

    public NineGridImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }





    public void setAdapter(Adapter adapter) {
        mAdapter = adapter;
    }

    public void setImageMargin(int margin) {
        this.mMargin = margin;
    }


    public void load(List<String> urlList) {
        mUrlList = urlList;
        // Only slots past the current child count need a view; lower slots keep their attached
        // views, which are bound to the new URLs during layout.
        for (int i = 0; i < urlList.size(); i++) {
            if (i >= this.getChildCount()) {
                if (i < imageViews.size()) {
                    // Reattaches the cached view for this slot with its previous layout params.
                    this.addViewInLayout(imageViews.get(i), i, imageViews.get(i).getLayoutParams());
                } else {
                    ImageView imageView = mAdapter.getImageView();
                    this.addViewInLayout(imageView, i, this.generateDefaultLayoutParams());
                    imageViews.add(imageView);
                }
            }
        }
        // Extra children are detached but stay in imageViews. Going from 6 URLs to 2 removes
        // children 2 to 5, and a later load of 5 reattaches cached views 2 to 4.
        if (urlList.size() < this.getChildCount()) {
            removeViews(urlList.size(), this.getChildCount() - urlList.size());
        }
        // The views are added without a layout request, and the new urls are shown only on layout.
        requestLayout();
    }


    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // caculate the mWidth of view
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);
        int padding = 0;
        int row = 0;
        int totalWidth = 0;
        int totalHeight = 0;
        int imageCount = mUrlList.size();
        //if there is no image, the height is 0. otherwise,
        // the view's height is given by the number of image rows
        if (imageCount == 0) {
            setMeasuredDimension(mWidth, padding);
        } else if (imageCount == 1) {
            //only one image, sized to the available width
            singleImageWidth = calculateSingleImageWidth();
            totalWidth = singleImageWidth + getPaddingLeft() + getPaddingRight();
            totalHeight = singleImageWidth + getPaddingTop() + getPaddingBottom();
            setMeasuredDimension(totalWidth, totalHeight);
        } else if (imageCount == 4) {
            // Four images form two columns of two; height is two cells plus one margin.
            multiImageWidth = calculateMultiImageWidth(2);
            totalWidth = mWidth;
            totalHeight = 2 * multiImageWidth + mMargin;
            setMeasuredDimension(totalWidth, totalHeight);
        } else {
            multiImageWidth = calculateMultiImageWidth(3);
            // if three images, then one line, four to six images then  two lines
            row = imageCount == 0 ? 0 : (imageCount - 1) / 3 + 1;
            totalWidth = mWidth;
            totalHeight = multiImageWidth * row + mMargin * (row - 1);

            setMeasuredDimension(totalWidth, totalHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // caculate the left, top, right, bottom of per image
        layoutViews();
    }

    /**
     * layout the view
     */
    private void layoutViews() {
        // An empty list falls to the multi-image branch, whose loop then places nothing.
        int size = mUrlList.size();
        if (size == 1) {
            singleImageWidth = calculateSingleImageWidth();
            layoutForOneView();
        } else {
            int column;//3 for all, 2 for four images
            if (size == 4) {
                column = 2;
            } else {
                column = 3;
            }
            multiImageWidth = calculateMultiImageWidth(column);
            layoutForMultiView(size, column);
        }
    }

    protected int calculateMultiImageWidth(int column) {
        // Integer division drops any remainder, so the columns may leave a few pixels unused.
        return (this.mWidth - getPaddingLeft() - getPaddingRight()
                - (column - 1) * mMargin) / column;
    }

    protected int calculateSingleImageWidth() {
        return this.mWidth - getPaddingLeft() - getPaddingRight();
    }

    protected void layoutForOneView() {
        MarginLayoutParams lp = new MarginLayoutParams(singleImageWidth, singleImageWidth);
        ImageView imageView = (ImageView) getChildAt(0);
        imageView.setMaxHeight(300);
        imageView.setMaxWidth(300);
        imageView.setAdjustViewBounds(true);
        layoutImageView(imageView, lp, 0, ImageView.ScaleType.CENTER_CROP);
        mAdapter.onDisplay(imageView, 0, mUrlList.get(0));
    }

    protected void layoutForMultiView(int size, int column) {
        for (int i = 0; i < size; i++) {
            int columnIndex = i % column;
            int rowIndex = i / column;
            //use margin to control gap
            MarginLayoutParams lp = new MarginLayoutParams(multiImageWidth, multiImageWidth);
            // Gaps come from the margins: column c starts at c * (margin + cell). With cell 100
            // and margin 15, item 4 of a three-column grid is at left 115, top 115.
            lp.leftMargin = columnIndex == 0 ? 0 : columnIndex * (mMargin + multiImageWidth);
            lp.topMargin = rowIndex == 0 ? 0 : (mMargin + multiImageWidth) * rowIndex;
            ImageView imageView = (ImageView) getChildAt(i);
            layoutImageView(imageView, lp, i, ImageView.ScaleType.CENTER_CROP);
        }
    }

    protected void layoutImageView(final ImageView imageView, MarginLayoutParams lp, final int position, ImageView.ScaleType scaleType) {
        imageView.setScaleType(scaleType);
        // A new listener replaces the old one on every layout pass and captures the current
        // position.
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is read from mUrlList at click time, so a later load changes what a
                // click on this position reports.
                mAdapter.onItemClick(imageView, position, mUrlList.get(position));
            }
        });
        int left = lp.leftMargin;
        int top = lp.topMargin;
        int right = left + lp.width;
        int bottom = top + lp.height;
        imageView.layout(left, top, right, bottom);
        //let user to control their display
        mAdapter.onDisplay(imageView, position, mUrlList.get(position));
    }


    /**
     * Supplies views and display behaviour. getImageView is called once per new slot, and
     * onItemClick does nothing unless overridden. onDisplay runs on every layout pass, so it may
     * be called many times for the same image.
     */
    public abstract static class Adapter {
        //provide the plugable image loader
        protected abstract ImageView getImageView();

        //handle the event when user click an image
        protected void onItemClick(ImageView imageView, int position, String url) {

        }

        // display the image,or handle the event
        protected void onDisplay(ImageView imageView, int position, String url) {

        }
    }
}
