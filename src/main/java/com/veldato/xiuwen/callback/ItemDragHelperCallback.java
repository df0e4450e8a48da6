package com.veldato.xiuwen.callback;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class ItemDragHelperCallback extends ItemTouchHelper.Callback {

    private final ItemTouchHelperAdapter mAdapter;

    public ItemDragHelperCallback(ItemTouchHelperAdapter adapter) {
        mAdapter = adapter;
    }

    /**
     * 设置拖动方向
     */
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // 设置可以上下左右拖动（如果是表格或瀑布流）
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        // 不设置侧滑方向
        final int swipeFlags = 0;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source,
                          RecyclerView.ViewHolder target) {
        // 移动中动态更改数据源位置
        mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // 侧滑删除
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    /**
     * 在手指滑动的时候，根据滑动的坐标位置，重新动态绘制itemView的位置。
     * 侧滑时随距离淡出，其他情况交给默认实现。
     */
    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Fade out the view as it is swiped out of the parent's bounds
            final float alpha = 1 - Math.abs(dX) / viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    // 是否可以长按拖动，true:是
    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    // Item是否可以侧滑，true:是
    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }
    /**
     * Interface to notify the adapter of relevant user actions.
     */
    public interface ItemTouchHelperAdapter {

        /**
         * Called when an item has been dragged far enough to trigger a move.
         *
         * @param fromPosition The start position of the moved item.
         * @param toPosition   The resolved position of the moved item.
         */
        void onItemMove(int fromPosition, int toPosition);

        /**
         * Called when an item has been dismissed by a swipe.
         *
         * @param position The position of the item dismissed.
         */
        void onItemDismiss(int position);

    }

}
