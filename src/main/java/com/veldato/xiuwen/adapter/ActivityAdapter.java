/*
 * Builds a vertical list of activity groups, each row showing a group title above its own nested
 * grid of activities. Each bind gives the row's inner RecyclerView a fresh four-column
 * GridLayoutManager and a new ActivityItemAdapter over that group's activity list. A group whose
 * list is null or empty is hidden with GONE instead of being removed, so positions still match
 * models.
 */
package com.veldato.xiuwen.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldato.module.common.Model.ActivityModel;
import com.veldato.xiuwen.R;

import java.util.List;

public class ActivityAdapter extends RecyclerView.Adapter<ActivityAdapter.ItemViewHolder> {

    Context context;
    List<ActivityModel> models;

    public ActivityAdapter(Context context, List<ActivityModel> models) {
        this.context = context;
        this.models = models;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_recycle_layout, parent, false);
        return new ItemViewHolder(view);

    }

    /**
     * Only swaps the reference; the screen changes once the caller notifies the adapter.
     */
    public void setModels(List<ActivityModel> models) {
        this.models = models;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // Example: with three groups where the second has an empty list, getItemCount is 3, and
        // row 1 is bound but takes no space.
        if (models.get(position).getAppActivityVoList() == null || models.get(position).getAppActivityVoList().size() == 0) {
            holder.activity_layout.setVisibility(View.GONE);
        } else {
            holder.activity_layout.setVisibility(View.VISIBLE);
            holder.tv_item.setText(models.get(position).getType_name());
            GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 4);
            holder.bottomRecycleView.setLayoutManager(gridLayoutManager);
            ActivityItemAdapter adapter = new ActivityItemAdapter(context, models.get(position).getAppActivityVoList());
            holder.bottomRecycleView.setAdapter(adapter);
        }

    }

    @Override
    public int getItemCount() {
        // A null list, which the constructor and setModels both accept, shows zero rows.
        return models == null ? 0 : models.size();
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView tv_item;
        RecyclerView bottomRecycleView;
        LinearLayout activity_layout;

        public ItemViewHolder(View itemView) {
            super(itemView);
            tv_item = itemView.findViewById(R.id.activity_type);
            bottomRecycleView = itemView.findViewById(R.id.bottomview);
            activity_layout = itemView.findViewById(R.id.activity_layout);
        }

    }
}
