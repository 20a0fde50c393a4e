/*
 * Advances its pages on a timer. startRollingAnimation schedules a runnable that moves one page
 * forward and reschedules itself every 4 seconds, until stopRollingAnimation removes it.
 */
package com.welvoro.hicampus.view;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

//首页横幅，startRollingAnimation后每隔几秒自动翻到下一页，最后一页之后回到第一页
public class HeadViewPager extends ViewPager {

    private static final long ROLLING_INTERVAL = 4000;

    private Handler mHandler = new Handler();

    private Runnable mRollingRunnable = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            if (adapter != null && adapter.getCount() > 0) {
                // Wraps after the last page: with 3 pages, page 2 goes to (2 + 1) % 3 = 0.
                setCurrentItem((getCurrentItem() + 1) % adapter.getCount());
            }
            mHandler.postDelayed(this, ROLLING_INTERVAL);
        }
    };

    public HeadViewPager(Context context) {
        super(context);
    }

    public HeadViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startRollingAnimation() {
        // Removing the callback first keeps repeated starts from running two chains at once.
        mHandler.removeCallbacks(mRollingRunnable);
        mHandler.postDelayed(mRollingRunnable, ROLLING_INTERVAL);
    }

    public void stopRollingAnimation() {
        mHandler.removeCallbacks(mRollingRunnable);
    }
}
