/*
 * Shows service activities as cells, each with a name and an icon loaded through GlideUtils.
 * Tapping a cell opens ConveniceServiceDetailActivity with the activity's title and URL. The list
 * comes from setList, which ItemConveniceServiceAdapter calls when its row is bound, and it stays
 * null until then. Activities that need login pass the saved user token along, or send the user to
 * LoginActivity when no token is set.
 */
package com.veldato.xiuwen.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldato.module.common.Model.AppActivityVoListBean;
import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.activity.LoginActivity;
import com.veldato.module.common.utils.GlideUtils;
import com.veldato.xiuwen.R;
import com.veldato.xiuwen.activity.ConveniceServiceDetailActivity;

import java.util.List;

public class ItemServiceAdapter extends RecyclerView.Adapter<ItemServiceAdapter.ItemView> {


    private List<AppActivityVoListBean> list;
    private Context context;

    /**
     * No list is given here, so the adapter shows nothing until setList is called.
     */
    public ItemServiceAdapter(Context context) {
        this.context = context;
    }

    /**
     * Only stores the reference; the caller calls notifyDataSetChanged afterwards.
     */
    public void setList(List<AppActivityVoListBean> list) {
        this.list = list;
    }

    @NonNull
    @Override
    public ItemServiceAdapter.ItemView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_service_view, parent, false);
        return new ItemServiceAdapter.ItemView(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemServiceAdapter.ItemView holder, int position) {
        // Final so the click listener can read the bound item.
        final AppActivityVoListBean itemService = list.get(position);
        Log.d("数据", "onBindViewHolder: " + itemService.toString());
        holder.serviceName.setText(itemService.getActivity_name());
        GlideUtils.getInstance().LoadContextBitmap(context, itemService.getHead_img(), holder.iconService, R.color.gray_D5, R.mipmap.icon_service, GlideUtils.LOAD_BITMAP);
        // Read once at bind time; the listener uses this copy.
        final boolean need_login = itemService.getNeed_login();
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(context,ConveniceServiceDetailActivity.class);
                intent.putExtra("title",itemService.getActivity_name());
                intent.putExtra("url",itemService.getApp_url());
                // For login-only activities the token is read at click time, so a user who logs in
                // after the list was shown gets through on the next tap.
                if(need_login){
                    String token= Constant.usertoken;
                    // An empty token opens the login screen and drops the detail intent built
                    // above, so the user has to tap again after logging in.
                    if(token.isEmpty()||token.equals("")){
                        Intent loginIntent=new Intent(context, LoginActivity.class);
                        context.startActivity(loginIntent);
                    }else{
                        intent.putExtra("token",token);
                        context.startActivity(intent);
                    }
                }else{
                    context.startActivity(intent);
                }
            }
        });
    }


    @Override
    public int getItemCount() {
        // A null list gives zero cells.
        return list == null ? 0 : list.size();
    }

    class ItemView extends RecyclerView.ViewHolder {
        TextView serviceName;
        ImageView iconService;
        View view;

        public ItemView(View itemView) {
            super(itemView);
            view = itemView;
            serviceName = itemView.findViewById(R.id.serviceName);
            iconService = itemView.findViewById(R.id.iconService);
        }
    }
}
