/*
 * Pages through a fixed set of motion images with a ViewPager and shows one pointer dot per page.
 * onInitView wires the close button to the XmlView listener, attaches the pager adapter and builds
 * the dots. A page-change listener then enables only the dot matching the selected page. The
 * images come from the static motions array, which both the adapter and the dot logic read.
 */
package io.rong.engine.oray.remotedesktop.popup;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brivatia.sunlogin.util.UIUtils;

import io.rong.remotecontrol.R;

public class MotionPopup extends XmlPopup {

    private ViewPager mVp_motionsettiong;
    private LinearLayout mLl_pointers;
    /**
     * Static, so every instance and adapter shares it; the constructor swaps in a second pair of
     * drawables for CN and TW locales, and that swap stays for all later instances.
     */
    private static int[] motions = new int[]{R.drawable.virtual_mouse, R.drawable.touch_motion};

    public MotionPopup(Context context) {
        super(context, R.layout.motionsetting);
        setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_repeat));
        Configuration config = context.getResources().getConfiguration();
        String countrycode = config.locale.getCountry();
        // Runs after onInitView, because the superclass constructor calls that hook first; the
        // dots use only motions.length, which is 2 for either array.
        if (countrycode.equals("CN") || countrycode.equals("TW")) {
            motions = new int[]{R.drawable.virtual_mouse_cn, R.drawable.touch_motion_cn};
        }
    }

    @Override
    protected void onInitView(View root, View.OnClickListener listener) {
        super.onInitView(root, listener);
        ((Button) root.findViewById(R.id.btnClose)).setOnClickListener(listener);
        mVp_motionsettiong = (ViewPager) root.findViewById(R.id.vp_motionsettiong);
        mVp_motionsettiong.setAdapter(new MotionPagerAdapter());
        mLl_pointers = (LinearLayout) root.findViewById(R.id.ll_pointers);
        mLl_pointers.removeAllViews();
        for (int i = 0; i < motions.length; i++) {
            ImageView imageView = new ImageView(getContext());
            Drawable drawable = getContext().getResources().getDrawable(R.drawable.desktop_menu_more_motionpopup_pointer);
            imageView.setImageDrawable(drawable);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The first dot starts enabled to match page 0, and only it gets explicit layout
            // params, with a 10 dp right margin; the others keep the defaults that addView
            // supplies.
            if (i == 0) {
                imageView.setEnabled(true);
                params.rightMargin = UIUtils.dp2px(10, getContext());
                imageView.setLayoutParams(params);
            } else {
                imageView.setEnabled(false);
            }
            mLl_pointers.addView(imageView);
        }

        mVp_motionsettiong.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Relies on one child per entry in motions, as built above; for page 1 of 2, dot 0
                // is disabled and dot 1 enabled.
                for (int i = 0; i < motions.length; i++) {
                    View imageView = mLl_pointers.getChildAt(i);
                    if (i == position) {
                        imageView.setEnabled(true);
                    } else {
                        imageView.setEnabled(false);
                    }
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    class MotionPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return motions.length;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Pages are the ImageViews returned by instantiateItem, so an identity comparison is
            // enough.
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(getContext());
            imageView.setImageResource(motions[position]);
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
