/*
 * Shows channel groups as rows, each with a type name above a four-column grid of that group's
 * channels, handled by RecycleBottomAdapter. Tapping a channel removes it from the group's list,
 * posts a ChannelEvent carrying it on the default EventBus, and refreshes that grid. Subscribers
 * therefore receive the channel that just left this panel.
 */
package com.veldato.xiuwen.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldato.module.common.Model.ChannelItem;
import com.veldato.module.common.Model.ChannelModel;
import com.veldato.module.common.event.ChannelEvent;
import com.veldato.xiuwen.Listener.OnItemOnclikListener;
import com.veldato.xiuwen.R;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 底部频道栏
 */

public class ChannelBottomAdapter extends RecyclerView.Adapter<ChannelBottomAdapter.ItemViewHolder> {


    Context context;
    List<ChannelModel> models;

    public ChannelBottomAdapter(Context context,List<ChannelModel> models){
        this.context = context;
        this.models = models;
    }

    class ItemViewHolder extends RecyclerView.ViewHolder{

        TextView tv_item;
        RecyclerView bottomRecycleView;
        public ItemViewHolder(View itemView) {
            super(itemView);
            tv_item=itemView.findViewById(R.id.channel_type);
            bottomRecycleView=itemView.findViewById(R.id.bottomview);
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.channel_bottom_item, parent, false);
        return new ItemViewHolder(view);
    }


    @Override
    public void onBindViewHolder(ItemViewHolder holder, final int position) {
        holder.tv_item.setText(models.get(position).getChannel_type_name());

        // A fresh four-column manager and inner adapter are made on every bind, so each recycled
        // row shows the group now at its position.
        GridLayoutManager gridLayoutManager=new GridLayoutManager(context,4);

        holder.bottomRecycleView.setLayoutManager(gridLayoutManager);

        // The inner adapter gets the model's own channel list, so the removal below is what the
        // grid shows after notifyDataSetChanged.
        final RecycleBottomAdapter adapter=new RecycleBottomAdapter(context,models.get(position).getChannel_list());

        adapter.setOnClikListener(new OnItemOnclikListener() {
            @Override
            public void OnItemClik(View view, int pos) {
                // The item is read before removal, because after remove(pos) that index holds the
                // next channel or is past the end.
                ChannelItem item = models.get(position).getChannel_list().get(pos);
                models.get(position).getChannel_list().remove(pos);

               // Posted after the removal, so a subscriber that reads this list already sees it
               // without the item.
               EventBus.getDefault().post(new ChannelEvent(item));

               adapter.notifyDataSetChanged();

            }

            @Override
            public void OnItemLongClik(View view, int pos) {

            }
        });
        holder.bottomRecycleView.setAdapter(adapter);
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        return models == null ? 0 : models.size();
    }
}
