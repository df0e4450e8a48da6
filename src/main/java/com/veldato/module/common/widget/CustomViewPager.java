/*
 * A ViewPager that ignores all touches, so pages change only through setCurrentItem.
 */
package com.veldato.module.common.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 主页面容器：只通过底部菜单切换页面，不响应左右滑动（底部菜单不跟随滑动）。
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false here and in onTouchEvent lets touches reach the page's children while
        // the pager itself never scrolls.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
