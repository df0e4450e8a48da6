/*
 * Shows live streams as rows with a cover image, title, start time, comment and like counts, a
 * pinned badge, and collect and like buttons. onBindViewHolder reads the item at the bound
 * position and attaches listeners that capture that position and the holder. The main area and the
 * comment area open LiveDetailActivity with the whole LiveItem. Collect and like require
 * Constant.user, otherwise goLogin runs. When allowed, they call CommenUtils, update the icon and
 * count at once, and flip the flag on the LiveItem so later binds draw the new state. Each allow
 * flag decides whether its control is shown.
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

public class LivingItemAdapter extends RecyclerView.Adapter<LivingItemAdapter.ItemHolder> {
    /**
     * Read directly on every bind and click; setLivingItems replaces it.
     */
    private List<LiveItem> livingItems;
    private Context context;

    public LivingItemAdapter(List<LiveItem> livingItems, Context context) {
        this.livingItems = livingItems;
        this.context = context;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.living_item, parent, false);
        return new ItemHolder(view);
    }

    public class ItemHolder extends RecyclerView.ViewHolder {
        ImageView videoPic, collection, play_src,like;
        TextView title, living_time, comment, top, dianzan;
        RelativeLayout click;
        LinearLayout likelayout, commentlayout;

        public ItemHolder(View itemView) {
            super(itemView);
            videoPic = itemView.findViewById(R.id.videopic);
            collection = itemView.findViewById(R.id.collection);
            play_src = itemView.findViewById(R.id.play_src);
            title = itemView.findViewById(R.id.title);
            living_time = itemView.findViewById(R.id.living_time);
            comment = itemView.findViewById(R.id.comment);
            dianzan = itemView.findViewById(R.id.living_dianzan);
            top = itemView.findViewById(R.id.top);
            click = itemView.findViewById(R.id.detail_click_layout);
            commentlayout = itemView.findViewById(R.id.comment_layout);
            likelayout = itemView.findViewById(R.id.like_layout);
            like = itemView.findViewById(R.id.like_img);
        }
    }

    /**
     * Only stores the reference; the caller must notify the adapter for rows to redraw.
     */
    public void setLivingItems(List<LiveItem> livingItems) {
        this.livingItems = livingItems;
    }

    @Override
    public void onBindViewHolder(final ItemHolder holder, final int position) {
        holder.title.setText(livingItems.get(position).getLive_name());
        // Each allow flag sets visibility in both branches because holders are recycled.
        if (livingItems.get(position).isAllow_collect()){
            holder.collection.setVisibility(View.VISIBLE);
        }else {
            holder.collection.setVisibility(View.GONE);
        }
        if (livingItems.get(position).isAllow_comment()){
            holder.commentlayout.setVisibility(View.VISIBLE);
        }else {
            holder.commentlayout.setVisibility(View.GONE);
        }
        if (livingItems.get(position).isAllow_like()){
            holder.likelayout.setVisibility(View.VISIBLE);
        }else {
            holder.likelayout.setVisibility(View.GONE);
        }

        // Recolors the badge background drawable with the configured top icon color;
        // Color.parseColor throws IllegalArgumentException for a malformed string.
        if (Constant.isConfiguration && Constant.config != null){
            GradientDrawable gradientDrawable = (GradientDrawable) holder.top.getBackground();
            gradientDrawable.setColor(Color.parseColor(Constant.content.getTop_icon_color()));
        }

        if (livingItems.get(position).isTop())
            holder.top.setVisibility(View.VISIBLE);
        else
            holder.top.setVisibility(View.GONE);

        // The icon follows the item's collected flag, which the collect listener flips, so a
        // rebound row keeps the last state chosen here.
        if (livingItems.get(position).isWhetherCollect())
            holder.collection.setImageResource(R.mipmap.collection_select);
        else
            holder.collection.setImageResource(R.mipmap.collection);

        if (livingItems.get(position).isWhetherLike())
            holder.like.setImageResource(R.mipmap.living_like_select);
        else
            holder.like.setImageResource(R.mipmap.living_like);

        holder.living_time.setText(DateUtils.getTimeRange(livingItems.get(position).getExpiry_date_start()));
        // Appending "" turns the int counts into text.
        holder.comment.setText(livingItems.get(position).getCommentNumber() + "");
        holder.dianzan.setText(livingItems.get(position).getLikeNumber() + "");
        holder.click.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the play and raises the local play count by one before the item is
                // passed on. The detail screen therefore receives the increased count. LiveItem
                // is Serializable, so it goes in as a Serializable extra.
                CommenUtils.addLive(livingItems.get(position).getLiveid());
                livingItems.get(position).setCount_play(livingItems.get(position).getCount_play()+1);
                Intent intent = new Intent(context, LiveDetailActivity.class);
                intent.putExtra("live_data", livingItems.get(position));
                context.startActivity(intent);
            }
        });
        holder.collection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a logged-in user the login screen opens and nothing changes.
                if (Constant.user == null) {
                    goLogin();
                    return;
                }
                // Toggles the collected state: a collected item is uncollected, otherwise it is
                // collected. The same "3" is passed to all four CommenUtils calls in this adapter.
                if (livingItems.get(position).isWhetherCollect()) {
                    CommenUtils.unCollect("3", livingItems.get(position).getLiveid());
                    holder.collection.setImageResource(R.mipmap.collection);
                    livingItems.get(position).setWhetherCollect(false);
                } else {
                    CommenUtils.collect("3", livingItems.get(position).getLiveid());
                    holder.collection.setImageResource(R.mipmap.collection_select);
                    livingItems.get(position).setWhetherCollect(true);
                }
            }
        });
        // Opens the detail screen like the main area does, but records no play and leaves the play
        // count unchanged.
        holder.commentlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, LiveDetailActivity.class);
                intent.putExtra("live_data", livingItems.get(position));
                context.startActivity(intent);
            }
        });
        holder.likelayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Constant.user == null) {
                    goLogin();
                    return;
                }
                // The stored like number is never changed here. The text shows it plus one while
                // liked and the stored value after unliking. For a stored count of 10, liking
                // shows 11 and unliking shows 10 again.
                if (livingItems.get(position).isWhetherLike()) {
                    CommenUtils.unLike("3", livingItems.get(position).getLiveid());
                    holder.like.setImageResource(R.mipmap.living_like);
                    holder.dianzan.setText(livingItems.get(position).getLikeNumber()+"");
                    livingItems.get(position).setWhetherLike(false);
                } else {
                    CommenUtils.like("3", livingItems.get(position).getLiveid());
                    holder.like.setImageResource(R.mipmap.living_like_select);
                    holder.dianzan.setText((livingItems.get(position).getLikeNumber()+1)+"");
                    livingItems.get(position).setWhetherLike(true);
                }
            }
        });
        // Glide loads the stream's head image into the row's cover view.
        Glide.with(context).load(livingItems.get(position).getLive_head_url()).into(holder.videoPic);
    }

    @Override
    public int getItemCount() {
        return livingItems == null ? 0 : livingItems.size();
    }

    /**
     * Public; the collect and like listeners call it when Constant.user is null.
     */
    public void goLogin() {
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
    }
}
