/*
 * Finds its ViewPager on the first attach by scanning sibling views in order and taking the first
 * pager, then redraws whenever a page is selected. The radius is four density-independent pixels,
 * and onDraw centres a row of dots spaced three radii apart, with one dot per adapter page.
 */
package com.veldato.module.common.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 圆点页码指示器：每页一个圆点，当前页高亮。依附时自动绑定同一父布局中的 ViewPager。
 */
public class CirclePageIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private ViewPager viewPager;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Example: at density 2.0 the radius is 8 px, so the gap is 24 px and the requested height
        // is 32 px.
        radius = 4 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The null check means a detach and re-attach does not add a second listener to the same
        // pager.
        if (viewPager == null && getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) getParent();
            for (int i = 0; i < parent.getChildCount(); i++) {
                if (parent.getChildAt(i) instanceof ViewPager) {
                    viewPager = (ViewPager) parent.getChildAt(i);
                    viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                        @Override
                        public void onPageSelected(int position) {
                            invalidate();
                        }
                    });
                    break;
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width takes whatever the parent allows; height asks for four radii, one dot's diameter
        // plus a radius of space above and below.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (radius * 4), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no pager or no adapter the count is 0, so the loop below draws nothing.
        int count = viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
        float gap = radius * 3;
        // Centres the row: for 3 dots in a 200 px wide view with a gap of 24, x = (200 - 48) / 2 =
        // 76, so the dots sit at 76, 100 and 124.
        float x = (getWidth() - gap * (count - 1)) / 2f;
        for (int i = 0; i < count; i++) {
            // The colour is set again for every dot because one Paint is shared across the loop.
            paint.setColor(i == viewPager.getCurrentItem() ? Color.WHITE : 0x88FFFFFF);
            canvas.drawCircle(x + i * gap, getHeight() / 2f, radius, paint);
        }
    }
}
