/*
 * Lists convenience-service categories. Each row shows a type name and either a four-column grid
 * of that category's activities or a no-data view. Each ItemView builds its grid and
 * ItemServiceAdapter once when created. onBindViewHolder only swaps the inner adapter's list and
 * notifies it, so one inner adapter per holder is reused as rows recycle.
 */
package com.veldato.xiuwen.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldato.module.common.Model.ItemConveniceService;
import com.veldato.xiuwen.R;

import java.util.List;

public class ItemConveniceServiceAdapter extends RecyclerView.Adapter<ItemConveniceServiceAdapter.ItemView> {

    private Context context;
    private List<ItemConveniceService> list;

    public ItemConveniceServiceAdapter(Context context, List<ItemConveniceService> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * Only stores the reference; callers must notify the adapter to redraw.
     */
    public void setList(List<ItemConveniceService> list) {
        this.list = list;
    }

    @NonNull
    @Override
    public ItemConveniceServiceAdapter.ItemView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_convenice_service_view, parent, false);
        return new ItemConveniceServiceAdapter.ItemView(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemConveniceServiceAdapter.ItemView holder, int position) {
        ItemConveniceService service = list.get(position);
        holder.itemTypeName.setText(service.getType_name());
        // A null or empty activity list shows the no-data view and hides the grid. Both views are
        // set in each branch because holders are reused.
        if (service.getAppActivityVoList() == null || service.getAppActivityVoList().isEmpty()) {
            holder.noData.setVisibility(View.VISIBLE);
            holder.itemServices.setVisibility(View.GONE);
        } else {
            holder.noData.setVisibility(View.GONE);
            holder.itemServices.setVisibility(View.VISIBLE);
            // In the empty branch the inner adapter keeps its old list, but the grid is hidden.
            holder.adapter.setList(service.getAppActivityVoList());
            holder.adapter.notifyDataSetChanged();
        }
    }


    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    /**
     * Inner rather than static because the constructor reads the outer adapter's context.
     */
    class ItemView extends RecyclerView.ViewHolder {
        TextView itemTypeName;
        RecyclerView itemServices;
        private final View noData;
        private final ItemServiceAdapter adapter;

        public ItemView(View itemView) {
            super(itemView);
            itemTypeName = itemView.findViewById(R.id.itemTypeName);
            itemServices = itemView.findViewById(R.id.itemServiceList);
            noData = itemView.findViewById(R.id.rlNoData);
            // The grid manager and inner adapter are set up once per holder, not on each bind.
            itemServices.setLayoutManager(new GridLayoutManager(context, 4));

            adapter = new ItemServiceAdapter(context);
            itemServices.setAdapter(adapter);
        }
    }
}
