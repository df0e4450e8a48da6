/*
 * Lets a RecyclerView row be dragged left to reveal a hidden strip, keeping at most one row open.
 * On a down event it records the position and either closes the open row or lets a tap through to
 * its strip. A mostly horizontal move past the touch slop turns on dragging, and onTouchEvent then
 * scrolls the row's content. On release the row snaps open or shut at half the range.
 */
package com.veldato.module.common.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * 列表项左滑：横向滚动行视图，露出右侧隐藏部分（如删除按钮）；点击其他位置收起。
 */
public class ItemSlideHelper implements RecyclerView.OnItemTouchListener {

    /**
     * getHorizontalRange gives the hidden strip's width in pixels; getChildViewHolder can return
     * null, which makes the range 0; findTargetView finds the row under a point in RecyclerView
     * coordinates.
     */
    public interface Callback {
        int getHorizontalRange(RecyclerView.ViewHolder holder);

        RecyclerView.ViewHolder getChildViewHolder(View childView);

        View findTargetView(float x, float y);
    }

    private final Callback callback;
    private final int touchSlop;
    private View target;   // 当前拖动的行
    private View opened;   // 已展开的行
    /**
     * downX and downY anchor the slop test; lastX is the previous x used for each move delta.
     */
    private float downX, downY, lastX;
    private boolean dragging;
    /**
     * Set when the down lands on the revealed strip of the open row.
     */
    private boolean tapOnOpened;

    public ItemSlideHelper(Context context, Callback callback) {
        this.callback = callback;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        float x = e.getX(), y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = y;
                dragging = false;
                tapOnOpened = false;
                target = callback.findTargetView(x, y);
                if (opened != null) {
                    // 点在已展开行的露出部分上则放行（如删除），否则收起并吃掉本次手势
                    if (target != opened || x < opened.getRight() - opened.getScrollX()) {
                        smoothTo(opened, 0);
                        opened = null;
                        target = null;
                        // Claiming the down sends the rest of the gesture to onTouchEvent, where
                        // dragging is false, so the tap reaches no row.
                        return true;
                    }
                    tapOnOpened = true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && target != null && Math.abs(x - downX) > touchSlop
                        && Math.abs(x - downX) > Math.abs(y - downY)) {
                    dragging = true;
                    lastX = x;
                    // Keeps the RecyclerView's own parent from taking over the horizontal gesture.
                    rv.getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Once this returns true, later events go to onTouchEvent instead of the row's
                // children.
                return dragging;
            case MotionEvent.ACTION_UP:
                if (tapOnOpened && !dragging) {
                    // 点击了露出的按钮：按钮处理完后收起
                    final View v = opened;
                    opened = null;
                    // The posted reset runs after this up event has finished dispatching, so the
                    // strip's button still receives it; it jumps back without animation.
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            v.scrollTo(0, 0);
                        }
                    });
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        // Ignores gestures with no drag, including the one swallowed when the open row was closed.
        if (!dragging || target == null) {
            return;
        }
        int range = range(target);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Moving the finger left lowers e.getX(), which raises scrollX and reveals more of
                // the strip; the result is clamped to 0..range.
                int sx = target.getScrollX() + (int) (lastX - e.getX());
                target.scrollTo(Math.max(0, Math.min(range, sx)), 0);
                lastX = e.getX();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Example: with range 200, a release at scrollX 120 opens fully, but one at 100
                // closes; a range of 0 never opens.
                boolean open = range > 0 && target.getScrollX() > range / 2;
                smoothTo(target, open ? range : 0);
                // No other row can be open at this point, because a down with an open row either
                // closes it or targets that row.
                opened = open ? target : null;
                dragging = false;
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    private int range(View view) {
        RecyclerView.ViewHolder holder = callback.getChildViewHolder(view);
        return holder == null ? 0 : callback.getHorizontalRange(holder);
    }

    private void smoothTo(View view, int x) {
        // Animates View.setScrollX through the "scrollX" property over 200 ms.
        ObjectAnimator.ofInt(view, "scrollX", x).setDuration(200).start();
    }
}
