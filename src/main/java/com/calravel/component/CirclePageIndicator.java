/*
 * Draws page dots for a ViewPager: it registers itself as the pager's page listener, takes the
 * page count from the adapter when attached, and redraws when a page is selected. Measuring and
 * drawing both derive from one radius of 4 dp, with centres three radii apart.
 */
package com.calravel.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A row of circles, one per page, the current page's filled.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private static final int COLOR_CURRENT = Color.rgb(0x1E, 0x88, 0xE5);
    private static final int COLOR_OTHER = Color.rgb(0xBD, 0xBD, 0xBD);

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private ViewPager mViewPager;
    private int mCount;
    private int mCurrent;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 4 dp in pixels; at density 3.0 the radius is 12 px.
        mRadius = 4 * getResources().getDisplayMetrics().density;
    }

    /**
     * Follows the pager's pages and page changes, starting at the given page.
     */
    public void setViewPager(ViewPager viewPager, int initialPosition) {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        // The listener is already added, so this may call onPageSelected; the explicit
        // setCurrentPage below covers the case where the page does not change.
        viewPager.setCurrentItem(initialPosition);
        setPageCount(viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount());
        setCurrentPage(initialPosition);
    }

    /**
     * One circle per page; with fewer than 2 pages the indicator hides.
     */
    public void setPageCount(int count) {
        mCount = count;
        // GONE, not INVISIBLE, so a single page takes no layout space.
        setVisibility(count < 2 ? GONE : VISIBLE);
        requestLayout();
        invalidate();
    }

    public void setCurrentPage(int page) {
        mCurrent = page;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each dot gets 3 radii of width; with 5 pages and a 12 px radius that is 180 px plus
        // padding.
        int width = (int) (getPaddingLeft() + getPaddingRight() + mCount * 3 * mRadius);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Circles 3 radii apart, centred in the view.
        float x = (getWidth() - (mCount * 3 - 1) * mRadius) / 2 + mRadius;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < mCount; i++) {
            mPaint.setColor(i == mCurrent ? COLOR_CURRENT : COLOR_OTHER);
            // The row spans (3n-1) radii; with n = 3, r = 12 and width 200 the first centre is
            // (200 - 96) / 2 + 12 = 64, then 100 and 136.
            canvas.drawCircle(x + i * 3 * mRadius, y, mRadius, mPaint);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Only selection changes redraw; scroll offsets are ignored, so the filled dot jumps
        // instead of sliding.
        setCurrentPage(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
