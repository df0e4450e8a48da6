/*
 * Shows one channel's on-demand video list in a pull-to-refresh RecyclerView and keeps each row's
 * like, collect and comment state in step with EventBus events. A refresh starts a thread that
 * posts the channel id to the server. The result is saved in SpUtil under the channel id and
 * parsed into a DemandList; on failure the saved copy is read back instead. The showDemands
 * runnable then runs on the main thread, refills the shared demands list and sends message 1, and
 * MyHandler builds an adapter over that list. The handler and refresh layout are created in
 * initView, so refresh relies on it having run first.
 */
package com.veldato.xiuwen.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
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
import com.veldato.module.common.base.BaseFragment;
import com.veldato.module.common.event.CommentNumberEvent;
import com.veldato.module.common.event.ManagelEvent;
import com.veldato.module.common.event.NetworkEvent;
import com.veldato.module.common.utils.CommenUtils;
import com.veldato.module.common.utils.DateUtils;
import com.veldato.module.common.utils.SpUtil;
import com.veldato.xiuwen.R;
import com.veldato.xiuwen.activity.DemandDetailActivity;
import com.google.gson.Gson;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class DemandDetailFragment extends BaseFragment {

    private View rootView;
    private RecyclerView livingView;
    /**
     * Read from the arguments in initView; it is both the request's channelid field and the SpUtil
     * key for this channel's saved list.
     */
    String channelId="";
    /**
     * A single list instance, refilled in place by showDemands and shared with every adapter
     * MyHandler creates, so edits made here are what the rows bind.
     */
    List<DemandModel> demands=new ArrayList<>();
    private DemandItemAdapter livingAdapter;
    /**
     * Reads the field list, which the network callback replaces just before posting this runnable
     * to the handler.
     */
    private final Runnable showDemands = new Runnable() {
        @Override
        public void run() {
            demands.clear();
            if(list.getTopList()!=null){
                // Top items always come before normal items.
                demands.addAll(list.getTopList());
            }
            if(list.getNormalList()!=null){
                demands.addAll(list.getNormalList());
            }
            //通知填充列表
            handler.sendEmptyMessage(1);
        }
    };

    /**
     * Message what 1 means demands has been refilled and the adapter should be rebuilt.
     */
    private MyHandler handler;
    /**
     * The last DemandList parsed from the server or the cache; it starts empty, so nothing is
     * shown before the first answer.
     */
    DemandList list=new DemandList();
    private SmartRefreshLayout refreshLayout;
    
    /**
     * 列表是否已加载
     */
    private boolean isload = false;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The guard keeps a second register call from throwing if onCreate runs again; onDestroy
        // removes the registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public View initView() {
        rootView=View.inflate(getActivity(), R.layout.fragment_living,null);
        // Relies on the Bundle built by newInstance; without arguments getArguments() returns null
        // and this call throws.
        channelId=getArguments().getString("channelId");
        livingView=rootView.findViewById(R.id.living_recycle_view);
        refreshLayout = rootView.findViewById(R.id.toprefreshLayout);
        handler=new MyHandler();
        // A pull gesture and autoRefresh both end up in refresh().
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                refresh();
            }
        });
        return rootView;
    }

    @Override
    public void initData() {
        // autoRefresh starts the refresh animation and fires the listener set in initView, so the
        // first load also goes through refresh().
        refreshLayout.autoRefresh();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // After a load has finished, a visibility change with an empty list reloads instead of
        // calling super. For example, if the server sent no top and no normal items, every later
        // visibility change starts another refresh.
        if(isload!=false){
            if(demands==null||demands.size()==0){
                initData();
            }else{
                super.setUserVisibleHint(isVisibleToUser);
            }
        }else{
            super.setUserVisibleHint(isVisibleToUser);
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Manage(ManagelEvent event){
        String id=event.getId();
        int i=-1;
        // The loop does not stop at a match, so if a video appears twice, only its last row is
        // updated.
        for(int j=0;j<demands.size();j++){
            if(demands.get(j).getVideoid().equals(id)){
                i=j;
            }
        }
        //列表中没有该视频
        if(i==-1){
            return;
        }
        if("like".equals(event.getAction().toLowerCase())){
            demands.get(i).setWhetherLike(true);
            demands.get(i).setLikeNumber(demands.get(i).getLikeNumber()+1);
        }else if("unlike".equals(event.getAction().toLowerCase())){
            demands.get(i).setWhetherLike(false);
            demands.get(i).setLikeNumber(demands.get(i).getLikeNumber()-1);
        }else if("collect".equals(event.getAction().toLowerCase())){
            demands.get(i).setWhetherCollect(true);
        }else if("uncollect".equals(event.getAction().toLowerCase())){
            demands.get(i).setWhetherCollect(false);
        }
        // The adapter already holds this same list; notifyDataSetChanged rebinds every visible row
        // with the edited values.
        livingAdapter.setDemands(demands);
        livingAdapter.notifyDataSetChanged();
    }

    /**
     * Adapter position of the row last opened through its detail area; -1 until a row is clicked.
     */
    private int clickChildPosition = -1;
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void CommentCountChange(CommentNumberEvent numberEvent) {
        // Only the visible row's text changes; the DemandModel keeps its old comment number, so a
        // later rebind of that row shows the stored value again.
        if (clickChildPosition != -1) {
            // Returns null when that position is not laid out on screen, and then the event is
            // ignored.
            DemandItemAdapter.ItemHolder holder = (DemandItemAdapter.ItemHolder) livingView.findViewHolderForAdapterPosition(clickChildPosition);
            if (holder != null) {
                holder.comment.setText("" + numberEvent.getSize());
            }
        }
    }
    /**
     * Stores the id under the "channelId" key that initView reads back.
     */
    public static DemandDetailFragment newInstance(String channelId) {
        DemandDetailFragment f=new DemandDetailFragment();
        //创建bundle对象，存放需要传递的数据
        Bundle bundle=new Bundle();
        //用bundle传递数据
        bundle.putString("channelId",channelId);
        //使用fragment的setArguments方法，传递数据
        f.setArguments(bundle);
        return f;
    }

    public void refresh(){
        // The answer replaces the list: it is cleared and filled together on the main thread when
        // the answer arrives.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // getDemandList only queues the request and returns at once, so the next lines run
                // before any answer arrives.
                getDemandList(channelId);
                if(refreshLayout!=null){
                    refreshLayout.finishRefresh();
                }
            }
        }).start();
    }

    /**
     * 跳转登录
     */
    public void goLogin() {
        // Called by the row listeners whenever Constant.user is null.
        startActivity(new Intent(getContext(), LoginActivity.class));
    }

    /**
     * Binds each DemandModel to a living_item row, reading from whichever list it was last given.
     */
    class DemandItemAdapter extends RecyclerView.Adapter<DemandItemAdapter.ItemHolder> {

        private List<DemandModel> demands;
        private Context context;
        public DemandItemAdapter(Context context,List<DemandModel> demands){
            this.demands=demands;
            this.context=context;
        }

        public void setDemands(List<DemandModel> demands) {
            this.demands = demands;
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.living_item, parent, false);
            return new ItemHolder(view);
        }

        @Override
        public void onBindViewHolder(final ItemHolder holder, final int position) {
            // Listeners are set again on every bind because recycled holders would otherwise keep
            // another row's position.
            holder.click.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This is the position captured at bind time; CommentCountChange looks up the
                    // holder by it.
                    clickChildPosition = position;
                    //点播播放量统计
                    CommenUtils.addDemand(demands.get(position).getVideoid());
                    // putExtra with the model compiles only because DemandModel is Serializable or
                    // Parcelable; the detail screen receives a copy under "demand_data".
                    Intent intent=new Intent(context, DemandDetailActivity.class);
                    intent.putExtra("demand_data",demands.get(position));
                    context.startActivity(intent);
                }
            });
            holder.title.setText(demands.get(position).getTitle());
            //收藏按钮
            if(demands.get(position).isAllow_collect()){
                // Each of the three action controls is shown only when its allow flag is set; GONE
                // also removes it from the row's layout.
                holder.collection.setVisibility(View.VISIBLE);
            }else{
                holder.collection.setVisibility(View.GONE);
            }
            //评论按钮
            if(demands.get(position).isAllow_comment()){
                holder.commentlayout.setVisibility(View.VISIBLE);
            }else{
                holder.commentlayout.setVisibility(View.GONE);
            }
            //点赞按钮
            if(demands.get(position).isAllow_like()){
                holder.likelayout.setVisibility(View.VISIBLE);
            }else{
                holder.likelayout.setVisibility(View.GONE);
            }
            // When remote configuration is loaded, the top badge is tinted with the configured
            // color. The badge background must be a GradientDrawable, and Color.parseColor throws
            // on a color string it cannot read.
            if (Constant.isConfiguration && Constant.config != null) {
                GradientDrawable gradientDrawable = (GradientDrawable) holder.top.getBackground();
                gradientDrawable.setColor(Color.parseColor(Constant.content.getTop_icon_color()));
            }
            if(demands.get(position).isTop()){
                // The badge appears only for items the server marked as top.
                holder.top.setVisibility(View.VISIBLE);
            }else{
                holder.top.setVisibility(View.GONE);
            }
            //是否收藏控制UI
            if(demands.get(position).isWhetherCollect()){
                holder.collection.setImageResource(R.mipmap.collection_select);
            }else{
                holder.collection.setImageResource(R.mipmap.collection);
            }

            //是否点赞控制UI
            if(demands.get(position).isWhetherLike()){
                holder.like.setImageResource(R.mipmap.living_like_select);
            }else {
                holder.like.setImageResource(R.mipmap.living_like);
            }
            //评论数
            holder.comment.setText(""+demands.get(position).getCommentNumber());
            //点赞数
            holder.dianzan.setText(""+demands.get(position).getLikeNumber());
            // Collect acts on the row at once: the request is sent with type "2", and the icon and
            // model flag flip without waiting for the server.
            holder.collection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(Constant.user == null){
                        //如果用户未登陆，让其登陆
                        goLogin();
                        return;
                    }
                    if(demands.get(position).isWhetherCollect()){
                        CommenUtils.unCollect("2",demands.get(position).getVideoid());
                        holder.collection.setImageResource(R.mipmap.collection);
                        demands.get(position).setWhetherCollect(false);
                    }else{
                        CommenUtils.collect("2",demands.get(position).getVideoid());
                        holder.collection.setImageResource(R.mipmap.collection_select);
                        demands.get(position).setWhetherCollect(true);
                    }
                }
            });
            //时间戳转换
            holder.living_time.setText(DateUtils.getTimeRange(demands.get(position).getUpdatetime()));
            //评论
            holder.commentlayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(Constant.user == null){

                        goLogin();
                        return;
                    }
                    // Same screen as the row click, but the to_comment flag asks it to open at the
                    // comments.
                    Intent intent=new Intent(context,DemandDetailActivity.class);
                    intent.putExtra("demand_data",demands.get(position));
                    intent.putExtra("to_comment",true);
                    context.startActivity(intent);
                }
            });

            //点赞
            holder.likelayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(Constant.user == null){

                        goLogin();
                        return;
                    }
                    // Like changes nothing locally; the row's icon and count change only when
                    // Manage handles a ManagelEvent for this video.
                    if(demands.get(position).isWhetherLike()){
                        CommenUtils.unLike("2",demands.get(position).getVideoid());
                    }else{
                        CommenUtils.like("2",demands.get(position).getVideoid());
                    }
                }
            });
            // The cover is loaded with the fragment's context, so Glide ties the request to this
            // fragment.
            Glide.with(getContext())
                    .load(demands.get(position).getCover_photo())
                    .into(holder.videoPic);

        }



        @Override
        public int getItemCount() {
            // Returns 0 for a null list so the RecyclerView can lay out before data exists.
            return demands==null?0:demands.size();
        }

        /**
         * Caches the row's views once per inflated layout, so onBindViewHolder needs no view
         * lookups.
         */
        public class ItemHolder extends RecyclerView.ViewHolder{
            ImageView videoPic;
            ImageView collection;
            ImageView play_src;
            TextView title;
            TextView living_time;
            TextView comment;
            TextView dianzan;
            TextView top;
            ImageView like;
            RelativeLayout click;
            LinearLayout commentlayout;
            LinearLayout likelayout;

            public ItemHolder(View view) {
                super(view);
                videoPic=view.findViewById(R.id.videopic);
                collection=view.findViewById(R.id.collection);
                play_src=view.findViewById(R.id.play_src);
                title=view.findViewById(R.id.title);
                living_time=view.findViewById(R.id.living_time);
                comment=view.findViewById(R.id.comment);
                dianzan=view.findViewById(R.id.living_dianzan);
                top=view.findViewById(R.id.top);

                click=view.findViewById(R.id.detail_click_layout);
                commentlayout=view.findViewById(R.id.comment_layout);
                likelayout=view.findViewById(R.id.like_layout);

                like=view.findViewById(R.id.like_img);
            }

        }

    }
    /**
     * 获取点播列表
     */
    public void getDemandList(String channelid){

        // Posts the channel id and handles the answer asynchronously; both callbacks run on an
        // OkHttp background thread.
        String url = Constant.URL + "app/onDemand/demandVideoList";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("channelid", channelid);
        }catch (JSONException e){
            e.printStackTrace();
        }
        // The body is the single-field JSON object {"channelid": id}; a JSONException here would
        // leave it as {}.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8")
                , jsonObject.toString());
        // appKey and the user token are read from Constant at request time, so a login between
        // refreshes changes the token sent.
        Request request = new Request.Builder()
                .addHeader("appKey", Constant.appKey)
                .addHeader("token", Constant.usertoken)
                .url(url)
                .post(body)
                .build();

        // A new client is built for each request.
        OkHttpClient client=new OkHttpClient.Builder().build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // NetworkEvent is posted on every failure, including the parse failures that
                // onResponse forwards here.
                EventBus.getDefault().post(new NetworkEvent());
                //如果从缓存当中读取到数据，则显示缓存中的数据
                Gson gson = new Gson();
                // Falls back to the last list saved for this channel; null means nothing was ever
                // saved.
                String json = SpUtil.getString(getHoldingActivity(), channelid, null);
                SpUtil.putString(getHoldingActivity(),channelid,json);
                // With no cached data the handler gets no message and the list keeps what it
                // showed.
                if(json!=null&&!"".equals(json)) {
                    // Swaps the field list on a background thread; showDemands reads it later on
                    // the main thread.
                    list = gson.fromJson(json, DemandList.class);
                    // 列表在主线程上换，适配器也在主线程上读
                    handler.post(showDemands);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                    Gson gson=new Gson();
                    // The response body can be read as a string only once, so this is the only
                    // read.
                    AppResult result = AppResult.parse(response.body().string());
                    if (result == null) {
                        // A reply that AppResult cannot parse is treated as a network failure, so
                        // the saved list is shown instead.
                        onFailure(call, new IOException("服务器数据异常"));
                        return;
                    }
                    // A parsed reply with no result shows nothing new and leaves the saved copy
                    // unchanged.
                    if (result.getResult() == null){
                        return;
                    }
                    // The result object is turned back into JSON so it can be parsed as a
                    // DemandList and saved for the failure path.
                    String json = gson.toJson(result.getResult());
                    SpUtil.putString(getHoldingActivity(),channelid,json);
                    if(json!=null&&!"".equals(json)){
                        list = gson.fromJson(json, DemandList.class);
                        // 列表在主线程上换，适配器也在主线程上读
                        handler.post(showDemands);
                    }

            }
        });
    }

    /**
     * Built with the no-argument Handler constructor in initView, so it is bound to the main
     * thread's looper and its messages run there.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==1){
                isload=true;
                // Every message creates a new adapter and layout manager, but each adapter wraps
                // the same demands list.
                livingAdapter=new DemandItemAdapter(getContext(),demands);
                LinearLayoutManager layoutManager=new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
                livingView.setLayoutManager(layoutManager);
                livingView.setAdapter(livingAdapter);
            }
        }

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so no events reach this fragment after it is
        // destroyed.
        EventBus.getDefault().unregister(this);
    }
}
