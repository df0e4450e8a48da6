/*
 * Shows the current activity page in a DWebView instead of a list. After checking connectivity and
 * login, it requests the activity list the way ActivityFragment does. It takes the first entry's
 * first AppActivityVoList item and hands the Handler a URL built from that item's app_url and
 * activity id and the user token; the Handler loads it. JsApi1 is registered as the page's
 * JavaScript object. onActivityResult forwards scan results to the page through callHandler, and
 * reruns initData when login returns result code 100.
 */
package com.veldato.xiuwen.fragment;

import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldato.module.common.Model.ActivityModel;
import com.veldato.module.common.Model.AppActivityVoListBean;
import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.activity.LoginActivity;
import com.veldato.module.common.base.AppResult;
import com.veldato.module.common.base.BaseFragment;
import com.veldato.module.common.event.NetworkEvent;
import com.veldato.module.common.utils.JsApi1;
import com.veldato.module.common.utils.NetworkUtils;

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

import wendu.dsbridge.DWebView;

public class ActivityFragment1 extends BaseFragment {
    private RecyclerView recyclerView;
    private DWebView mWebView;
    private ImageView back;
    private TextView title;
    private List<ActivityModel>activities=new ArrayList<ActivityModel>();
    /**
     * Warning view, hidden once a URL loads and shown again when login does not succeed.
     */
    private TextView text;
    String url;
    private boolean first=true;
    /**
     * Set when a successful response reaches the handler, even one with no URL; afterwards
     * initData returns early for a logged-in user, so no new request is made.
     */
    private boolean isload=false;
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==0) {
                // Marked loaded before the null check, so an empty list still counts as loaded and
                // is not fetched again.
                isload=true;
                // obj is null when the list was empty, because onResponse then leaves what at 0
                // without a URL; the web view and warning text are left as they were.
                if(msg.obj==null){
                    return;
                }
                url=msg.obj.toString();
                mWebView.setVisibility(View.VISIBLE);
                text.setVisibility(View.GONE);
                mWebView.loadUrl(url);
            }else if(msg.what==1){
                toast(msg.obj.toString());
            }else if(msg.what==2){
                toast("活动获取失败");
                text.setVisibility(View.GONE);
            }
        }
    };
    @Override
    public View initView() {
        View  view = View.inflate(getActivity(), R.layout.fragment_activity1,null);
        back= view.findViewById(R.id.back);
        title= view.findViewById(R.id.title);
        back.setVisibility(View.GONE);
        title.setText("\"e\"享福");

        mWebView = view.findViewById(R.id.webView);
        mWebView.setWebViewClient(new WebViewClient(){
            //SSL证书验证失败时拒绝加载
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }
        });
        text=view.findViewById(R.id.warnings);
        // The null namespace lets the page's JavaScript call JsApi1 methods by their plain names.
        mWebView.addJavascriptObject(new JsApi1(this), null);

        return view;
    }

    @Override
    public void initData() {
        // Order matters: connectivity is checked before login, and login before the loaded check,
        // so an offline or logged-out user is prompted even after an earlier load.
        if(!NetworkUtils.isConnected()){
            toast("请检查网络连接");
            return;
        }
        if(Constant.user==null) {
            goLogin();
            return;
        }
        // After one successful load no second fetch is made; the page already in the web view
        // stays.
        if(isload==true&&Constant.user!=null){
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                getActivitys();
            }
        }).start();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Once loaded, each visible hint reruns initData instead of calling super, which rechecks
        // network and login; before that, and for hidden hints, only the default handling runs.
        if(isload==true&&isVisibleToUser==true){
            initData();
        }else{
            super.setUserVisibleHint(isVisibleToUser);
        }
    }

    public void goLogin(){
        Intent intent=new Intent(getContext(), LoginActivity.class);
        // Request code 2 ties the login result to the branch in onActivityResult that either
        // reloads or shows the warning text.
        startActivityForResult(intent,2);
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
                // Parsed straight into AppResult with Gson, not through AppResult.parse.
                AppResult result=gson.fromJson(response.body().string(),AppResult.class);
                final Message message = Message.obtain();
                if(result.isStatus()){
                    String json=gson.toJson(result.getResult());
                    activities=gson.fromJson(json, new TypeToken<List<ActivityModel>>(){}.getType());
                    message.what = 0;
                      // A missing or empty list leaves what at 0 with obj null, which the handler
                      // treats as loaded with nothing to show.
                      if(activities!=null&&activities.size()>0) {
                          if (activities.get(0).getAppActivityVoList() != null && activities.get(0).getAppActivityVoList().size() > 0) {
                              // Example: app_url "P", activity id 7 and token "T" give
                              // "P?activity_id=7&token=T".
                              message.obj = activities.get(0).getAppActivityVoList().get(0).getApp_url() + "?activity_id=" + activities.get(0).getAppActivityVoList().get(0).getActivityid() + "&token=" + Constant.usertoken;
                          }else{
                              message.what=2;
                          }
                      }
                }else{
                    message.what = 1;
                    message.obj = result.getErrormsg();
                }
                handler.sendMessage(message);

            }
        });

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 returns a scan result: result_type 1 passes result_string to the page's
        // nativeScanFinished handler, and result_type 2 reports that the code could not be parsed.
        if (requestCode == 1) {
            if (null == data) {
                return;
            }
            Bundle bundle = data.getExtras();
            if (bundle == null) {
                return;
            }
            if (bundle.getInt("result_type") == 1) {
                String str = bundle.getString("result_string");
                mWebView.callHandler("nativeScanFinished",new String[]{str});
            } else if (bundle.getInt("result_type") == 2) {
                toast("解析二维码失败");
            }
        }else if(requestCode==2){
            if(resultCode==100){
                //登录成功
                initData();
            }else{
                //登录失败
                mWebView.setVisibility(View.GONE);
                // Any result other than 100, including a cancelled login, swaps the web view for
                // the warning text.
                text.setVisibility(View.VISIBLE);
            }
        }
    }

}
