/*
 * Shows one dot image per ViewPager page in this LinearLayout and marks the dot of the selected
 * page. attachViewPager registers the indicator as the pager's page-change listener and builds the
 * dots from the adapter's page count. Each later page selection resets every dot to the default
 * image and then marks the chosen one. attachViewPager must run before any selection arrives,
 * since mDots stays null until then.
 */
package com.belroNex.Widgets;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belroNex.DriverMC.R;

public class PageIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {
    private ImageView[] mDots;

    public PageIndicator(@NonNull Context context) {
        super(context);
    }

    public PageIndicator(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PageIndicator(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void attachViewPager(ViewPager vp) {
        vp.addOnPageChangeListener(this);
        // The pager needs an adapter with at least one page, because the dot for page 0 is marked
        // at the end of the build.
        intializeDots(vp.getAdapter().getCount());
    }

    private void intializeDots(int length) {
        // Removing old children first keeps a second attach from leaving stale dots beside the new
        // ones.
        this.removeAllViews();

        mDots = new ImageView[length];
        // 12dp becomes pixels for this screen; at density 2.0 that is 24 px on each side of every
        // dot.
        int dotsPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());

        for (int i = 0; i < length; i++) {
            mDots[i] = new ImageView(getContext());
            mDots[i].setImageDrawable(getResources().getDrawable(R.drawable.page_selector_default));

            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.setMargins(dotsPadding, 0, dotsPadding, 0);

            this.addView(mDots[i], lp);
        }

        // The first page starts selected, matching a pager that opens at position 0.
        mDots[0].setImageDrawable(getResources().getDrawable(R.drawable.page_selector_selected));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {

        invalidateDots(position);
    }

    private void invalidateDots(int pos) {
        for (int i = 0; i < mDots.length; i++) {
            mDots[i].setImageDrawable(getResources().getDrawable(R.drawable.page_selector_default));
        }

        // pos must lie between 0 and the page count minus one.
        mDots[pos].setImageDrawable(getResources().getDrawable(R.drawable.page_selector_selected));
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
