/*
 * Shows a list of ActivityModel entries fetched from the server. getActivitys sends an OkHttp
 * request carrying the shared app key and user token. It parses the response into the activities
 * field and posts a Message to the main-thread Handler, which installs a new ActivityAdapter on
 * what 0 or shows the error text on what 1. Fetches start from initData and from
 * setUserVisibleHint the first time the fragment becomes visible. A transport failure or an
 * unparsable body posts a NetworkEvent on the default EventBus.
 */
package com.veldato.xiuwen.fragment;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldato.module.common.Model.ActivityModel;
import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.activity.LoginActivity;
import com.veldato.module.common.base.AppResult;
import com.veldato.module.common.base.BaseFragment;
import com.veldato.module.common.event.NetworkEvent;

import com.veldato.xiuwen.R;
import com.veldato.xiuwen.adapter.ActivityAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class ActivityFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private ImageView back;
    private TextView title;
    /**
     * Replaced wholesale by each successful response; the adapter is built on whatever list the
     * field holds when message 0 is handled.
     */
    private List<ActivityModel>activities=new ArrayList<ActivityModel>();
    private ActivityAdapter adapter;
    /**
     * Guards setUserVisibleHint so it starts a fetch only the first time the fragment is visible
     * after initView last cleared the flag.
     */
    private boolean isFirst;
    /**
     * Bound to the looper of the thread that creates the fragment, normally the main thread, so
     * handleMessage may touch views that the OkHttp callback thread must not.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==0) {
                // A new adapter and layout manager are set on every successful load instead of
                // refreshing the existing adapter.
                adapter = new ActivityAdapter(getContext(), activities);
                LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), OrientationHelper.VERTICAL, false);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setAdapter(adapter);
            }else if(msg.what==1){
                // For what 1, obj carries the server's error message.
                toast(msg.obj.toString());
            }
        }
    };
    @Override
    public View initView() {
        View view=View.inflate(getActivity(), R.layout.fragment_activity,null);
        recyclerView=view.findViewById(R.id.activity_recycle);
        back= view.findViewById(R.id.back);
        title= view.findViewById(R.id.title);
        back.setVisibility(View.GONE);
        title.setText("\"e\"享福");
        // Cleared whenever the view is created, so the next visible hint triggers a fetch again.
        isFirst = false;//是否是第一次运行这个方法
        return view;
    }

    @Override
    public void initData() {
        // The thread only builds and enqueues the call; OkHttp delivers the response on its own
        // worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getActivitys();
            }
        }).start();
    }



    public void goLogin(){
        Intent intent=new Intent(getContext(), LoginActivity.class);
        getContext().startActivity(intent);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // getUserVisibleHint returns the value the super call has just stored.
        if (this.getUserVisibleHint() && !isFirst){
            isFirst = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getActivitys();
                }
            }).start();
        }
    }
    public void getActivitys(){
        OkHttpClient okHttpClient = new OkHttpClient.Builder().build();
        String url=Constant.URL+"app/activity/activityList";
        Request request = new Request.Builder()
                .addHeader("appKey", Constant.appKey)
                .addHeader("token", Constant.usertoken)
                .url(url)
                .build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                EventBus.getDefault().post(new NetworkEvent());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Gson gson=new Gson();
                // A null parse result goes through onFailure, so it is reported the same way as a
                // transport error, with a NetworkEvent.
                AppResult result = AppResult.parse(response.body().string());
                if (result == null) {
                    onFailure(call, new IOException("服务器数据异常"));
                    return;
                }
                // Message.obtain takes a pooled Message; the handler receives it on its own
                // thread.
                final Message message = Message.obtain();
                if(result.isStatus()){
                    // Round-trips the result through JSON so Gson can rebuild it with the generic
                    // type List<ActivityModel>, which the TypeToken carries past erasure.
                    String json=gson.toJson(result.getResult());
                    // Assigned on the OkHttp thread and read by the handler after sendMessage.
                    activities=gson.fromJson(json, new TypeToken<List<ActivityModel>>(){}.getType());
                    message.what = 0;
                }else{
                    message.what = 1;
                    message.obj = result.getErrormsg();
                }
                handler.sendMessage(message);

            }
        });

    }


}
