/*
 * Backs the draggable list of chosen channels, one home_item_useview row each.
 * ItemDragHelperCallback drives onItemMove and onItemDismiss, which change the list in place and
 * notify the view. flag, set through changeAllImg, switches on an edit mode in which the delete
 * icon appears on non-fixed channels. setmData, addsmData and deletesmData change the data without
 * notifying, so the caller must refresh the view afterwards.
 */
package com.veldato.xiuwen.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veldato.module.common.Model.ChannelItem;
import com.veldato.xiuwen.Listener.OnItemOnclikListener;
import com.veldato.xiuwen.R;
import com.veldato.xiuwen.callback.ItemDragHelperCallback;

import java.util.Collections;
import java.util.List;

public class RecycleAdapter extends RecyclerView.Adapter<MyViewHolder> implements ItemDragHelperCallback.ItemTouchHelperAdapter {

    LayoutInflater mInflater;
    Context context;
    List<ChannelItem> mData;
    public OnItemOnclikListener mOnClikListener;


    /**
     * Swapping gives the same order as a move only for adjacent positions, such as dragging from 2
     * to 3. The data changes before the notify so the view reads the new order.
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        //数据交换
        Collections.swap(mData,fromPosition,toPosition);
        //数据交换后更新Item
        notifyItemMoved(fromPosition,toPosition);
    }

    @Override
    public void onItemDismiss(int position) {
        // Removes the entry from the backing list first, then notifies so the row animates out and
        // later positions shift down by one.
        mData.remove(position);
        notifyItemRemoved(position);
    }

    public void setmData(List<ChannelItem> mData) {
        this.mData = mData;
    }

    /**
     * Adds to the list in place without notifying the view.
     */
    public void addsmData(ChannelItem data)
    {
        this.mData.add(data);
    }

    /**
     * Removes from the list in place without notifying the view.
     */
    public void deletesmData(int position)
    {
        this.mData.remove(position);
    }

    public void SetOnClikListener(OnItemOnclikListener onClikListener) {
        mOnClikListener = onClikListener;
    }

    public RecycleAdapter(List<ChannelItem> channelList,Context context) {
        this.mData=channelList;
        this.context=context;
        mInflater = LayoutInflater.from(context);
        // Delete icons start hidden until changeAllImg(true).
        this.flag=false;
    }
    /**
     * A boxed flag, compared with false by unboxing, so it must not be null when a row binds.
     */
    Boolean flag;

    @Override
    public  MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType){

        View view = mInflater.inflate(R.layout.home_item_useview, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public  void  onBindViewHolder(final MyViewHolder holder, final int position){
        holder.tv_item.setText(mData.get(position).getChannel_name());
        if(mOnClikListener!=null) {
            // The listener gets the holder's current position, which follows drags. The text and
            // the delete icon both report through the same callback, so the listener tells them
            // apart by the view passed in.
            holder.tv_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnClikListener.OnItemClik(v, holder.getAdapterPosition());
                }
            });

            holder.img_delete_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOnClikListener.OnItemClik(view, holder.getAdapterPosition());
                }
            });
        }

        // Visibility is set in every branch because recycled rows keep their old state; fixed
        // channels never show the icon, even in edit mode.
        if (flag==false) {
            holder.img_delete_item.setVisibility(View.GONE);
        }else{
            if(mData.get(position).isFixed()){
                holder.img_delete_item.setVisibility(View.GONE);
            }else {
                holder.img_delete_item.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public int getItemCount() {
        // mData must not be null.
        return mData.size();
    }

    /**
     * Only stores the flag; rows already on screen change when they are next bound, so the caller
     * has to refresh them.
     */
    public   void changeAllImg(Boolean flag){
        this.flag = flag;
    }
}
