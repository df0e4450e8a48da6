/*
 * Lists channels not yet chosen, one home_item_nouseview row each, and reports a tap on a row's
 * name through OnItemOnclikListener. addsmData and deletesmData change the list in place without
 * notifying, so the caller must refresh the view.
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

import java.util.List;

public class RecycleBottomAdapter extends RecyclerView.Adapter<MybottomViewHolder> {
    LayoutInflater mInflater;
    Context context;
    List<ChannelItem> mData;
    public OnItemOnclikListener mOnClikListener;

    public void setOnClikListener(OnItemOnclikListener mOnClikListener) {
        this.mOnClikListener = mOnClikListener;
    }

    public void addsmData(ChannelItem data)
    {
        this.mData.add(data);
    }

    public void deletesmData(int position)
    {
        this.mData.remove(position);
    }

    public void setmData(List<ChannelItem> mData) {
        this.mData = mData;
    }

    /**
     * The inflater is made from this context once and reused by onCreateViewHolder.
     */
    public RecycleBottomAdapter(Context context,List<ChannelItem> mData) {
        mInflater = LayoutInflater.from(context);
        this.context=context;
        this.mData=mData;
    }

    @Override
    public MybottomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.home_item_nouseview, parent, false);
        return new MybottomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MybottomViewHolder holder, final int position) {
        holder.tv_item.setText(mData.get(position).getChannel_name());
        // A listener set after a row is bound reaches that row only when it is bound again.
        if(mOnClikListener!=null){
            holder.tv_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Reports the position captured at bind time, not the holder's current
                    // position.
                    mOnClikListener.OnItemClik(v,position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // mData must not be null.
        return mData.size();
    }
}
