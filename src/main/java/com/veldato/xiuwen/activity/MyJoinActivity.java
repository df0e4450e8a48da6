/*
 * Shows the signed-in user's joined activities as a vertical list, each row opening that
 * activity's page in a web view. onCreate starts a background thread that calls getActivitys,
 * which queues an authenticated request with OkHttp. The response callback fills activities and
 * posts a message to handler. handler runs on the activity's thread and either installs a fresh
 * adapter or shows the server's error text. A network failure is posted as a NetworkEvent on the
 * default EventBus, and no message reaches handler.
 */
package com.veldato.xiuwen.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldato.module.common.Model.AppActivityVoListBean;
import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.activity.LoginActivity;
import com.veldato.module.common.activity.WebViewActivity;
import com.veldato.module.common.base.AppResult;
import com.veldato.module.common.base.BaseActivity;
import com.veldato.module.common.event.NetworkEvent;

import com.veldato.xiuwen.R;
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

public class MyJoinActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private MyActivityItemAdapter adapter;
    private ImageView back;
    private TextView title;
    /**
     * Written by the response callback and read by handler, so the callback must assign it before
     * sending the what 0 message, as it does.
     */
    private List<AppActivityVoListBean> activities = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_activity);

        recyclerView = $(R.id.activity_recycle);
        back = $(R.id.back);
        title = $(R.id.title);
        title.setText("我的活动");
        // The header background comes from the top image URL in Constant.frame, and it is only
        // applied when Constant.isConfiguration is true and Constant.config is non-null.
        if(Constant.isConfiguration && Constant.config != null) {
            setHeadBg(Constant.frame.getTop_bg_url(), $(R.id.topbglayout));
        }


        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // getActivitys runs off the main thread. The request itself is then queued with enqueue,
        // so results reach the views only through handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getActivitys();
            }
        }).start();

    }

    /**
     * what 0 means activities now holds the parsed list. what 1 means obj carries the server's
     * error message.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // A new adapter is built each time because the callback replaces activities with a
                // new list object instead of filling the old one.
                adapter = new MyActivityItemAdapter(MyJoinActivity.this, activities);
                LinearLayoutManager manager = new LinearLayoutManager(MyJoinActivity.this, LinearLayoutManager.VERTICAL, false);
                recyclerView.setLayoutManager(manager);
                recyclerView.setAdapter(adapter);

            }else if(msg.what == 1){
                // obj is the error message string placed there by the response callback from
                // appResult.getErrormsg().
                toast(msg.obj.toString());
            }
        }
    };

    public void goLogin(){
        startActivity(new Intent(this, LoginActivity.class));
    }

    public void getActivitys() {
        // With no user, the login screen is started and no request is made, so the list stays
        // empty.
        if(Constant.user == null){
            goLogin();
            return;
        }
        OkHttpClient client = new OkHttpClient.Builder()
                .build();
        // The personal-center endpoint path is appended to the shared base address in
        // Constant.URL.
        String url = Constant.URL + "app/personCenter/myActivity";

        // The server needs both headers: the app key and the current user's token.
        Request request = new Request.Builder()
                .addHeader("appKey", Constant.appKey)
                .addHeader("token", Constant.usertoken)
                .url(url)
                .build();

        // enqueue returns at once and the callbacks run on OkHttp's worker thread. That is why
        // views are never touched here and results go through handler instead.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //访问失败
                EventBus.getDefault().post(new NetworkEvent());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Gson gson = new Gson();
                // The body is read once as a string and mapped onto the AppResult envelope, whose
                // status flag picks the success or error branch.
                AppResult appResult = gson.fromJson(response.body().string(),AppResult.class);
                Message msg = Message.obtain();
                if(appResult.isStatus()){
                    // The untyped result is serialized back to JSON and parsed again with a
                    // TypeToken. This turns it into a typed List<AppActivityVoListBean>.
                    String jsonString =  gson.toJson(appResult.getResult());
                    activities = gson.fromJson(jsonString, new TypeToken<List<AppActivityVoListBean>>() {
                    }.getType());
                    msg.what = 0;
                }else{
                    msg.what = 1;
                    msg.obj = appResult.getErrormsg();
                }
                handler.sendMessage(msg);
            }
        });

    }

    /**
     * Binds each bean's activity name to a row and keeps the list reference it was built with.
     */
    class MyActivityItemAdapter extends RecyclerView.Adapter<MyActivityItemAdapter.ItemViewHolder> {

        Context context;
        List<AppActivityVoListBean> models;

        public MyActivityItemAdapter(Context context, List<AppActivityVoListBean> models) {
            this.context = context;
            this.models = models;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            //加载item_layout
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.myactivity_item, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, final int position) {
            holder.activity_txt.setText(models.get(position).getActivity_name());

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, WebViewActivity.class);
                    // The link is built from three parts, e.g. app_url "x/page", activityid "7"
                    // and the current token give "x/page?activity_id=7&token=" followed by the
                    // token. Constant.usertoken is read at click time, not bind time.
                    intent.putExtra("url", models.get(position).getApp_url() + "?activity_id=" + models.get(position).getActivityid()+"&token="+ Constant.usertoken);
                    intent.putExtra("title", models.get(position).getActivity_name());
                    context.startActivity(intent);
                }
            });
        }

        //显示数据条数
        @Override
        public int getItemCount() {
            // A null list gives zero rows. This happens when the parsed result JSON is null,
            // because Gson returns null for it.
            return models == null ? 0 : models.size();
        }

        class ItemViewHolder extends RecyclerView.ViewHolder{
            TextView activity_txt;
            public ItemViewHolder(View itemView) {
                super(itemView);
                activity_txt = itemView.findViewById(R.id.activity_txt);

            }
        }
    }
}
