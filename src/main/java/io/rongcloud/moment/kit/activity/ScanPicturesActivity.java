/*
 * Full-screen pager over the image URIs passed in the intent, opening at the given current image.
 * A row of indicator dots is kept in step with the selected page through currentIndex, which
 * always holds the previously selected page, so the old dot can be reset. Tapping a picture closes
 * the screen with no exit animation. On destroy, the image loader's memory cache is cleared.
 */
package io.rongcloud.moment.kit.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import io.rong.imageloader.core.ImageLoader;
import io.rongcloud.moment.R;
import io.rongcloud.moment.kit.adapter.ScanImagePagerAdapter;

import java.util.ArrayList;

public class ScanPicturesActivity extends BaseActivity {
    private static final String TAG = "ScanPicturesActivity";

    private ArrayList<String> mData = new ArrayList<>();

    private ViewPager mViewPager;
    private ScanImagePagerAdapter mAdapter;
    private LinearLayout mIndicator;
    int currentIndex;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rcm_activity_picture_preview_pager);
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mIndicator = (LinearLayout) findViewById(R.id.indicator);

        Intent intent = getIntent();
        // The field's initial empty list is replaced by the extra.
        mData = intent.getStringArrayListExtra("image_uri_all");
        String imageUriCurrent = intent.getStringExtra("image_uri_current");
        // indexOf gives -1 when the current URI is not in the list; ViewPager then opens on page
        // 0, and no dot is highlighted at first.
        currentIndex = mData.indexOf(imageUriCurrent);

        mAdapter = new ScanImagePagerAdapter(ScanPicturesActivity.this, mData, new ScanImagePagerAdapter.OnClickListener() {
            @Override
            public void onClick(final String imgUrl) {
                onPictureClick();
            }
        });
        mViewPager.setAdapter(mAdapter);
        mViewPager.setCurrentItem(currentIndex);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The old index is passed before currentIndex is overwritten, so the previous dot
                // can be switched back.
                onIndicatorChanged(currentIndex, position);
                currentIndex = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        initIndicator(mData.size(), mIndicator);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mViewPager = null;
        mAdapter = null;

        ImageLoader.getInstance().clearMemoryCache();
    }

    /**
     * Must run after currentIndex is set, because the current dot gets the selected drawable and
     * all others get the hover drawable.
     */
    private void initIndicator(int size, LinearLayout mIndicator) {
        for (int i = 0; i < size; i++) {
            ImageView imageView = (ImageView) LayoutInflater.from(this).inflate(R.layout.rcm_moment_viewpager_indicator, null);
            if (i == currentIndex) {
                imageView.setImageResource(R.drawable.rcm_scan_picture_indicator);
            } else {
                imageView.setImageResource(R.drawable.rcm_scan_picture_indicator_hover);
            }
            mIndicator.addView(imageView);
        }
    }

    private void onIndicatorChanged(int oldIndex, int newIndex) {
        int size = mIndicator.getChildCount();
        // Out-of-range indexes leave the dots unchanged, and a negative old index (from the -1
        // case) is skipped on its own.
        if (size <= 0 || oldIndex >= size || newIndex >= size) {
            return;
        }
        if (oldIndex >= 0) {
            ImageView oldIV = (ImageView) mIndicator.getChildAt(oldIndex);
            oldIV.setImageResource(R.drawable.rcm_scan_picture_indicator_hover);
        }
        if (newIndex >= 0) {
            ImageView newIV = (ImageView) mIndicator.getChildAt(newIndex);
            newIV.setImageResource(R.drawable.rcm_scan_picture_indicator);
        }
    }

    protected void onPictureClick() {
        onBackPressed();
    }

    public ArrayList<String> getData() {
        return mData;
    }

    @Override
    public void finish() {
        super.finish();
        // Zero animations remove the exit transition on every finish path, including back presses
        // and picture taps.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
