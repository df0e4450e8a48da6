// Stand-in for SmartRefreshLayout 1.0: a vertical layout around its content with a pull-down refresh
// header and a pull-up load-more footer.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends LinearLayout implements RefreshLayout {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final TextView header, footer;
    private final int touchSlop;
    private final float threshold;
    private View content;
    private OnRefreshListener refreshListener;
    private OnLoadmoreListener loadmoreListener;
    private boolean refreshing, loading;
    private float downY;
    private int dragDir; // 1 下拉，-1 上拉，0 未拖动

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        threshold = 60 * getResources().getDisplayMetrics().density;
        header = statusText(context);
        footer = statusText(context);
    }

    private TextView statusText(Context context) {
        TextView v = new TextView(context);
        v.setGravity(Gravity.CENTER);
        int pad = (int) (threshold / 5);
        v.setPadding(0, pad, 0, pad);
        v.setVisibility(GONE);
        return v;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 0) {
            content = getChildAt(0);
            content.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        }
        addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public SmartRefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    public SmartRefreshLayout setOnLoadmoreListener(OnLoadmoreListener listener) {
        loadmoreListener = listener;
        return this;
    }

    public boolean autoRefresh() {
        if (refreshing || loading) {
            return false;
        }
        refreshing = true;
        show(header, "正在刷新...");
        if (refreshListener != null) {
            refreshListener.onRefresh(this);
        }
        return true;
    }

    private void loadmore() {
        loading = true;
        show(footer, "正在加载...");
        loadmoreListener.onLoadmore(this);
    }

    // 可在任意线程调用
    public SmartRefreshLayout finishRefresh() {
        main.post(new Runnable() {
            @Override
            public void run() {
                refreshing = false;
                header.setVisibility(GONE);
            }
        });
        return this;
    }

    public SmartRefreshLayout finishLoadmore() {
        main.post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                footer.setVisibility(GONE);
            }
        });
        return this;
    }

    private void show(TextView view, String text) {
        view.setText(text);
        view.setVisibility(VISIBLE);
    }

    // 内容已到顶部时下拉、已到底部时上拉才算拖动
    private boolean track(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = e.getY();
            dragDir = 0;
        } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && dragDir == 0
                && !refreshing && !loading && content != null) {
            float dy = e.getY() - downY;
            if (dy > touchSlop && refreshListener != null && !content.canScrollVertically(-1)) {
                dragDir = 1;
            } else if (dy < -touchSlop && loadmoreListener != null && !content.canScrollVertically(1)) {
                dragDir = -1;
            }
        }
        return dragDir != 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return track(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!track(e)) {
            return true;
        }
        // The library slides the content along with its header or footer during a pull; here the
        // content stays put and only the status text changes.
        boolean far = (e.getY() - downY) * dragDir > threshold;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (dragDir > 0) {
                    show(header, far ? "释放立即刷新" : "下拉刷新");
                } else {
                    show(footer, far ? "释放立即加载" : "上拉加载更多");
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                header.setVisibility(GONE);
                footer.setVisibility(GONE);
                if (far && e.getActionMasked() == MotionEvent.ACTION_UP) {
                    if (dragDir > 0) {
                        autoRefresh();
                    } else {
                        loadmore();
                    }
                }
                dragDir = 0;
                break;
        }
        return true;
    }
}
