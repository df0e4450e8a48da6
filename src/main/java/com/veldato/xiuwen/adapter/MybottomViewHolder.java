/*
 * Caches the channel-name text view of a home_item_nouseview row so RecycleBottomAdapter can set
 * its text and tap handler.
 */
package com.veldato.xiuwen.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.veldato.xiuwen.R;

class MybottomViewHolder extends RecyclerView.ViewHolder {
    TextView tv_item;
    public MybottomViewHolder(View itemView) {
        super(itemView);
        tv_item = itemView.findViewById(R.id.tv_bottom);
    }
}
