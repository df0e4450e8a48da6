/*
 * Holds the channel-name text and delete icon of one home_item_useview row, looked up once so
 * RecycleAdapter can bind and show or hide them.
 */
package com.veldato.xiuwen.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldato.xiuwen.R;

class MyViewHolder extends RecyclerView.ViewHolder {
    TextView tv_item;
    ImageView img_delete_item;

    public MyViewHolder(View itemView) {
        super(itemView);
        tv_item = itemView.findViewById(R.id.tv_single);
        img_delete_item = itemView.findViewById(R.id.img_toprecycle_delete);
    }
}
