/*
 * Shows the videos of one on-demand channel as a refreshable card list, with a cached copy used
 * when the network fails. onCreate reads the channel id and name from the Intent, wires the back
 * button, title and pull-to-refresh, then calls refresh(). refresh() starts a thread that calls
 * getDemandList, which posts to the server through OkHttp. Both the success and the failure
 * callback parse a DemandList and post showDemands to the main-thread handler. showDemands
 * flattens the list into demands and sends message 1, and MyHandler answers by attaching a new
 * DemandItemAdapter. The adapter binds each card and handles collect, like and comment taps,
 * sending users with no login to LoginActivity first.
 */
package com.veldato.xiuwen.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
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
import com.veldato.module.common.Model.DemandList;
import com.veldato.module.common.Model.DemandModel;
import com.veldato.module.common.activity.LoginActivity;
import com.veldato.module.common.base.AppResult;
import com.veldato.module.common.base.BaseActivity;
import com.veldato.module.common.event.NetworkEvent;
import com.veldato.module.common.utils.CommenUtils;
import com.veldato.module.common.utils.DateUtils;

import com.veldato.module.common.utils.SpUtil;
import com.veldato.xiuwen.R;
import com.google.gson.Gson;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class DemandChildActivity extends BaseActivity {


    private RecyclerView livingView;

    /**
     * Read from the "channnelid" extra. It is sent as "channelid" in the request body and is also
     * the SpUtil key under which that channel's list JSON is cached.
     */
    String channelId = "";
    String channelname;
    private DemandItemAdapter livingAdapter;
    /**
     * The same list object is handed to every DemandItemAdapter, so clearing and refilling it here
     * changes what the adapter reads.
     */
    List<DemandModel> demands = new ArrayList<>();
    /**
     * Reassigned from the OkHttp callback thread each time a response or cached JSON is parsed. It
     * starts empty, so an early showDemands would yield an empty list.
     */
    DemandList list = new DemandList();
    /**
     * Puts pinned entries ahead of normal ones. For example, 2 top items and 5 normal items give 7
     * rows, with the 2 top items in positions 0 and 1. A null part is skipped rather than added.
     */
    private final Runnable showDemands = new Runnable() {
        @Override
        public void run() {
            demands.clear();
            if(list.getTopList()!=null){
                demands.addAll(list.getTopList());
            }
            if(list.getNormalList()!=null){
                demands.addAll(list.getNormalList());
            }
            handler.sendEmptyMessage(1);
        }
    };

    /**
     * Built in onCreate on the main thread, so both its posts and its messages run on the main
     * looper.
     */
    private MyHandler handler;
    private SmartRefreshLayout refreshLayout;

    private TextView title;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demandchild);
        // The extra key is spelled "channnelid", with three n's, and callers must use that exact
        // spelling or channelId becomes null.
        channelId=getIntent().getStringExtra("channnelid");
        channelname=getIntent().getStringExtra("channelname");
        $(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        title = $(R.id.title);
        title.setText(channelname);

        livingView = $(R.id.living_recycle_view);
        refreshLayout = $(R.id.toprefreshLayout);
        // The header background is only set when configuration has been loaded.
        if (Constant.isConfiguration && Constant.config != null) {
            setHeadBg(Constant.frame.getTop_bg_url(), $(R.id.topbglayout));
        }
        // Must be created before refresh() runs, because both network callbacks post to it.
        handler=new MyHandler();
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                refresh();

            }
        });
        // First load on opening, without waiting for a pull.
        refresh();
    }


    /**
     * The network result or the cached fallback replaces the shared list when it arrives (cleared
     * and filled together on the main thread), so the views are rebuilt with only the newest data.
     */
    public void refresh(){
        // getDemandList only enqueues the call and returns, so finishRefresh is reached before any
        // response arrives.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getDemandList(channelId);
                if(refreshLayout!=null){
                    refreshLayout.finishRefresh();
                }
            }
        }).start();
    }


    /**
     * Shared by the adapter's collect, like and comment handlers when Constant.user is null.
     */
    public void goLogin(){
        startActivity(new Intent(DemandChildActivity.this, LoginActivity.class));
    }


    /**
     * Sends {"channelid": channelid} as a JSON POST. On success the result is cached under the
     * channel id and shown. On failure a NetworkEvent is posted and the cached JSON, if any, is
     * shown instead.
     */
    public void getDemandList(final String channelid){
        String url = Constant.URL+"app/onDemand/demandVideoList";
        JSONObject json=new JSONObject();
        try {
            json.put("channelid",channelid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),json.toString());
        // The appKey and the current user token go in headers, not in the body.
        Request request = new Request.Builder().addHeader("appKey", Constant.appKey).addHeader("token", Constant.usertoken).url(url).post(body).build();
        //创建一个Call
        OkHttpClient client = new OkHttpClient.Builder()
                .build();
        final Call call = client.newCall(request);
        //执行请求
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Posted to the default EventBus before the cache is read, so subscribers hear of
                // the failure even when cached data then fills the list.
                EventBus.getDefault().post(new NetworkEvent());
                Gson gson=new Gson();
                String json=SpUtil.getString(DemandChildActivity.this,channelid,null);
                SpUtil.putString(DemandChildActivity.this,channelid,json);
                // With no cached entry, no message is sent and the list keeps what it showed.
                if(json!=null &&!"".equals(json)){

                    list=gson.fromJson(json,DemandList.class);
                    // 列表在主线程上换，适配器也在主线程上读
                    handler.post(showDemands);
                }
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {


                Gson gson=new Gson();
                AppResult<Object>  appresult;
                // string() reads the whole body, and AppResult.parse returning null is treated
                // below as a failed request.
                appresult = AppResult.parse(response.body().string());
                if (appresult == null) {
                    // Sending a malformed reply through onFailure reuses the same NetworkEvent and
                    // cache path as a transport error.
                    onFailure(call, new IOException("服务器数据异常"));
                    return;
                }
                // A missing result caches nothing and sends no message, so the list keeps what it
                // showed.
                if(appresult.getResult()==null){
                    return;
                }
                // The untyped result is turned back into JSON, so one string can both be cached
                // and be parsed into a DemandList.
                String json=gson.toJson(appresult.getResult());

                // The cache is written before display, so a later failure for this channel falls
                // back to this response.
                SpUtil.putString(DemandChildActivity.this,channelid,json);

                if(json!=null ||!"".equals(json)){
                    list=gson.fromJson(json,DemandList.class);
                    // 列表在主线程上换，适配器也在主线程上读
                    handler.post(showDemands);
                }
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }



    /**
     * Handles only what == 1. Each message rebuilds the adapter and layout manager instead of
     * notifying an existing adapter.
     */
    class MyHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==1){
                // Receives the activity's demands reference, not a copy.
                livingAdapter = new DemandItemAdapter(DemandChildActivity.this, demands);
                LinearLayoutManager layoutManager = new LinearLayoutManager(DemandChildActivity.this, LinearLayoutManager.VERTICAL, false);
                livingView.setLayoutManager(layoutManager);
                livingView.setAdapter(livingAdapter);
            }
        }
    }

    /**
     * Binds DemandModel entries to living_item cards. Most taps change the model and the icons in
     * place, without a rebind.
     */
    class DemandItemAdapter extends RecyclerView.Adapter<DemandItemAdapter.ItemHolder> {
        private List<DemandModel> demands;
        private Context context;

        public DemandItemAdapter(Context context, List<DemandModel> demands) {
            this.demands = demands;
            this.context = context;
        }

        /**
         * Swaps the list reference only. No notify call is made here.
         */
        public void setDemands(List<DemandModel> demands) {
            this.demands = demands;
        }

        @NonNull
        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.living_item, parent, false);
            return new ItemHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull final ItemHolder holder, final int position) {
            // A tap on the card body opens the detail screen with iscoment false.
            holder.click.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, DemandDetailActivity.class);
                    intent.putExtra("demand_data", demands.get(position));
                    // Opening from the card passes iscoment false. The comment area below opens
                    // the same screen with to_comment, which opens the comment input.
                    intent.putExtra("iscoment", false);
                    context.startActivity(intent);
                }
            });
            holder.title.setText(demands.get(position).getTitle());


            // The three allow flags hide the collect icon, comment area and like area when the
            // item does not permit that action.
            if (demands.get(position).isAllow_collect()) {
                holder.collection.setVisibility(View.VISIBLE);
            } else {
                holder.collection.setVisibility(View.GONE);
            }
            if (demands.get(position).isAllow_comment()) {
                holder.commentlayout.setVisibility(View.VISIBLE);
            } else {
                holder.commentlayout.setVisibility(View.GONE);
            }
            if (demands.get(position).isAllow_like()) {
                holder.likelayout.setVisibility(View.VISIBLE);
            } else {
                holder.likelayout.setVisibility(View.GONE);
            }

            // The top label is visible only for items flagged isTop, the same entries showDemands
            // placed first.
            if (demands.get(position).isTop()) {
                holder.top.setVisibility(View.VISIBLE);
            } else {
                holder.top.setVisibility(View.GONE);
            }




            if (demands.get(position).isWhetherCollect()) {
                holder.collection.setImageResource(R.mipmap.collection_select);
            } else {
                holder.collection.setImageResource(R.mipmap.collection);
            }

            if (demands.get(position).isWhetherLike()) {
                holder.like.setImageResource(R.mipmap.comon_like_select);
            } else {
                holder.like.setImageResource(R.mipmap.common_like);
            }
            // Concatenating with "" turns the numeric counts into text for setText.
            holder.comment.setText("" + demands.get(position).getCommentNumber());
            holder.dianzan.setText("" + demands.get(position).getLikeNumber());
            // Toggles the favourite state for this video. The server call, the icon and the
            // model's whetherCollect flag are all switched in the same tap, using type "2" and the
            // item's videoid.
            holder.collection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Constant.user == null) {
                        goLogin();
                        return;
                    }
                    if (demands.get(position).isWhetherCollect()) {
                        CommenUtils.unCollect("2", demands.get(position).getVideoid());
                        holder.collection.setImageResource(R.mipmap.collection);
                        demands.get(position).setWhetherCollect(false);
                    } else {
                        CommenUtils.collect("2", demands.get(position).getVideoid());
                        holder.collection.setImageResource(R.mipmap.collection_select);
                        demands.get(position).setWhetherCollect(true);
                    }
                }
            });
            // The displayed time is a range string built by DateUtils from updatetime.
            holder.living_time.setText(DateUtils.getTimeRange(demands.get(position).getUpdatetime()));
            // Requires a login, then opens the detail screen with to_comment true.
            holder.commentlayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Constant.user == null) {
                        goLogin();
                        return;
                    }
                    Intent intent = new Intent(context, DemandDetailActivity.class);
                    intent.putExtra("demand_data", demands.get(position));
                    intent.putExtra("to_comment", true);
                    context.startActivity(intent);
                }
            });
            // The model's likeNumber is never changed, so the count shown is worked out from it.
            // With likeNumber 5 and not yet liked, a tap shows 6 and sets whetherLike. A second
            // tap calls unLike and shows 5 again.
            holder.likelayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Constant.user == null) {
                        goLogin();
                        return;
                    }
                    if (demands.get(position).isWhetherLike()) {
                        CommenUtils.unLike("2", demands.get(position).getVideoid());
                        holder.like.setImageResource(R.mipmap.common_like);
                        holder.dianzan.setText(demands.get(position).getLikeNumber() + "");
                        demands.get(position).setWhetherLike(false);
                    } else {
                        CommenUtils.like("2", demands.get(position).getVideoid());
                        holder.like.setImageResource(R.mipmap.comon_like_select);
                        holder.dianzan.setText((demands.get(position).getLikeNumber() + 1) + "");
                        demands.get(position).setWhetherLike(true);
                    }
                }
            });
            // Glide ties the cover image load to this activity's lifecycle.
            Glide.with(DemandChildActivity.this).load(demands.get(position).getCover_photo()).into(holder.videoPic);
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows instead of throwing.
            return demands == null ? 0 : demands.size();
        }

        /**
         * Looks up every card view once per holder. play_src is found but is not used in binding.
         */
        public class ItemHolder extends RecyclerView.ViewHolder {
            ImageView videoPic;
            ImageView collection;
            ImageView play_src;
            TextView title;
            TextView living_time;
            TextView comment;
            TextView dianzan;
            TextView top;
            RelativeLayout click;
            LinearLayout commentlayout;
            LinearLayout likelayout;
            ImageView like;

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
    }
}
