/*
 * Fills a RecyclerView with one row per DemandModel, inflated from the living_item layout and
 * filled in onBindViewHolder from the model at that position. Each bind sets the title, cover
 * image and comment and like counts. It shows or hides the collect, comment, like and top views by
 * the model's flags, and picks filled or plain icons from its collect and like flags. A row tap
 * opens DemandDetailActivity with the model as an extra. Collect, comment and like taps first
 * check the shared Constant.user and go to login when it is null.
 */
package com.veldato.xiuwen.adapter;

import android.content.Context;
import android.content.Intent;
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
import com.veldato.module.common.Model.DemandModel;
import com.veldato.module.common.activity.LoginActivity;
import com.veldato.module.common.utils.CommenUtils;
import com.veldato.module.common.utils.Utils;
import com.veldato.xiuwen.R;
import com.veldato.xiuwen.activity.DemandDetailActivity;

import java.util.List;

public class SearchDemandItemAdapter extends RecyclerView.Adapter<SearchDemandItemAdapter.ItemHolder> {
    private Context context;
    /**
     * Held by reference, not copied; may be null, in which case getItemCount reports zero rows.
     */
    private List<DemandModel>demands;

    public SearchDemandItemAdapter(List<DemandModel> demands, Context context ) {
        this.context=context;
        this.demands = demands;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.living_item, parent, false);
        return new ItemHolder(view);
    }
    /**
     * Only replaces the reference; no notify call is made here, so rows on screen change only
     * after the caller triggers a refresh such as notifyDataSetChanged.
     */
    public void setDemands(List<DemandModel> demands){
        this.demands=demands;
    }
    @Override
    public void onBindViewHolder(ItemHolder holder, final int position) {
        holder.click.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(context,DemandDetailActivity.class);
                // The model itself travels in the intent, so DemandModel must be Serializable or
                // Parcelable for putExtra to accept it.
                intent.putExtra("demand_data",demands.get(position));
                // The whole-row tap sends "iscoment" false, while the comment area below sends
                // "to_comment" true instead.
                intent.putExtra("iscoment",false);
                context.startActivity(intent);
            }
        });
        holder.title.setText(demands.get(position).getTitle());
        // The collect icon is hidden entirely when collecting is not allowed, whatever its
        // selected state set below.
        if(demands.get(position).isAllow_collect()){
            holder.collection.setVisibility(View.VISIBLE);
        }else{
            holder.collection.setVisibility(View.GONE);
        }
        if(demands.get(position).isAllow_comment()){
            holder.commentlayout.setVisibility(View.VISIBLE);
        }else{
            holder.commentlayout.setVisibility(View.GONE);
        }
        if(demands.get(position).isAllow_like()){
            holder.likelayout.setVisibility(View.VISIBLE);
        }else{
            holder.likelayout.setVisibility(View.GONE);
        }
        if(demands.get(position).isTop()){
            holder.top.setVisibility(View.VISIBLE);
        }else{
            holder.top.setVisibility(View.GONE);
        }
        // Icon choice only: a model with whetherCollect true and allow_collect false still gets
        // the selected image but stays hidden.
        if(demands.get(position).isWhetherCollect()){
            holder.collection.setImageResource(R.mipmap.collection_select);
        }else{
            holder.collection.setImageResource(R.mipmap.collection);
        }
        if(demands.get(position).isWhetherLike()){
            holder.like.setImageResource(R.mipmap.comon_like_select);
        }else{
            holder.like.setImageResource(R.mipmap.common_like);
        }
        // Concatenating with an empty string turns the count into text; passing the int straight
        // to setText would be read as a string resource id.
        holder.comment.setText(""+demands.get(position).getCommentNumber());
        holder.dianzan.setText(""+demands.get(position).getLikeNumber());
        holder.collection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a logged-in user no request is made; the tap only opens LoginActivity.
                if(Constant.user==null){
                    goLogin();
                    return;
                }
                // The current flag decides the direction: collected rows call unCollect, others
                // call collect, both with type "2" and the model's video id. The icon is not
                // switched here; it changes only when the row is bound again with updated model
                // data.
                if(demands.get(position).isWhetherCollect()){
                    CommenUtils.unCollect("2",demands.get(position).getVideoid());
                }else{
                    CommenUtils.collect("2",demands.get(position).getVideoid());
                }
            }
        });
        holder.commentlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Commenting requires a logged-in user, unlike the whole-row tap above, which
                // opens the detail screen without a check.
                if(Constant.user==null){
                    goLogin();
                    return;
                }

                Intent intent=new Intent(context,DemandDetailActivity.class);
                intent.putExtra("demand_data",demands.get(position));
                intent.putExtra("to_comment",true);
                context.startActivity(intent);
            }
        });
        holder.likelayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Constant.user==null){
                    goLogin();
                    return;
                }
                // Same toggle as collect: whetherLike picks unLike or like, with type "2" and the
                // video id.
                if(demands.get(position).isWhetherLike()){
                    CommenUtils.unLike("2",demands.get(position).getVideoid());
                }else{
                    CommenUtils.like("2",demands.get(position).getVideoid());
                }
            }
        });
        // Glide loads the cover asynchronously; binding a recycled holder replaces any earlier
        // request still pending for the same videoPic view.
        Glide.with(Utils.getContext()).load(demands.get(position).getCover_photo()).into(holder.videoPic);
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of a NullPointerException.
        return demands==null?0:demands.size();
    }
    /**
     * Looks up each child view once per inflated row, so binding does not repeat findViewById.
     */
    public class ItemHolder extends RecyclerView.ViewHolder{
        ImageView videoPic,collection,play_src,like;
        TextView title,living_time,comment,dianzan,top;
        LinearLayout commentlayout,likelayout;
        RelativeLayout click;
        public ItemHolder(View itemView) {
            super(itemView);
            videoPic=itemView.findViewById(R.id.videopic);
            collection=itemView.findViewById(R.id.collection);
            play_src=itemView.findViewById(R.id.play_src);
            title=itemView.findViewById(R.id.title);
            living_time=itemView.findViewById(R.id.living_time);
            comment=itemView.findViewById(R.id.comment);
            dianzan=itemView.findViewById(R.id.living_dianzan);
            top=itemView.findViewById(R.id.top);
            click=itemView.findViewById(R.id.detail_click_layout);
            commentlayout=itemView.findViewById(R.id.comment_layout);
            likelayout=itemView.findViewById(R.id.like_layout) ;
            like=itemView.findViewById(R.id.like_img);
        }
    }
    /**
     * The new activity is started through the adapter's context; Utils.getContext() only builds
     * the intent's target.
     */
    public void goLogin(){
        context.startActivity(new Intent(Utils.getContext(), LoginActivity.class));
    }
}
