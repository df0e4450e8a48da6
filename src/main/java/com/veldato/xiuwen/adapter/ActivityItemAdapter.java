/*
 * Fills one group's four-column inner grid. Each cell shows the activity name and its head image,
 * loaded by Glide. Tapping a cell sends a signed-out user to LoginActivity; otherwise it opens the
 * activity page in WebViewActivity with the current user token added to its address.
 */
package com.veldato.xiuwen.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.veldato.module.common.Model.AppActivityVoListBean;
import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.activity.LoginActivity;
import com.veldato.module.common.activity.WebViewActivity;
import com.veldato.xiuwen.R;

import java.util.List;

public class ActivityItemAdapter extends RecyclerView.Adapter<ActivityItemAdapter.ItemViewHolder> {

    Context context;
    List<AppActivityVoListBean> models;

    public ActivityItemAdapter(Context context, List<AppActivityVoListBean> models) {
        this.context = context;
        this.models = models;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_item, parent, false);
        return new ItemViewHolder(view);

    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, final int position) {

        holder.activity_txt.setText(models.get(position).getActivity_name());
        Glide.with(context).load(models.get(position).getHead_img()).into(holder.activity_img);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Constant.user is checked at tap time, so a login made after binding takes effect
                // without a rebind.
                if (Constant.user == null) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, WebViewActivity.class);
                    // The address is app_url plus two query parameters: for example, app_url
                    // "page", activityid 7 and token "t" give "page?activity_id=7&token=t". The
                    // activity name is passed as the screen title.
                    intent.putExtra("url", models.get(position).getApp_url()+"?activity_id="+models.get(position).getActivityid()+"&token="+Constant.usertoken);
                    intent.putExtra("title", models.get(position).getActivity_name());
                    context.startActivity(intent);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list gives an empty grid.
        return models == null ? 0 : models.size();
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView activity_txt;
        ImageView activity_img;

        public ItemViewHolder(View itemView) {
            super(itemView);
            activity_txt = itemView.findViewById(R.id.activity_txt);
            activity_img = itemView.findViewById(R.id.activity_img);
        }

    }
}
