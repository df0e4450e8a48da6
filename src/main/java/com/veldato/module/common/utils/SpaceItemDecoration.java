/*
 * RecyclerView decoration that puts fixed pixel gaps to the left of and above every item.
 */
package com.veldato.module.common.utils;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

// 列表项间距：每项左侧留 left，上方留 top（像素）
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private final int left;
    private final int top;

    public SpaceItemDecoration(int left, int top) {
        this.left = left;
        this.top = top;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The right and bottom offsets are zero, and the first item is not excluded, so the first
        // row also gets the top gap.
        outRect.set(left, top, 0, 0);
    }
}
