/*
 * Shows a swipeable full-screen preview of picture modules and lets the user check or uncheck each
 * one against a selection limit. The modules come from static state held by
 * SelectPicturesActivity: in normal mode it is the album list stored under an intent key, and in
 * preview-only mode it is the list of modules already checked. The ViewPager's current page is
 * tracked in curIndex, which the checkbox, the counter title and the select handler all read.
 * Toggling writes isChecked directly on the module object and then reports it back to
 * SelectPicturesActivity, whose checked count drives the Done button. Tapping an image toggles the
 * title bar and status bar.
 */
package io.rongcloud.moment.kit.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.rong.imageloader.core.DisplayImageOptions;
import io.rong.imageloader.core.ImageLoader;
import io.rong.imageloader.core.assist.FailReason;
import io.rong.imageloader.core.assist.ImageScaleType;
import io.rong.imageloader.core.listener.ImageLoadingListener;
import io.rong.subscaleview.SubsamplingScaleImageView;
import io.rongcloud.moment.R;
import io.rongcloud.moment.kit.adapter.ShowImageAdapter;
import io.rongcloud.moment.kit.utils.SystemUtils;

import java.io.File;
import java.util.List;

public class ImagePreviewActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    private TextView mDone;
    private ImageView mBack;
    private View mTitle;
    private View mCheckLayout;
    private Boolean isPreview;
    private List<ShowImageAdapter.ImageModule> mData;
    private CheckBox mSelectBox;
    private int curIndex;
    private ViewPager mViewPager;
    private String mCurrentKey;
    private PreviewAdapter adapter;
    private int maxCheckedSize;
    private boolean showTitle = true;
    private TextView tvLeftTitle;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView adds content, so it comes first
        // here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rcm_activity_img_preview);
        initData();
        initView();
    }

    /**
     * Reads the launch extras: the start page defaults to 0 and the selection limit to 9; the mode
     * flag picks which shared list becomes mData.
     */
    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            curIndex = intent.getIntExtra("current_index", 0);
            isPreview = intent.getBooleanExtra("is_only_preview", false);
            maxCheckedSize = intent.getIntExtra("max_checked_size", 9);
            if (!isPreview) {
                mCurrentKey = intent.getStringExtra("current_album_key");
                mData = SelectPicturesActivity.mItemMap.get(mCurrentKey);
            } else {
                mData = SelectPicturesActivity.getCheckedModules();
            }
        }
    }

    private void initView() {
        mBack = (ImageView) findViewById(R.id.btn_back);
        mDone = (TextView) findViewById(R.id.btn_done);
        mBack.setOnClickListener(this);
        mDone.setOnClickListener(this);
        mTitle = findViewById(R.id.rl_title);
        // The layout is told to draw under the status bar, which is why the title bar is pushed
        // down by the status bar height just below.
        findViewById(R.id.layout_preview).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        int statusHeight = SystemUtils.getStatusHeight(this);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTitle.getLayoutParams();
        params.topMargin = statusHeight;
        mTitle.setLayoutParams(params);

        tvLeftTitle = (TextView) findViewById(R.id.tv_left_title);
        String leftTitle = getResources().getString(R.string.rc_picture_preview_per);
        // The counter is 1-based: with curIndex 2 and 5 modules the format receives 3 and 5.
        tvLeftTitle.setText(String.format(leftTitle, curIndex + 1, mData.size()));

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        adapter = new PreviewAdapter();
        mViewPager.setAdapter(adapter);
        mViewPager.setCurrentItem(curIndex);
        mViewPager.addOnPageChangeListener(this);

        mSelectBox = (CheckBox) findViewById(R.id.img_check);
        // The checkbox ignores its own taps so that every toggle goes through the select_check
        // handler, which enforces the limit.
        mSelectBox.setClickable(false);
        mSelectBox.setChecked(mData.get(curIndex).isChecked);

        mCheckLayout = findViewById(R.id.select_check);
        mCheckLayout.setOnClickListener(this);

        updateDone(SelectPicturesActivity.getCheckedCount());
    }

    /**
     * Sliding the title up by the dimension resource plus the status bar height moves it fully off
     * screen; translationY 0 returns it to its laid-out spot.
     */
    private void setTitleShown(boolean show) {
        int height = this.getResources().getDimensionPixelSize(R.dimen.moment_dimens_size_48) + SystemUtils.getStatusHeight(this);
        if (!show) {
            ViewCompat.animate(mTitle).translationY(-height).start();
        } else {
            ViewCompat.animate(mTitle).translationY(0).start();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (v.getId() == R.id.btn_done) {
            setResult(RESULT_OK);
            finish();
        } else if (v.getId() == R.id.select_check) {
            // Only new checks are refused at the limit: with a limit of 9 and 9 checked, tapping
            // an unchecked picture shows the toast, while tapping a checked one still unchecks it.
            if (SelectPicturesActivity.getCheckedCount() == maxCheckedSize && !mData.get(curIndex).isChecked) {
                SystemUtils.showMomentToast(getApplicationContext(), String.format(getResources().getString(R.string.rc_moment_picture_max_selected), maxCheckedSize));
                return;
            }
            mData.get(curIndex).isChecked = !mData.get(curIndex).isChecked;
            mSelectBox.setChecked(mData.get(curIndex).isChecked);
            // Called after the flag is flipped, so SelectPicturesActivity receives the module in
            // its new state.
            SelectPicturesActivity.updateCheckListOrder(mData.get(curIndex));

            updateDone(SelectPicturesActivity.getCheckedCount());
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Builds one SubsamplingScaleImageView per page when the pager asks for it and removes it
     * again on destroy; a tap on any page toggles the title.
     */
    private class PreviewAdapter extends PagerAdapter implements View.OnClickListener {
        /**
         * RGB_565 stores each pixel in two bytes instead of four, and ImageScaleType.NONE keeps
         * the decoded bitmap at full size so the scale view can zoom it.
         */
        DisplayImageOptions mDisplayOption = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.rcm_default_image)
                .showImageOnFail(R.drawable.rcm_default_image)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.NONE)
                .build();

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the view itself as the page key, so identity is the match.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            SubsamplingScaleImageView imageView = new SubsamplingScaleImageView(container.getContext());
            container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setOnClickListener(this);

            loadImage(imageView, position);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        private void loadImage(final SubsamplingScaleImageView subsamplingScaleImageView, int position) {
            String model = mData.get(position).uri;

            subsamplingScaleImageView.setTag(model);
            // Uses a listener rather than binding to the view; on completion the disk cache file
            // for the uri is looked up and passed with the bitmap, or null when nothing is cached.
            ImageLoader.getInstance().loadImage(model, null, mDisplayOption, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    File diskCache = ImageLoader.getInstance().getDiskCache().get(imageUri);
                    Uri uri = diskCache != null ? Uri.fromFile(diskCache) : null;
                    subsamplingScaleImageView.setBitmapAndFileUri(loadedImage, uri);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            }, null);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every page be rebuilt whenever notifyDataSetChanged is called.
            return POSITION_NONE;
        }

        @Override
        public void onClick(View v) {
            // Each tap on an image flips title and status bar visibility. The first tap hides
            // them, since showTitle starts true.
            showTitle = !showTitle;
            if (!showTitle) {
                // SYSTEM_UI_FLAG_FULLSCREEN hides the status bar together with the title slide.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
                setTitleShown(false);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                setTitleShown(true);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // curIndex must follow the page because the select handler and checkbox state read it.
        curIndex = position;
        String leftTitle = getResources().getString(R.string.rc_picture_preview_per);
        tvLeftTitle.setText(String.format(leftTitle, curIndex + 1, mData.size()));
        mSelectBox.setChecked(mData.get(position).isChecked);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Sets the "checked of max" label, e.g. 3 checked with a limit of 9 formats 3 and 9; the
     * button is enabled with the normal color only when at least one picture is checked, and
     * disabled otherwise.
     */
    private void updateDone(int checkSize) {
        String done = getResources().getString(R.string.rc_complete_format);
        mDone.setText(String.format(done, checkSize, maxCheckedSize));
        if (checkSize > 0) {
            mDone.setEnabled(true);
            mDone.setTextColor(getResources().getColor(R.color.rcm_picsel_toolbar_send_text_normal));
        } else {
            mDone.setEnabled(false);
            mDone.setTextColor(getResources().getColor(R.color.rcm_picsel_toolbar_send_text_disable));
        }
    }
}
