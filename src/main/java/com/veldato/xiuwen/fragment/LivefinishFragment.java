/*
 * Shows a refreshable list of live broadcasts fetched with type "2" and keeps a cached copy for
 * offline use. refresh sends a JSON request through OkHttp. Its callbacks run on an OkHttp worker
 * thread, so they only store the parsed LiveModel in liveFinishModel and then post showLives or a
 * numbered message to handler, which changes the views. showLives rebuilds liveFinishItems, the
 * list shared with the adapter, from the model's top list followed by its normal list. Like and
 * collect events from EventBus change single items in place. isload turns true once handler has
 * handled any message, and from then on setUserVisibleHint reloads while the list is empty.
 */
package com.veldato.xiuwen.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.Model.LiveItem;
import com.veldato.module.common.Model.LiveModel;
import com.veldato.module.common.base.AppResult;
import com.veldato.module.common.base.BaseFragment;
import com.veldato.module.common.event.ManagelEvent;
import com.veldato.module.common.event.NetworkEvent;

import com.veldato.module.common.utils.SpUtil;
import com.veldato.xiuwen.R;
import com.veldato.xiuwen.adapter.AfterLivingItemAdapter;
import com.google.gson.Gson;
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

public class LivefinishFragment extends BaseFragment {

    private RecyclerView livingView;
    /**
     * Holds the last parsed reply or cached copy. It is written on the OkHttp thread and read by
     * showLives on handler's thread.
     */
    private LiveModel liveFinishModel = new LiveModel();
    /**
     * This is the same list the adapter was built with. It is only cleared and refilled in place,
     * never reassigned, so notifyDataSetChanged sees the new rows.
     */
    private List<LiveItem> liveFinishItems = new ArrayList<>();
    private AfterLivingItemAdapter livingAdapter;
    private SmartRefreshLayout refreshLayout;
    /**
     * Every handler branch sets this. Until then setUserVisibleHint only forwards to super.
     */
    private boolean isload = false;
    private TextView tip;
    private LinearLayout tipslayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The guard skips register when this instance is already subscribed, because EventBus
        // rejects a second registration of the same subscriber.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public View initView() {
        View view = View.inflate(getActivity(), R.layout.fragment_living, null);
        livingView = view.findViewById(R.id.living_recycle_view);
        tip = view.findViewById(R.id.no_live);
        tipslayout = view.findViewById(R.id.tipslayout);
        // The adapter gets liveFinishItems itself, so changes made to that list in place appear
        // after a notify call.
        livingAdapter = new AfterLivingItemAdapter(liveFinishItems,getContext(),true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL,false);
        livingView.setLayoutManager(linearLayoutManager);
        livingView.setAdapter(livingAdapter);
        refreshLayout  = view.findViewById(R.id.toprefreshLayout);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                refresh();
            }
        });
        return view;
    }

    @Override
    public void initData() {
        // The first load takes the same path as pull-to-refresh.
        refresh();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Manage(ManagelEvent event){
        String id = event.getId();
        int position = -1;
        for(int i =0;i<liveFinishItems.size();i++){
            if(liveFinishItems.get(i).getLiveid().equals(id)){
                position = i;
            }
        }
        // the event may concern an item of another list
        if(position == -1) return;
        if("like".equals(event.getAction().toLowerCase())){
            liveFinishItems.get(position).setWhetherLike(true);
            liveFinishItems.get(position).setLikeNumber(liveFinishItems.get(position).getLikeNumber()+1);
        }
        else if("unlike".equals(event.getAction().toLowerCase())){
            liveFinishItems.get(position).setWhetherLike(false);
            liveFinishItems.get(position).setLikeNumber(liveFinishItems.get(position).getLikeNumber()-1);
        }
        else if("collect".equals(event.getAction().toLowerCase())){
            liveFinishItems.get(position).setWhetherCollect(true);
        }
        else if("uncollect".equals(event.getAction().toLowerCase())){
            liveFinishItems.get(position).setWhetherCollect(false);
        }
        // Hands the adapter the list it already holds, then redraws every row.
        livingAdapter.setLivingItems(liveFinishItems);
        livingAdapter.notifyDataSetChanged();

    }

    /**
     * Runs on handler's thread through handler.post, so the list the adapter reads only changes
     * there. When neither the top list nor the normal list has items, message 3 shows the empty
     * tip; otherwise message 1 shows the list.
     */
    private final Runnable showLives = new Runnable() {
        @Override
        public void run() {
            // 答复到来时才清空再填充，重叠的加载不会重复追加
            liveFinishItems.clear();
            if(liveFinishModel.getTopList()!=null)
                liveFinishItems.addAll(liveFinishModel.getTopList());
            if(liveFinishModel.getNormalList()!=null)
                liveFinishItems.addAll(liveFinishModel.getNormalList());
            if(liveFinishItems.size()==0){
                handler.sendEmptyMessage(3);
            }
            else{
                handler.sendEmptyMessage(1);
            }
        }
    };

    /**
     * Built without a Looper argument, so it binds to the Looper of the thread that creates the
     * fragment. Every view change in this fragment goes through it: what 1 shows the list, 2
     * toasts msg.obj, and 3 shows the empty tip.
     */
    private  Handler handler= new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==1){
                isload = true;
                tipslayout.setVisibility(View.GONE);
                livingView.setVisibility(View.VISIBLE);
                livingAdapter.notifyDataSetChanged();
            }
            else if(msg.what==2){
                isload = true;
                toast(msg.obj.toString());
            }
            else if(msg.what==3){
                isload = true;
                tipslayout.setVisibility(View.VISIBLE);
                livingView.setVisibility(View.GONE);
                tip.setText("暂无数据！");
            }
        }
    };

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // After a first load, an empty list makes each visibility change, whether showing or
        // hiding, start a new request instead of reaching super. A filled list forwards as usual.
        if(isload){
            if(liveFinishItems==null|| liveFinishItems.size()==0)
                initData();
            else{
                super.setUserVisibleHint(isVisibleToUser);
            }
        }
        else {
            super.setUserVisibleHint(isVisibleToUser);
        }
    }

    /**
     * Both callbacks clear liveFinishItems when they fill it; otherwise each refresh would
     * duplicate every item. finishRefresh runs right after the request is queued, not when data
     * arrives.
     */
    public void refresh(){
        getLivingList("2");
        if(refreshLayout!=null){
            refreshLayout.finishRefresh();
        }

    }

    /**
     * Sends {"type": type} as a POST with the appKey and token headers from Constant, on a new
     * OkHttpClient for each call. Both callbacks run on an OkHttp worker thread and leave view
     * work to handler.
     */
    public void getLivingList(String type) {
        String url = Constant.URL+"app/liveBroad/liveBroadList";
        JSONObject json = new JSONObject();
        try {
            json.put("type",type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        // FormBody inherits RequestBody.create, so the body is the JSON text with the JSON media
        // type, not form fields.
        RequestBody body = FormBody.create(JSON,json.toString());
        Request request = new Request.Builder().addHeader("appKey",Constant.appKey)
                .addHeader("token",Constant.usertoken).url(url).post(body).build();
        OkHttpClient client = new OkHttpClient.Builder().build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Tells other subscribers about the network error before the cached list is tried.
                EventBus.getDefault().post(new NetworkEvent());
                final Gson gson = new Gson() ;
                // fall back to the cached list
                String json=SpUtil.getString(getHoldingActivity(),"livefinish",null);
                // With no cache, nothing is posted, so the views and isload stay as they were.
                if(json == null||"".equals(json))  return;
                liveFinishModel = gson.fromJson(json,LiveModel.class);
                handler.post(showLives);

            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                final Gson gson = new Gson() ;
                // body().string() reads the whole reply and can be called only once.
                String jsonResp = response.body().string();
                AppResult result = AppResult.parse(jsonResp);
                if (result == null) {
                    // An unparseable reply takes the network-error path, including the
                    // NetworkEvent and the cache fallback. This still runs on the OkHttp thread.
                    onFailure(call, new IOException("服务器数据异常"));
                    return;
                }
                // A null result means the server refused the request. Its errormsg is shown as a
                // toast and the list keeps what it shows.
                if(result.getResult()==null){
                    Message msg= Message.obtain();
                    msg.what = 2;
                    msg.obj = result.getErrormsg();
                    handler.sendMessage(msg);
                }
                else{
                    // Only the result part is cached, re-serialized by Gson, under the key
                    // onFailure reads. It is stored before parsing, so the cache follows the last
                    // reply that carried a result.
                    String json = gson.toJson(result.getResult());
                    SpUtil.putString(getHoldingActivity(),"livefinish",json);
                    if(json == null&&"".equals(json))  return;
                    liveFinishModel = gson.fromJson(json,LiveModel.class);
                    if(liveFinishModel ==null) return;
                    handler.post(showLives);
                }
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register in onCreate so the bus stops delivering events to this fragment
        // once it is destroyed.
        EventBus.getDefault().unregister(this);
    }
}
