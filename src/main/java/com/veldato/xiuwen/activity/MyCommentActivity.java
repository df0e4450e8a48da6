/*
 * Shows the comments returned by the getMyComment endpoint for the current token in a vertical
 * list, and lets the user delete one. onCreate and every refresh start a thread that calls
 * getComments, which sends the request with the appKey and token headers and hands the parsed list
 * to the adapter through handler message 0. Each row's delete icon stores the type, target id and
 * comment id in the activity's fields and opens showNormalDialog. Confirming passes those fields
 * to removeComment, whose reply comes back as handler message 1 (success, which reloads the list)
 * or 2 (server error text). A ManagelEvent on the default EventBus also triggers refresh, and
 * onDestroy unregisters from the bus.
 */
package com.veldato.xiuwen.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.veldato.module.common.Model.Article;
import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.Model.DemandModel;
import com.veldato.module.common.Model.LiveItem;
import com.veldato.module.common.Model.MyCommentItem;
import com.veldato.module.common.activity.LoginActivity;
import com.veldato.module.common.base.AppResult;
import com.veldato.module.common.base.BaseActivity;
import com.veldato.module.common.event.ManagelEvent;
import com.veldato.module.common.event.NetworkEvent;
import com.veldato.module.common.utils.DateUtils;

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
import okhttp3.FormBody;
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

public class MyCommentActivity extends BaseActivity{
/**
 * Starts empty and is replaced as a whole, not changed in place, by each successful fetch. The
 * adapter holds the same reference only after setComments has run.
 */
private List<MyCommentItem> comments=new ArrayList<>();
private CommentAdapter adapter;
private RecyclerView commentRecycleView;
private SmartRefreshLayout refreshLayout;
@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_mycomment);
    // The isRegistered check avoids calling register twice on the same subscriber, which EventBus
    // rejects by throwing. onDestroy undoes this registration.
    if(!EventBus.getDefault().isRegistered(this))
        EventBus.getDefault().register(this);
    commentRecycleView=$(R.id.recycleView);

    setTitle("我的评论");
    refreshLayout=$(R.id.refreshLayout);
    LinearLayoutManager manager=new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
    commentRecycleView.setLayoutManager(manager);
    // The adapter starts with the empty list, so no rows appear until getComments delivers data.
    adapter=new CommentAdapter(comments,this);
    commentRecycleView.setAdapter(adapter);
    // getComments only enqueues an OkHttp call, which runs on OkHttp's own threads, so this thread
    // just starts the request and ends.
    new Thread(new Runnable() {
        @Override
        public void run() {
         getComments();
        }
    }).start();
    refreshLayout.setOnRefreshListener(new OnRefreshListener() {
        @Override
        public void onRefresh(RefreshLayout refreshlayout) {
            refresh();
        }
    });
    // The header background is replaced with the configured image URL only when configuration mode
    // is on and a config object exists. Otherwise the layout's own background stays.
    if(Constant.isConfiguration&&Constant.config !=null){
       setHeadBg(Constant.frame.getTop_bg_url(),$(R.id.topbglayout));
    }
}
// Comment selected for deletion, set before the confirmation dialog is shown
String type,targetid,commentid;
/**
 * Runs on the main thread for every ManagelEvent posted on the default bus and reloads the whole
 * list.
 */
@Subscribe(threadMode = ThreadMode.MAIN)
public void Manage(ManagelEvent event){
    refresh();
}
/**
 * finishRefresh is called right after getComments has enqueued its request, so the pull-to-refresh
 * spinner closes independently of when, or whether, the reply arrives.
 */
public void refresh(){
    new Thread(new Runnable() {
        @Override
        public void run() {
          getComments();
            refreshLayout.finishRefresh();
        }
    }).start();
}

/**
 * Sends a GET, the builder's default method, with the appKey and token headers. On network failure
 * or an unparseable body it posts a NetworkEvent. On success it replaces comments with the parsed
 * list.
 */
public void getComments(){
    OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
            .build();
    String url= Constant.URL+"app/personCenter/getMyComment";

    Request request=new Request.Builder()
            .addHeader("appKey", Constant.appKey)
            .addHeader("token",Constant.usertoken)
            .url(url)
            .build();
    Call call=mOkHttpClient.newCall(request);
    call.enqueue(new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {

            // Failure is reported only through the EventBus, and the list and adapter keep their
            // previous contents.
            EventBus.getDefault().post(new NetworkEvent());
        }

        @Override
        public void onResponse(Call call, Response
                response) throws IOException {
            AppResult appResult;
            Gson gson=new Gson();
            // The body string can be read only once. A null from AppResult.parse is handled like a
            // network failure by calling onFailure directly.
            appResult = AppResult.parse(response.body().string());
            if (appResult == null) {
                onFailure(call, new IOException("服务器数据异常"));
                return;
            }
            // The result is serialised back to JSON and parsed again with a TypeToken, so that
            // Gson builds a typed List<MyCommentItem> from whatever object getResult returned.
            String sResult=gson.toJson(appResult.getResult());

            // Gson serialises a null result as the text "null", not as null or an empty string.
            // Such a result passes this check and makes comments null, and the adapter then
            // reports 0 items through its null guard.
            if(sResult==null||"".equals(sResult)){
                return;
            }else{
                // Replaces the activity's list reference. The adapter is pointed at the same new
                // list on the main thread, so both stay in sync.
                comments=gson.fromJson(sResult, new TypeToken<List<MyCommentItem>>(){}.getType());
                // onResponse runs on an OkHttp worker thread, so the adapter gets the new list on
                // the main thread, and the handler is sent message 0 to notify it.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setComments(comments);
                        handler.sendEmptyMessage(0);
                    }
                });
            }


        }
    });

}
/**
 * The parameters are the values copied from the activity fields when the dialog was confirmed. The
 * request is built and enqueued from a new thread, and the reply is answered through handler
 * messages 1 or 2.
 */
public void removeComment(String type,String targetid,String commentid){

    new Thread(new Runnable() {
        @Override
        public void run() {
            OkHttpClient mOkHttpClient;
            String url=Constant.URL+"app/personCenter/removeMyComment";
            mOkHttpClient=new OkHttpClient.Builder().build();
            JSONObject obj=new JSONObject();
            try {
                obj.put("type",type);
                obj.put("targetid",targetid);
                obj.put("commentid",commentid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // FormBody.create resolves to the static RequestBody.create, so the body is sent as
            // raw JSON text with a JSON content type, not as form fields.
            RequestBody body= FormBody.create(MediaType.parse("application/json; charset=utf-8"),obj.toString());
            Request request= new Request
                    .Builder()
                    .addHeader("appKey", Constant.appKey)
                    .addHeader("token",Constant.usertoken).url(url)
                    .post(body)
                    .build();
            Call call=mOkHttpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    EventBus.getDefault().post(new NetworkEvent());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // As in getComments, an unparseable reply is routed to onFailure, which posts
                    // a NetworkEvent instead of sending a handler message.
                    AppResult appResult = AppResult.parse(response.body().string());
                    if (appResult == null) {
                        onFailure(call, new IOException("服务器数据异常"));
                        return;
                    }
                    // Message.obtain takes a message from the shared pool. Code 1 carries a fixed
                    // success text and code 2 carries the server's error message.
                    Message message = Message.obtain();
                    if(appResult.isStatus()){
                        message.what=1;
                    message.obj="删除成功";
                    }else{
                        message.what=2;
                        message.obj=appResult.getErrormsg();
                    }
                    // The handler answers code 1 by calling refresh, so a successful delete
                    // reloads the whole list rather than removing the row locally.
                    handler.sendMessage(message);
                }
            });
        }
    }).start();
}
   /**
    * Chooses one of three row layouts from each item's type code: 1 for an article, 2 for an
    * on-demand video, 3 for a live stream. Each layout reads the matching nested object from
    * MyCommentItem.
    */
   class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        /**
         * These values equal the type codes from the server, so getItemViewType returns the code
         * itself for the three known types.
         */
        private final int ARTICLE=1;
       private final int LIVE=3;
       private final int DEMAND=2;
        private List<MyCommentItem> comments;
        private Context context;
       /**
        * Only swaps the reference. The caller must then call notifyDataSetChanged, which here
        * happens through handler message 0.
        */
       public void setComments(List<MyCommentItem> comments) {
           this.comments =comments;
       }
       public CommentAdapter(List<MyCommentItem> comments, Context context) {

            this.comments = comments;
            this.context = context;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            // i is the value returned by getItemViewType, and each known code inflates its own
            // layout.
            if(i==ARTICLE){

            return new ArticleViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.article_item_mycomment
                    ,viewGroup,false));
            }
            if(i==DEMAND){

                return new DemandViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.demand_item_mycomment
                        ,viewGroup,false));
            }  if(i==LIVE){

                return new LiveViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.living_item_mycomment
                        ,viewGroup,false));
            }
            return null;

        }



        /**
         * Looks up the same view ids that LiveViewHolder looks up in the live layout, so both
         * layouts must define all of them.
         */
        public class DemandViewHolder extends RecyclerView.ViewHolder{
            ImageView videoPic,play_src,delete;
            TextView title,living_time,content,commenttime;
            RelativeLayout click;
            public DemandViewHolder(View itemView) {
                super(itemView);
                videoPic=itemView.findViewById(R.id.videopic);
                play_src=itemView.findViewById(R.id.play_src);
                title=itemView.findViewById(R.id.title);
                living_time=itemView.findViewById(R.id.living_time);
                click=itemView.findViewById(R.id.detail_click_layout);
                delete=itemView.findViewById(R.id.delete);
                content=itemView.findViewById(R.id.commentContent);
                commenttime=itemView.findViewById(R.id.commenttime);
            }
        }

        public class LiveViewHolder extends RecyclerView.ViewHolder{
            ImageView videoPic,play_src,delete;
            TextView title,living_time,content,commenttime;
            RelativeLayout click;
            public LiveViewHolder(View itemView) {
                super(itemView);
                videoPic=itemView.findViewById(R.id.videopic);
                play_src=itemView.findViewById(R.id.play_src);
                title=itemView.findViewById(R.id.title);
                living_time=itemView.findViewById(R.id.living_time);
                click=itemView.findViewById(R.id.detail_click_layout);
                delete=itemView.findViewById(R.id.delete);
                content=itemView.findViewById(R.id.commentContent);
                commenttime=itemView.findViewById(R.id.commenttime);
            }
        }

        /**
         * An article row shows either one cover image in picimage or a horizontal strip of images
         * in pic_recycleview, never both.
         */
        public class ArticleViewHolder extends RecyclerView.ViewHolder{
            TextView article_title,comment,time,content,commenttime;
            RecyclerView recyclerView;
            ImageView articleImage,delete;
            public ArticleViewHolder(@NonNull View itemView) {
                super(itemView);
                article_title=itemView.findViewById(R.id.article_title);
                comment=itemView.findViewById(R.id.comment);
                time=itemView.findViewById(R.id.time);
                recyclerView=itemView.findViewById(R.id.pic_recycleview);

                articleImage=itemView.findViewById(R.id.picimage);
                delete=itemView.findViewById(R.id.delete);
                content=itemView.findViewById(R.id.commentContent);
                commenttime=itemView.findViewById(R.id.commenttime);
            }
        }
        /**
         * Binding dispatches on the holder class rather than the view type. Each delete listener
         * writes the shared type, targetid and commentid fields before opening the dialog, and the
         * dialog reads them only when the user confirms.
         */
        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, final int i) {
            if(viewHolder instanceof ArticleViewHolder){
                final ArticleViewHolder holder=(ArticleViewHolder)viewHolder;
                final Article article = comments.get(i).getNewsArticleVo();

                holder.article_title.setText(article.getTitle());
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent= new Intent(context, ArticleDetailActivity.class);
                        intent.putExtra("article",article.getArticleid());
                       context.startActivity(intent);
                    }
                });
                if (article.getCover_photo()!=null&&!article.getCover_photo().isEmpty()){
                    // cover_photo holds one or more URLs separated by '|'. "a|b" splits into two
                    // entries and fills the strip, while "a" gives one entry and is loaded into
                    // the single image view.
                    String[] imageUrls = article.getCover_photo().split("\\|");
                    if (imageUrls.length>1){
                        holder.articleImage.setVisibility(View.GONE);
                        LinearLayoutManager manager=new LinearLayoutManager(context,LinearLayoutManager.HORIZONTAL,false);
                        holder.recyclerView.setLayoutManager(manager);
                        NewsPicAdapter adapter=new NewsPicAdapter(imageUrls,context);
                        holder.recyclerView.setAdapter(adapter);
                        holder.recyclerView.setVisibility(View.VISIBLE);
                    }else {
                        holder.articleImage.setVisibility(View.VISIBLE);
                        holder.recyclerView.setVisibility(View.GONE);
                        Glide.with(context).load(article.getCover_photo()).placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).into(holder.articleImage);

                    }
                }else {
                    holder.articleImage.setVisibility(View.GONE);
                    holder.recyclerView.setVisibility(View.GONE);
                }

                // A count of 0 hides the label; a count of 5 shows "5评论".
                if (article.getCommentNumber()==0){
                    holder.comment.setVisibility(View.GONE);
                }else {
                    holder.comment.setVisibility(View.VISIBLE);
                    holder.comment.setText(article.getCommentNumber()+"评论");
                }
                // This text is overwritten further down by the form with the "发布于: " prefix, so
                // only that form is displayed.
                holder.time.setText(DateUtils.stampToDate(article.getUpdatetime()));
                holder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                          type="1";
                          targetid=article.getArticleid();
                          // i is the position at bind time. When a holder is recycled and bound to
                          // another position, this listener is replaced by a new one.
                          commentid=comments.get(i).getCommentid();
                        showNormalDialog();
                    }
                });
                holder.time.setText("发布于: "+DateUtils.stampToDate(article.getUpdatetime()));
                holder.content.setText(comments.get(i).getComment_content());
                holder.commenttime.setText(DateUtils.getTimeRange(comments.get(i).getCreatetime()));
            }else if(viewHolder instanceof DemandViewHolder){
                final   DemandViewHolder demandViewHolder=(DemandViewHolder)viewHolder;
                final  DemandModel demandModel=comments.get(i).getOnDemandVideoVo();
                demandViewHolder.click.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, DemandDetailActivity.class);
                        // The whole DemandModel travels in the Intent, so it must be Serializable
                        // or Parcelable for putExtra to accept it.
                        intent.putExtra("demand_data", demandModel);
                        intent.putExtra("iscoment",false);
                        context.startActivity(intent);
                    }
                });
            demandViewHolder.title.setText(demandModel.getTitle());
            Glide.with(context).load(demandModel.getCover_photo()).into(demandViewHolder.videoPic);
            demandViewHolder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        type="2";
                        targetid=demandModel.getVideoid();
                        commentid=comments.get(i).getCommentid();
                        showNormalDialog();
                    }
                });
            demandViewHolder.living_time.setText("发布于"+DateUtils.stampToDate(demandModel.getUpdatetime()));
            demandViewHolder.content.setText(comments.get(i).getComment_content());
            demandViewHolder.commenttime.setText(DateUtils.getTimeRange(comments.get(i).getCreatetime()));
            }
            else if(viewHolder instanceof LiveViewHolder){
                final LiveViewHolder liveViewHolder=(LiveViewHolder)viewHolder;
                final LiveItem item=comments.get(i).getLiveBroadcastVo();
                liveViewHolder.title.setText(item.getLive_name());
                // This creation time is replaced further down by the start–end range of the live
                // stream.
                liveViewHolder.living_time.setText(DateUtils.stampToDate(item.getCreatetime()));
                liveViewHolder.click.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, LiveDetailActivity.class);
                        // LiveItem goes into the Intent as an object, so it too must be
                        // Serializable or Parcelable.
                        intent.putExtra("live_data",item);
                        context.startActivity(intent);
                    }
                });
                liveViewHolder.living_time.setText("直播时间: "+DateUtils.stampToDate(item.getExpiry_date_start())+"-"+DateUtils.stampToDate(item.getExpiry_date_end()));
                Glide.with(context).load(item.getLive_head_url()).into(liveViewHolder.videoPic);
                liveViewHolder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                      type="3";
                        targetid=item.getLiveid();
                        commentid=comments.get(i).getCommentid();
                        showNormalDialog();
                    }
                });
                liveViewHolder.content.setText(comments.get(i).getComment_content());
                liveViewHolder.commenttime.setText(DateUtils.getTimeRange(comments.get(i).getCreatetime()));
            }

        }



        @Override
        public int getItemCount() {
            // The null guard covers the case where a "null" result made comments null.
            return comments==null?0:comments.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Returns 0 for any type code other than 1, 2 or 3.
            if(comments.get(position).getType()==1){
                return ARTICLE;
            }if(comments.get(position).getType()==2){
                return DEMAND;
            }if(comments.get(position).getType()==3){
                return LIVE;
            }
            return 0;
        }


    }

/**
 * The no-argument Handler binds to the looper of the thread that creates the activity, which is
 * the main thread, so these UI calls run there. Code 0 redraws the list, 1 reloads it and shows a
 * toast, and 2 only shows a toast.
 */
private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {

            if(msg.what==0){
                adapter.notifyDataSetChanged();
            }if(msg.what==1){
                refresh();
                toast(msg.obj.toString());
            } if(msg.what==2){
                toast(msg.obj.toString());
            } super.handleMessage(msg);
        }
    };
    /**
     * Only the positive button calls removeComment, and it reads the fields at click time. If
     * another delete icon is tapped before confirming, the fields point at that newer comment.
     */
    private void showNormalDialog(){
    @SuppressLint("WrongConstant") final AlertDialog normalDialog = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT)
            .setMessage("是否确定删除该评论")
            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    removeComment(type,targetid,commentid);
                }
            })
            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            })
            .create();
    // Button colours are set in the show listener because getButton returns the dialog's buttons
    // only once the dialog has built its views on show.
    normalDialog.setOnShowListener(new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {
            Button buttonPositive = normalDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            buttonPositive.setBackgroundColor(getResources().getColor(R.color.register_color));
            buttonPositive.setTextColor(Color.WHITE);
            Button buttonNegative = normalDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            buttonNegative.setBackgroundColor(getResources().getColor(R.color.negative_color));
            buttonNegative.setTextColor(Color.WHITE);
           }
    });
    normalDialog.show();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate, so the bus stops delivering events to this
        // destroyed activity.
        EventBus.getDefault().unregister(this);
    }
    /**
     * Opens the login screen without extras and leaves this activity in place.
     */
    public void goLogin(){
        startActivity(new Intent(this, LoginActivity.class));
    }

}
