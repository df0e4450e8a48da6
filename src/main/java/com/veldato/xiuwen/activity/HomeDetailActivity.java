/*
 * Shows one channel's article feed in a pull-to-refresh list, with the channel id and title taken
 * from the launching intent. Refresh and load-more each start a thread that queues a POST for one
 * page of home data. The OkHttp callback parses the reply into homeData and posts a task to the
 * main-thread handler, which appends top and regular articles to allArticles and then sends
 * message 10 or 20 so the adapter redraws. pageNo, homeData and allArticles are shared by the UI
 * thread, the request threads and the callback.
 */
package com.veldato.xiuwen.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldato.module.common.Model.Article;
import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.Model.HomeData;
import com.veldato.module.common.base.AppResult;
import com.veldato.module.common.base.BaseActivity;
import com.veldato.module.common.event.NetworkEvent;
import com.veldato.xiuwen.R;
import com.veldato.xiuwen.adapter.MyNewsAdapter;
import com.veldato.xiuwen.fragment.MineFragment;
import com.google.gson.Gson;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on BaseActivity for the $ view lookup and setHeadBg.
 */
public class HomeDetailActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private TextView title;
    private String channelId;
    String titletxt;
    private SmartRefreshLayout refreshLayout;
    private int pageSize = 10;
    private MyNewsAdapter adapter;
    private List<Article> allArticles = new ArrayList<>();
    private List<Article> temp = new ArrayList<>();
    /**
     * The same instance is given to the adapter at construction. Each accepted reply replaces the
     * field, and loadMore reads hasMore from whichever reply was parsed last.
     */
    private HomeData homeData = new HomeData();
    private ImageView back;
    private MyHandler handler;
    /**
     * Page numbers start at 1. refresh resets it to 1 and each accepted load-more adds one, so the
     * second page goes out as pageNo "2" with pageSize "10".
     */
    private int pageNo =1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homedetail);
        // If the intent has no channelId, the null value makes JSONObject.put drop the key, so the
        // request has no channelid field.
        channelId = getIntent().getStringExtra("channelId");
        titletxt = getIntent().getStringExtra("title");
        title = $(R.id.title);
        title.setText(titletxt);
        handler = new MyHandler();
        recyclerView = $(R.id.articlerecyclerView);
        refreshLayout = $(R.id.refreshLayout);
        MineFragment mineFragment = new MineFragment();
        // The adapter keeps references to allArticles and homeData. The MineFragment is only
        // handed to it and is never added to this activity.
        adapter = new MyNewsAdapter(allArticles,mineFragment,homeData,this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this,RecyclerView.VERTICAL,false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);

        back = $(R.id.back);

        // The header background is replaced only when configuration is switched on and a config
        // has been loaded.
        if(Constant.isConfiguration&&Constant.config!=null){
            setHeadBg(Constant.frame.getTop_bg_url(),$(R.id.topbglayout));
        }
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
               refresh();
            }
        });
        refreshLayout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                loadMore();
            }
        });
        // This fires the refresh listener, so the first page loads as soon as the screen opens.
        refreshLayout.autoRefresh();
    }

    public void refresh(){
        // The list is emptied and the adapter notified at once, on the UI thread, so old rows
        // disappear before the new page arrives.
        pageNo = 1;
        temp = allArticles;
        allArticles.clear();
        adapter.notifyDataSetChanged();
        new Thread(new Runnable() {
            @Override
            public void run() {
                getHomeData(channelId, pageNo);
                // finishRefresh runs as soon as the request is queued, so the spinner stops before
                // the reply comes back. The rows appear later through the handler.
                refreshLayout.finishRefresh();
            }
        }).start();
    }
    public void loadMore(){
        // When the last reply reported no more pages, the footer is closed without a request and
        // pageNo is left unchanged.
        if(homeData.isHasMore()){
            pageNo++;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getHomeData(channelId, pageNo);
                    refreshLayout.finishLoadmore();
                }
            }).start();
        }else{
            refreshLayout.finishLoadmore();
        }
    }

    /**
     * Created in onCreate, so it runs on the main thread. Message 10 passes both the list and the
     * new homeData to the adapter. Message 20 passes only the list.
     */
    private class MyHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==10){
                adapter.setArticles(allArticles);
                adapter.setHomeData(homeData);
                adapter.notifyDataSetChanged();
            }
            if(msg.what==20){
                adapter.setArticles(allArticles);
                adapter.notifyDataSetChanged();
            }
        }
    }


    public void getHomeData(String channelId,int pageNo){

        String url = Constant.URL+"app/HomePage/appHomeData";
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("channelid",channelId);
            // Page number and size are sent as strings, for example "1" and "10".
            jsonObject.put("pageNo",pageNo+"");
            jsonObject.put("pageSize",pageSize+"");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestBody requestBody = FormBody.create(MediaType.parse("application/json; charset=utf-8"),jsonObject.toString());
        Request request = new Request.Builder().addHeader("appKey", Constant.appKey).addHeader("token", Constant.usertoken).url(url).post(requestBody).build();
        OkHttpClient client = new OkHttpClient.Builder().build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                EventBus.getDefault().post(new NetworkEvent());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Gson gson = new Gson();

                // A body that AppResult cannot parse is routed to onFailure, which posts a
                // NetworkEvent. A null result just returns, and no UI changes.
                AppResult res = AppResult.parse(response.body().string());
                if (res == null) {
                    onFailure(call, new IOException("服务器数据异常"));
                    return;
                }
                if (res.getResult() == null) {

                    return;
                }
                String objectStr = gson.toJson(res.getResult());

                if (objectStr != null || !"".equals(objectStr)) {
                    // The field is replaced on the callback thread. The posted task reads the
                    // field when it runs on the main thread, not a copy taken here.
                    homeData = gson.fromJson(objectStr, HomeData.class);
                    // When all four lists are empty, nothing is posted. After a refresh the
                    // cleared list stays empty, but hasMore still comes from this reply.
                    if ((homeData.getBanner_list() == null || homeData.getBanner_list().size() == 0) && (homeData.getSpecial_list() == null || homeData.getSpecial_list().size() == 0) && (homeData.getTop_list() == null || homeData.getTop_list().size() == 0) && (homeData.getArticle_list() == null || homeData.getArticle_list().size() == 0)) {
                        return;
                    }
                    // The list the adapter reads changes on the main thread only.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (homeData.getTop_list() != null) {
                                // Top items go before regular ones. On load-more both are appended
                                // after the rows of earlier pages.
                                allArticles.addAll(homeData.getTop_list());
                            }
                            if (homeData.getArticle_list() != null) {
                                allArticles.addAll(homeData.getArticle_list());

                            }

                            // With no banner, no special and no articles, the list falls back to
                            // temp and only the articles are reset. Otherwise the adapter also gets
                            // the new homeData.
                            if ((homeData.getBanner_list() == null|| homeData.getBanner_list().size() == 0)
                                    &&(homeData.getSpecial_list() == null|| homeData.getSpecial_list().size() == 0)
                                    &&allArticles.size()== 0){
                                allArticles = temp;
                                handler.sendEmptyMessage(20);
                            }else {
                                Message msg = Message.obtain();
                                msg.what = 10;
                                handler.sendMessage(msg);
                            }
                        }
                    });
                }

            }


        });



    }

}
