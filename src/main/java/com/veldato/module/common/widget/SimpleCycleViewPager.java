/*
 * Runs a fragment carousel that advances one page every interval milliseconds on a main-thread
 * handler and wraps from the last page to the first. setFragment must come before setDatasource,
 * because setDatasource reads the host to choose which FragmentManager owns the pages.
 * resumeScroll then starts the timer. The scrolling flag survives detach, so reattaching restarts
 * the timer that onDetachedFromWindow cancelled. onMeasure sizes a pager without an exact height
 * to its tallest page.
 */
package com.veldato.module.common.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 自动循环翻页的 Fragment 轮播，页面由宿主 Fragment 的子 FragmentManager（宿主未挂载时为 Activity 的）管理。
 * 高度非固定时取最高页面的高度。
 */
public class SimpleCycleViewPager extends ViewPager {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Fragment host;
    private List<Fragment> pages = new ArrayList<>();
    private int interval = 3000;
    private boolean scrolling;

    /**
     * Self-reposting tick: it moves only when there are at least two pages, but posts itself again
     * either way, so the loop runs until its callbacks are removed. With 3 pages on page 2, (2 +
     * 1) % 3 gives page 0.
     */
    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            if (getAdapter() != null && getAdapter().getCount() > 1) {
                setCurrentItem((getCurrentItem() + 1) % getAdapter().getCount());
            }
            handler.postDelayed(this, interval);
        }
    };

    public SimpleCycleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The fragment adapter adds pages into this container by its view id, so a view created
        // without one gets a generated id.
        if (getId() == View.NO_ID) {
            setId(View.generateViewId());
        }
    }

    public void setFragment(Fragment fragment) {
        host = fragment;
    }

    public void setDatasource(List<Fragment> fragments) {
        pages = fragments;
        FragmentManager manager = host.isAdded() ? host.getChildFragmentManager()
                : ((FragmentActivity) getContext()).getSupportFragmentManager();
        setAdapter(new FragmentStatePagerAdapter(manager) {
            @Override
            public Fragment getItem(int position) {
                return pages.get(position);
            }

            @Override
            public int getCount() {
                return pages.size();
            }
        });
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void resumeScroll() {
        scrolling = true;
        // Removing any pending tick first keeps repeated calls from stacking several timers.
        handler.removeCallbacks(next);
        handler.postDelayed(next, interval);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrolling) {
            resumeScroll();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(next);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int height = 0;
            // The first super pass lays out the current pages; each page is then remeasured with
            // unbounded height, so pages of 120 and 200 pixels give an exact height of 200.
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height = Math.max(height, child.getMeasuredHeight());
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
