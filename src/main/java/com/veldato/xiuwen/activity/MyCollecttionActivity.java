/*
 * Shows the user's collected items in a vertical RecyclerView, with pull-to-refresh and a swipe
 * that reveals a delete button on each row. getCollections sends an OkHttp request for the list.
 * The callback parses the JSON into MyCollectItem objects and hands them to the main thread
 * through the handler, which swaps the adapter's list and calls notifyDataSetChanged.
 * CollectAdapter picks one of three row layouts from each item's getType value (1, 2 or 3), and
 * each layout's delete button calls CommenUtils.unCollect with that same code. The list is loaded
 * again on pull-to-refresh or when a ManagelEvent arrives.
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
import com.veldato.module.common.Model.Article;
import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.Model.DemandModel;
import com.veldato.module.common.Model.LiveItem;
import com.veldato.module.common.Model.MyCollectItem;
import com.veldato.module.common.activity.LoginActivity;
import com.veldato.module.common.base.AppResult;
import com.veldato.module.common.base.BaseActivity;
import com.veldato.module.common.event.ManagelEvent;
import com.veldato.module.common.event.NetworkEvent;
import com.veldato.module.common.utils.CommenUtils;
import com.veldato.module.common.utils.DateUtils;

import com.veldato.module.common.widget.ItemSlideHelper;
import com.veldato.xiuwen.R;
import com.veldato.xiuwen.adapter.NewsPicAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyCollecttionActivity extends BaseActivity {

    private RecyclerView collectRecycleView;

    private CollectAdapter adapter;

    /**
     * Holds the most recently parsed list. The adapter keeps its own reference, so after this
     * field is reassigned the adapter must get the new list through setcollects.
     */
    private List<MyCollectItem> collects = new ArrayList<>();

    /**
     * Written by each row's delete button just before CommenUtils.unCollect is called; holds the
     * id of the item being removed.
     */
    String targetid;
    /**
     * Type code passed to unCollect: "1" for an article, "2" for an on-demand video, "3" for a
     * live broadcast, matching the adapter's view-type values.
     */
    String type;

    String commentid;

    private SmartRefreshLayout refreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mycollect);
        // The guard avoids a second register call, which EventBus rejects when the same subscriber
        // is already registered. It pairs with the unregister call in onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        collectRecycleView = $(R.id.recycleView);
        setTitle("我的收藏");
        refreshLayout = $(R.id.refreshLayout);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this,RecyclerView.VERTICAL,false);
        collectRecycleView.setLayoutManager(linearLayoutManager);
        // The adapter starts with the still-empty list and is filled later by getCollections
        // through setcollects.
        adapter = new CollectAdapter(collects,this);
        collectRecycleView.setAdapter(adapter);

        // The first load is started from a worker thread. The UI is updated only later, through
        // the handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getCollections();
            }
        }).start();

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                refresh();
            }
        });

        // The top background image is applied only when the configuration flag is set and the
        // config has been loaded.
        if (Constant.isConfiguration && Constant.config!=null){
            setHeadBg(Constant.frame.getTop_bg_url(),$(R.id.topbglayout));
        }
    }

    /**
     * Starts a reload on a worker thread and then ends the pull-to-refresh animation. It is also
     * called from the ManagelEvent subscriber and from handler message 1.
     */
    public void refresh(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                getCollections();
                refreshLayout.finishRefresh();
            }
        }).start();
    }

    /**
     * Requests the collection list asynchronously. On success it posts the parsed list to the main
     * thread. On a network error, or a body that AppResult.parse cannot read, it posts a
     * NetworkEvent instead.
     */
    public void getCollections(){
        OkHttpClient client = new OkHttpClient.Builder()
                .build();
        String Url = Constant.URL + "/app/personCenter/getMyCollect";
        // The request carries the app key and the current user token as headers.
        Request request = new Request.Builder()
                .addHeader("appKey",Constant.appKey)
                .addHeader("token",Constant.usertoken)
                .url(Url)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                EventBus.getDefault().post(new NetworkEvent());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Gson gson = new Gson();
                AppResult result = AppResult.parse(response.body().string());
                if (result == null) {
                    // Sends an unparseable body down the same failure path as a network error, so
                    // subscribers see a single NetworkEvent.
                    onFailure(call, new IOException("服务器数据异常"));
                    return;
                }
                // The result payload is turned back into JSON so that Gson can rebuild it as a
                // typed List<MyCollectItem> using the TypeToken. A null payload becomes the text
                // "null", which passes this check and parses to a null list. getItemCount then
                // treats that list as empty.
                String resultdata = gson.toJson(result.getResult());
                if (resultdata==null || "".equals(resultdata)){
                    return;
                }else {
                    collects = gson.fromJson(resultdata, new TypeToken<List<MyCollectItem>>(){}.getType());
                    // The adapter's list is swapped and RecyclerView notified on the main thread,
                    // not on the OkHttp thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.setcollects(collects);
                            // Message 0 makes handleMessage call notifyDataSetChanged. It is sent
                            // only after setcollects, so the RecyclerView redraws from the new
                            // list.
                            handler.sendEmptyMessage(0);
                        }
                    });
                }
            }
        });
    }

    //收到管理事件时刷新列表
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Manage(ManagelEvent event) {
        // Runs on the main thread because of ThreadMode.MAIN and reloads the whole list.
        refresh();
    }

    //跳转到登录页
    public void goLogin(){
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Main-thread dispatcher. what 0 refreshes the rows, what 1 reloads and then toasts msg.obj,
     * and what 2 only toasts msg.obj. For 1 and 2, msg.obj must not be null.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0){
                adapter.notifyDataSetChanged();
            }else if (msg.what == 1){
                refresh();
                toast(msg.obj.toString());
            }else if (msg.what == 2){
                toast(msg.obj.toString());
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Besides binding rows, the adapter acts as the ItemSlideHelper callback. It tells the helper
     * how far a row may slide and which row lies under a touch point.
     */
    class CollectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemSlideHelper.Callback{

        private RecyclerView mRecyclerView;

        private List<MyCollectItem> collects;

        private Context context;

        /**
         * These view-type constants equal the server's getType values: 1 is an article, 2 an
         * on-demand video, 3 a live broadcast.
         */
        private final int ARTICLE = 1;
        private final int LIVE = 3;
        private final int DEMAND = 2;

        /**
         * Replaces the list reference without notifying the RecyclerView. The caller must follow
         * with notifyDataSetChanged, which getCollections does via message 0.
         */
        public void setcollects(List<MyCollectItem> collects){
            this.collects = collects;
        }

        public CollectAdapter(List<MyCollectItem> collects, Context context){
            this.collects = collects;
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each view type gets its own layout, and each layout has a tv_delete button for the
            // swipe action.
            if (viewType == ARTICLE){
                return new CollectAdapter.ArticleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.article_item_mycollect, parent, false));
            }else if (viewType == DEMAND){
                return new CollectAdapter.DemandViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.demand_item_mycollect, parent, false));
            }else if (viewType == LIVE){
                return new CollectAdapter.LiveViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.living_item_mycollect,parent, false));
            }
            return null;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The row kind is chosen from the holder class created in onCreateViewHolder, so each
            // branch reads the matching payload from MyCollectItem.
            if (holder instanceof CollectAdapter.ArticleViewHolder){
                CollectAdapter.ArticleViewHolder articleViewHolder = (CollectAdapter.ArticleViewHolder)holder;
                final Article article = collects.get(position).getNewsArticleVo();
                articleViewHolder.article_title.setText(article.getTitle());

                articleViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ArticleDetailActivity.class);
                        intent.putExtra("article",article.getArticleid());
                        context.startActivity(intent);
                    }
                });

                // Both views get an explicit visibility in every branch. A recycled holder would
                // otherwise keep the image state of the row it showed before.
                if (article.getCover_photo()==null || article.getCover_photo().isEmpty()){
                    articleViewHolder.articleImage.setVisibility(View.GONE);
                    articleViewHolder.recyclerView.setVisibility(View.GONE);
                }else {
                    // Cover photos are pipe-separated, and the pipe is escaped because split takes
                    // a regex. For example, "a.jpg|b.jpg" gives 2 entries and is shown in a
                    // horizontal NewsPicAdapter strip. "a.jpg" gives 1 entry and is loaded into
                    // the single ImageView by Glide.
                    String[] pics = article.getCover_photo().split("\\|");
                    if (pics.length>1){
                        articleViewHolder.articleImage.setVisibility(View.GONE);
                        // A new layout manager and adapter are set on every bind, because the
                        // holder may have shown another row's pictures before.
                        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context,RecyclerView.HORIZONTAL,false);
                        articleViewHolder.recyclerView.setLayoutManager(linearLayoutManager);
                        NewsPicAdapter picAdapter = new NewsPicAdapter(pics,context);
                        articleViewHolder.recyclerView.setAdapter(picAdapter);
                        articleViewHolder.recyclerView.setVisibility(View.VISIBLE);
                    }else {
                        articleViewHolder.articleImage.setVisibility(View.VISIBLE);
                        articleViewHolder.recyclerView.setVisibility(View.GONE);
                        Glide.with(context).load(article.getCover_photo()).placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).into(articleViewHolder.articleImage);
                    }
                }
                // A comment count of 0 hides the label. Any other value shows it as the number
                // followed by the comment suffix.
                if (article.getCommentNumber()==0){
                    articleViewHolder.comment.setVisibility(View.GONE);
                }else {
                    articleViewHolder.comment.setVisibility(View.VISIBLE);
                    articleViewHolder.comment.setText(article.getCommentNumber()+"评论");
                }
                articleViewHolder.time.setText("发布于: "+ DateUtils.stampToDate(article.getUpdatetime()));

                articleViewHolder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Writes the outer activity's fields and then asks unCollect to remove
                        // this article. The visible list changes only on a later reload.
                        type = "1";
                        targetid = article.getArticleid();
                        CommenUtils.unCollect(type,targetid);
                    }
                });

            }else if (holder instanceof CollectAdapter.DemandViewHolder){
                CollectAdapter.DemandViewHolder demandViewHolder = (CollectAdapter.DemandViewHolder)holder;
                final DemandModel demand = collects.get(position).getOnDemandVideoVo();

                demandViewHolder.click.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context,DemandDetailActivity.class);
                        intent.putExtra("demand_data",demand);
                        context.startActivity(intent);
                    }
                });

                demandViewHolder.title.setText(demand.getTitle());
                // The publish time is formatted from the video's update timestamp by
                // DateUtils.stampToDate.
                demandViewHolder.demand_time.setText("发布于"+DateUtils.stampToDate(demand.getUpdatetime()));
                Glide.with(context).load(demand.getCover_photo()).into(demandViewHolder.videoPic);

                demandViewHolder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same removal path as the article button, with type code "2" and the
                        // video id.
                        type = "2";
                        targetid = demand.getVideoid();
                        CommenUtils.unCollect(type,targetid);
                    }
                });

            }else if (holder instanceof LiveViewHolder){
                LiveViewHolder liveViewHolder = (LiveViewHolder)holder;
                final LiveItem live = collects.get(position).getLiveBroadcastVo();
                liveViewHolder.title.setText(live.getLive_name());
                liveViewHolder.click.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context,LiveDetailActivity.class);
                        intent.putExtra("live_data",live);
                        context.startActivity(intent);
                    }
                });
                // Shows the live window as start and end dates joined by a dash, both formatted by
                // stampToDate.
                liveViewHolder.living_time.setText("直播时间: "+ DateUtils.stampToDate(live.getExpiry_date_start())+"-"+ DateUtils.stampToDate(live.getExpiry_date_end()));
                Glide.with(context).load(live.getLive_head_url()).into(liveViewHolder.videoPic);
                liveViewHolder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same removal path, with type code "3" and the live id.
                        type = "3";
                        targetid = live.getLiveid();
                        CommenUtils.unCollect(type,targetid);
                    }
                });

            }
        }

        @Override
        public int getItemCount() {
            // A null list, such as one parsed from a "null" payload, counts as zero rows.
            return collects == null ? 0 : collects.size();

        }

        @Override
        public int getItemViewType(int position) {
            // getType is read from the item itself. Any value other than 1, 2 or 3 maps to 0.
            if (collects.get(position).getType()==1){
                return ARTICLE;
            }else if (collects.get(position).getType()==2){
                return DEMAND;
            }else if (collects.get(position).getType()==3){
                return LIVE;
            }
            return 0;
        }

        public class ArticleViewHolder extends RecyclerView.ViewHolder{
            //标题
            TextView article_title;
            //评论数
            TextView comment;
            //发布时间
            TextView time;
            //图片列表
            RecyclerView recyclerView;
            ImageView articleImage;

            //删除
            TextView delete;

            public ArticleViewHolder(View itemView) {
                super(itemView);
                article_title = itemView.findViewById(R.id.article_title);
                comment = itemView.findViewById(R.id.comment);
                time = itemView.findViewById(R.id.time);
                recyclerView = itemView.findViewById(R.id.pic_recycleview);
                articleImage = itemView.findViewById(R.id.picimage);
                delete = itemView.findViewById(R.id.tv_delete);
            }
        }

        public class DemandViewHolder extends RecyclerView.ViewHolder{
            //视频图片
            ImageView videoPic;
            //视频播放按钮
            ImageView play_src;
            //视频标题
            TextView title;
            //视频创建时间
            TextView demand_time;
            //按钮整个布局
            RelativeLayout click;

            //删除
            TextView delete;

            public DemandViewHolder(View itemView) {
                super(itemView);
                videoPic = itemView.findViewById(R.id.videopic);
                play_src = itemView.findViewById(R.id.play_src);
                title = itemView.findViewById(R.id.title);
                demand_time = itemView.findViewById(R.id.demand_time);
                click = itemView.findViewById(R.id.detail_click_layout);
                delete = itemView.findViewById(R.id.tv_delete);
            }
        }

        public class LiveViewHolder extends RecyclerView.ViewHolder{
            //点击布局
            RelativeLayout click;
            //直播图像
            ImageView videoPic;
            //直播标题
            TextView title;
            //直播时间
            TextView living_time;

            //删除
            TextView delete;

            public LiveViewHolder(@NonNull View itemView) {
                super(itemView);
                videoPic = itemView.findViewById(R.id.videopic);
                title = itemView.findViewById(R.id.title);
                living_time= itemView.findViewById(R.id.living_time);
                click = itemView.findViewById(R.id.detail_click_layout);
                delete = itemView.findViewById(R.id.tv_delete);
            }
        }

        /**
         * The slide distance is the declared width of the row's second child, which is the delete
         * area, as long as the root is a LinearLayout with exactly two children. Otherwise it is
         * 0. The width comes from layout params, so that child needs a fixed width. match_parent
         * or wrap_content would return their negative constants.
         */
        @Override
        public int getHorizontalRange(RecyclerView.ViewHolder holder) {
            if (holder.itemView instanceof LinearLayout) {
                ViewGroup ll = (ViewGroup) holder.itemView;
                if (ll.getChildCount() == 2) {
                    return ll.getChildAt(1).getLayoutParams().width;
                }
            }
            return 0;
        }

        /**
         * Uses mRecyclerView, which is set only in onAttachedToRecyclerView, so this callback
         * works only after the adapter is attached.
         */
        @Override
        public RecyclerView.ViewHolder getChildViewHolder(View childView) {
            return mRecyclerView.getChildViewHolder(childView);
        }

        /**
         * Hit-tests in RecyclerView coordinates to find the row the swipe started on.
         */
        @Override
        public View findTargetView(float x, float y) {
            return mRecyclerView.findChildViewUnder(x, y);
        }

        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            mRecyclerView = recyclerView;
            // Each attach adds a new ItemSlideHelper touch listener that routes swipe gestures
            // back to this adapter's callbacks.
            mRecyclerView.addOnItemTouchListener(new ItemSlideHelper(mRecyclerView.getContext(), this));
        }
    }
}
