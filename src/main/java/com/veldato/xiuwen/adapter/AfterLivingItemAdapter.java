/*
 * Shows cards for live items, with the tip text fixed by the finish flag given to the constructor.
 * Each bind sets the title, time range, cover image and counts from the LiveItem. It also shows or
 * hides the collect, comment and like controls from the item's allow flags, and wires the click
 * handlers. Collect and like taps call CommenUtils and update the icon and the LiveItem flag at
 * once, without waiting for a reply; a signed-out user is sent to LoginActivity instead. Opening a
 * card passes the LiveItem itself to LiveDetailActivity.
 */
package com.veldato.xiuwen.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.Model.LiveItem;
import com.veldato.module.common.activity.LoginActivity;
import com.veldato.module.common.utils.CommenUtils;
import com.veldato.module.common.utils.DateUtils;
import com.veldato.xiuwen.R;
import com.veldato.xiuwen.activity.LiveDetailActivity;

import java.util.List;

public class AfterLivingItemAdapter extends RecyclerView.Adapter<AfterLivingItemAdapter.ItemHolder> {

    /**
     * The click handlers change these items in place (play count, collect and like flags), so the
     * changes stay in the list and show on later binds.
     */
    private List<LiveItem> livingItems;
    private Context context;
    /**
     * Fixed for the adapter's life: true selects livefinish_tip, false selects afterlive_tip.
     */
    private boolean isFinish;

    public AfterLivingItemAdapter(List<LiveItem> livingItems, Context context, boolean finish) {
        this.livingItems = livingItems;
        this.context = context;
        this.isFinish = finish;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.afterlive_item, parent, false);
        return new ItemHolder(view);

    }

    /**
     * Replaces the reference only, with no notify call. Handlers read this field when tapped, so a
     * tap after the swap acts on the new list at the captured position.
     */
    public void setLivingItems(List<LiveItem> livingItems) {
        this.livingItems = livingItems;
    }

    @Override
    public void onBindViewHolder( final ItemHolder holder,final int position) {
        // Card tap: reports the item through CommenUtils.addLive, raises the local play count by
        // one (99 becomes 100), then passes the updated item to the detail screen as "live_data".
        holder.click.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommenUtils.addLive(livingItems.get(position).getLiveid());
                livingItems.get(position).setCount_play(livingItems.get(position).getCount_play() + 1);
                Intent intent = new Intent(context, LiveDetailActivity.class);
                intent.putExtra("live_data",livingItems.get(position));
                context.startActivity(intent);
            }
        });
        holder.title.setText(livingItems.get(position).getLive_name());
        // Both branches set visibility, because holders are reused and may still carry another
        // item's state.
        if(livingItems.get(position).isAllow_collect() ){
         holder.collection.setVisibility(View.VISIBLE);
        }else{
            holder.collection.setVisibility(View.GONE);
        }
        if(livingItems.get(position).isAllow_comment()){
            holder.commentlayout.setVisibility(View.VISIBLE);
        }else{
            holder.commentlayout.setVisibility(View.GONE);
        }
        if(livingItems.get(position).isAllow_like()){
            holder.likelayout.setVisibility(View.VISIBLE);
        }else{
            holder.likelayout.setVisibility(View.GONE);
        }
        // The badge color comes from the server configuration only when configuration is enabled
        // and loaded. The badge background must be a GradientDrawable for the cast, and the color
        // string must be one Color.parseColor accepts, such as "#FF0000".
        if(Constant.isConfiguration){
            if(Constant.config!=null ){

                GradientDrawable gradientDrawable = (GradientDrawable) holder.top.getBackground();
                gradientDrawable.setColor(Color.parseColor(Constant.content.getTop_icon_color()));
            }
        }
        if(livingItems.get(position).isTop()){
            holder.top.setVisibility(View.VISIBLE);
        }else{
            holder.top.setVisibility(View.GONE);
        }


        // Icons are reset from the item's flags on every bind, so a reused holder never shows
        // another item's state.
        if(livingItems.get(position).isWhetherCollect()){
            holder.collection.setImageResource(R.mipmap.collection_select);
        }else{
            holder.collection.setImageResource(R.mipmap.collection);
        }

        if(livingItems.get(position).isWhetherLike()){
            holder.like.setImageResource(R.mipmap.living_like_select);
        }else{
            holder.like.setImageResource(R.mipmap.living_like);
        }
        // Both ends come from the item's expiry range, each formatted by DateUtils.stampToDate.
        holder.living_time.setText("直播时间: "+DateUtils.stampToDate(livingItems.get(position).getExpiry_date_start())+"-"+DateUtils.stampToDate(livingItems.get(position).getExpiry_date_end()));
        if(isFinish){
            holder.tip.setText(R.string.livefinish_tip);
        }else {
            holder.tip.setText(R.string.afterlive_tip);
        }
        if(livingItems.get(position).isWhetherCollect()){
            holder.collection.setImageResource(R.mipmap.collection_select);
        }else{
            holder.collection.setImageResource(R.mipmap.collection);
        }
        // Collect toggle. The same type code "3" goes to collect and unCollect, and the icon and
        // local flag flip at once.
        holder.collection.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Constant.user == null ){
                goLogin();
            }else{
                if (livingItems.get(position).isWhetherCollect()){
                    CommenUtils.unCollect("3",livingItems.get(position).getLiveid());
                    holder.collection.setImageResource(R.mipmap.collection);
                    livingItems.get(position).setWhetherCollect(false);
                }else{
                    CommenUtils.collect("3",livingItems.get(position).getLiveid());
                    holder.collection.setImageResource(R.mipmap.collection_select);
                    livingItems.get(position).setWhetherCollect(true);
                }
            }
            }
        });
        // Opens the same detail screen as the card tap, but does not call addLive or change the
        // play count.
        holder.commentlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,LiveDetailActivity.class);
                intent.putExtra("live_data",livingItems.get(position));
                context.startActivity(intent);
            }
        });
        // Like toggle. getLikeNumber() is never changed here, so while liked the shown count is
        // the stored number plus one: with 10 stored, a like shows 11 and an unlike shows 10
        // again.
        holder.likelayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Constant.user==null){
                    goLogin();
                }else{
                    if(livingItems.get(position).isWhetherLike()){
                        CommenUtils.unLike("3",livingItems.get(position).getLiveid());
                        holder.like.setImageResource(R.mipmap.living_like);
                        holder.dianzan.setText(livingItems.get(position).getLikeNumber()+"");
                        livingItems.get(position).setWhetherLike(false);
                    }else{
                        CommenUtils.like("3",livingItems.get(position).getLiveid());
                        holder.like.setImageResource(R.mipmap.living_like_select);
                        holder.dianzan.setText((livingItems.get(position).getLikeNumber()+1)+"");
                        livingItems.get(position).setWhetherLike(true);
                    }
                }

            }
        });
        // The counts shown come straight from the item, and Glide loads its cover into videoPic.
        holder.comment.setText(livingItems.get(position).getCommentNumber()+"");
        holder.dianzan.setText(livingItems.get(position).getLikeNumber()+"");
        Glide.with(context).load(livingItems.get(position).getLive_head_url()).into(holder.videoPic);

    }

    @Override
    public int getItemCount() {
        // A null list shows no cards.
        return livingItems==null?0:livingItems.size();
    }

    /**
     * Used by the collect and like handlers when no user is signed in; it starts LoginActivity
     * from the adapter's context.
     */
    public void goLogin() {
        Intent intent = new Intent(context,LoginActivity.class);
        context.startActivity(intent);
    }

    /**
     * Holds one card's views, looked up once for each inflated afterlive_item layout.
     */
    public class ItemHolder extends RecyclerView.ViewHolder {
        ImageView videoPic;
        ImageView collection;
        ImageView play_src;
        ImageView like;
        TextView title;
        TextView living_time;
        TextView comment;
        TextView dianzan;
        TextView top;
        TextView tip;
        LinearLayout likelayout;
        LinearLayout commentlayout;
        RelativeLayout click;

        public ItemHolder(View itemView) {
            super(itemView);
            videoPic = itemView.findViewById(R.id.videopic);
            collection = itemView.findViewById(R.id.collection);
            play_src  = itemView.findViewById(R.id.play_src);
            title = itemView.findViewById(R.id.title);
            living_time = itemView.findViewById(R.id.living_time);
            comment = itemView.findViewById(R.id.comment);
            dianzan = itemView.findViewById(R.id.living_dianzan);
            top = itemView.findViewById(R.id.top);
            tip = itemView.findViewById(R.id.afterliving_tip);
            click = itemView.findViewById(R.id.detail_click_layout);
            commentlayout = itemView.findViewById(R.id.comment_layout);
            likelayout = itemView.findViewById(R.id.like_layout);
            like = itemView.findViewById(R.id.like_img);

        }

    }
}
