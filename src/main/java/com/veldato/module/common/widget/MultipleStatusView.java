package com.veldato.module.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 多状态布局：XML 中的子视图为内容，加载中/空/错误/无网络视图在代码中按需创建。
 */
public class MultipleStatusView extends FrameLayout {
    /**
     * Each status view is created on first use and stays null until then.
     */
    private TextView loadingView, emptyView, errorView, noNetworkView;
    /**
     * Read at click time, so it can be set before or after the status views exist.
     */
    private OnClickListener retryListener;

    public MultipleStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRetryClickListener(OnClickListener listener) {
        retryListener = listener;
    }

    public void showContent() {
        show(null);
    }

    public void showLoading() {
        loadingView = statusView(loadingView, "加载中...", false);
        show(loadingView);
    }

    public void showEmpty() {
        emptyView = statusView(emptyView, "暂无内容", false);
        show(emptyView);
    }

    public void showError() {
        errorView = statusView(errorView, "加载失败，点击重试", true);
        show(errorView);
    }

    public void showNoNetwork() {
        noNetworkView = statusView(noNetworkView, "网络连接失败，点击重试", true);
        show(noNetworkView);
    }

    /**
     * An existing view is returned unchanged, so text and retry behavior are fixed at creation.
     */
    private TextView statusView(TextView view, String text, boolean retry) {
        if (view == null) {
            view = new TextView(getContext());
            view.setText(text);
            view.setGravity(Gravity.CENTER);
            if (retry) {
                // Only the error and no-network views get this handler; a null listener makes a
                // click do nothing.
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (retryListener != null) {
                            retryListener.onClick(v);
                        }
                    }
                });
            }
            // Added after the XML children, filling the whole frame.
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        return view;
    }

    // target 为 null 时显示内容视图
    private void show(View target) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Every child that is not a status view counts as content, so several XML children are
            // shown or hidden together.
            boolean status = child == loadingView || child == emptyView || child == errorView || child == noNetworkView;
            boolean visible = target == null ? !status : child == target;
            child.setVisibility(visible ? VISIBLE : GONE);
        }
    }
}
