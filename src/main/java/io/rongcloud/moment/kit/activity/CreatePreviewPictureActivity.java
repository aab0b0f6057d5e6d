/*
 * Shows a full-screen pager preview of the images chosen for a new post, reusing
 * ScanPicturesActivity's pager. It adds its own title bar with back and delete buttons and a
 * "current of total" title. mCurrentIndex follows the pager through a page listener. Delete
 * removes the current entry from mData, notifies the inherited adapter and moves to a neighbouring
 * page, or returns when no images are left. Leaving through back returns the remaining list as
 * "selected_images" with RESULT_OK. Tapping a picture toggles the title bar and the system UI.
 */
package io.rongcloud.moment.kit.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import io.rongcloud.moment.R;
import io.rongcloud.moment.kit.utils.SystemUtils;

import java.util.ArrayList;

public class CreatePreviewPictureActivity extends ScanPicturesActivity implements View.OnClickListener {

    /**
     * Starts true because the bar starts visible, so the first picture tap hides it.
     */
    private boolean showTitle = true;

    //  适配器
    private PagerAdapter mAdapter;

    //  自定义标题栏
    private FrameLayout mActionBar;

    //  删除按钮
    private View mDelete;

    //  标题
    private TextView mTitle;

    //  返回按钮
    private ImageView mBack;

    //  图片 pager
    private ViewPager mViewPager;

    //  current position
    private int mCurrentIndex;

    // 图片数据
    private ArrayList<String> mData;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Must come before super.onCreate, because window features have to be requested before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // 隐藏指示器
        findViewById(R.id.indicator).setVisibility(View.GONE);
        mActionBar = findViewById(R.id.action_bar_container);
        // Layout-fullscreen lets the content draw under the status bar. That is why the action bar
        // gets a top margin equal to the status bar height.
        findViewById(R.id.content_view).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        int statusHeight = SystemUtils.getStatusHeight(this);
        // 调整上边距, 以避开顶部区域(状态栏窗口)
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mActionBar.getLayoutParams();
        params.topMargin = statusHeight;
        mActionBar.setLayoutParams(params);
        mActionBar.setVisibility(View.VISIBLE);
        // 设置 actionBar 布局
        getLayoutInflater().inflate(R.layout.rcm_create_preview_action_bar, mActionBar, true);
        mDelete = mActionBar.findViewById(R.id.btn_delete);
        mTitle = mActionBar.findViewById(R.id.tv_left_title);
        mBack = findViewById(R.id.btn_back);
        mBack.setOnClickListener(this);
        mDelete.setOnClickListener(this);
        //  初始化 pager
        mViewPager = findViewById(R.id.view_pager);
        mAdapter = mViewPager.getAdapter();
        mData = getData();
        // The page to open on; it defaults to the first image.
        mCurrentIndex = getIntent().getIntExtra("current_index", 0);
        mViewPager.setCurrentItem(mCurrentIndex);
        updateTitle();
        // 添加页面监听器
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the index in step with the pager, because delete and the title both depend
                // on it.
                mCurrentIndex = position;
                updateTitle();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            handleResult();
        } else if (v.getId() == R.id.btn_delete) {
            deleteCurrent(mCurrentIndex);
        }
    }

    @Override
    protected void onPictureClick() {
        switchStatusBarVisibility();
    }

    private void switchStatusBarVisibility() {
        showTitle = !showTitle;
        if (!showTitle) {
            getWindow().getDecorView().setSystemUiVisibility(View.INVISIBLE);
            setTitleShown(false);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.VISIBLE);
            setTitleShown(true);
        }
    }

    private void setTitleShown(boolean show) {
        // 消失动画
        int actionBarHeight = getResources().getDimensionPixelSize(R.dimen.moment_dimens_size_48) + SystemUtils.getStatusHeight(this);
        if (!show) {
            ViewCompat.animate(mActionBar).
                    translationY(-actionBarHeight).
                    start();
        } else { // 显示动画
            ViewCompat.animate(mActionBar).
                    translationY(0).
                    start();
        }
    }

    // 删除当前图片
    private void deleteCurrent(int currentIndex) {
        // Example: deleting index 2 of 3 leaves 2 items and moves to page 1, and the page listener
        // updates the title. Deleting index 0 with items left stays on page 0 and updates the
        // title here. Deleting the last item returns an empty list.
        mData.remove(currentIndex);
        mAdapter.notifyDataSetChanged();
        if (currentIndex > 0) {
            mViewPager.setCurrentItem(currentIndex - 1);
        } else if (currentIndex == 0 && mData.size() > 0) {
            mViewPager.setCurrentItem(currentIndex);
            updateTitle();
        } else {
            handleResult();
        }
    }


    private void updateTitle() {
        String text = getResources().getString(R.string.rc_picture_preview_per);
        // The index is zero-based, so the first of three images shows as 1 and 3.
        mTitle.setText(String.format(text, mCurrentIndex + 1, mData.size()));
    }


    private void handleResult() {
        Intent result = new Intent();
        // Returns the list as it stands after any deletions.
        result.putStringArrayListExtra("selected_images", mData);
        setResult(RESULT_OK, result);
        finish();
    }

}
