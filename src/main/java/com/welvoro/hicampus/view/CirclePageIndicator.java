/*
 * Draws one dot per page of an attached ViewPager and paints the current page's dot in the second
 * colour. setViewPager hooks page selection and the adapter's data changes, so the view
 * re-measures and redraws when either changes. Until it is called the count is 0, so the view
 * measures to its padding alone and draws nothing.
 */
package com.welvoro.hicampus.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

//ViewPager的圆点指示器，每页一个圆点，当前页为实心蓝点
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private ViewPager mViewPager;

    private final Paint mPagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCurrentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = 4 * context.getResources().getDisplayMetrics().density;
        mPagePaint.setColor(Color.parseColor("#BBBBBB"));
        mCurrentPaint.setColor(Color.parseColor("#1E88E5"));
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        // This replaces any page-change listener already set on the pager. The adapter must
        // already be set, because it is read here at once to register the observer.
        mViewPager.setOnPageChangeListener(this);
        mViewPager.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                requestLayout();
                invalidate();
            }
        });
        requestLayout();
        invalidate();
    }

    private int getCount() {
        return (mViewPager == null || mViewPager.getAdapter() == null) ? 0 : mViewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getCount();
        // Each dot is 2r wide with a 2r gap between neighbours: three pages with r = 8 px measure
        // 3*16 + 2*16 = 80 px, plus padding.
        int width = (int) (count * 2 * mRadius + Math.max(count - 1, 0) * mRadius * 2) + getPaddingLeft() + getPaddingRight();
        int height = (int) (2 * mRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        if (count == 0) {
            return;
        }
        float step = 4 * mRadius;
        // left is the first dot's centre and centres are 4r apart, which centres the row of dots
        // across the width: in the 80 px example left = (80 - 64) / 2 = 8, giving centres 8, 40
        // and 72.
        float left = (getWidth() - (count - 1) * step) / 2;
        float cy = getHeight() / 2f;
        int currentPage = mViewPager.getCurrentItem();
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * step, cy, mRadius, i == currentPage ? mCurrentPaint : mPagePaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
