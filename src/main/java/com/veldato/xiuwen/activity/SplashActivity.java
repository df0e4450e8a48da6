/*
 * Decides where the app goes at launch and fills shared state in Constant before leaving. With a
 * connection it asks the server for guide pages, may fetch the app configuration, and silently
 * logs in again a saved user by phone and password and/or by stored loginType and openid; replies
 * are written to Constant fields and SharedPreferences. Online, only the guide-page reply decides
 * where to go: GuideActivity if pages came back, MainActivity otherwise, two seconds later.
 * Offline, a cached configuration string leads to MainActivity after three seconds; without one
 * the no-network state is shown, and its retry button runs start() again.
 */
package com.veldato.xiuwen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.veldato.module.common.Model.BootModel;
import com.veldato.module.common.Model.Config;
import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.Model.User;
import com.veldato.module.common.base.BaseActivity;
import com.veldato.module.common.event.NetworkEvent;
import com.veldato.module.common.net.RequestUtils;
import com.veldato.module.common.net.listener.DisposeDataListener;
import com.veldato.module.common.utils.NetworkUtils;
import com.veldato.module.common.utils.SpUtil;
import com.veldato.module.common.utils.Utils;
import com.veldato.module.common.widget.MultipleStatusView;
import com.veldato.xiuwen.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {
    /**
     * Created with the activity on the main thread, so the delayed navigation runnables posted
     * here run on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Stored third-party login kind and its openid, read from preferences in start() and sent by
     * threeLogin().
     */
    private String loginType;
    private String openid;
    private MultipleStatusView multipleStatusView;
    /**
     * Stored phone number and password, read in start(); a non-null name is enough to trigger
     * login().
     */
    private String name;
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity_splash);
        multipleStatusView = findViewById(R.id.multiplestatues);
        multipleStatusView.showContent();
        // Retry shows the loading state and reruns the whole start sequence, including the network
        // check.
        multipleStatusView.setOnRetryClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                multipleStatusView.showLoading();
                toast("正在尝试重新请求!");
                start();
            }
        });
       start();
    }

    /**
     * Runs at launch and on each retry. The title color is set first, black for app key "app-4"
     * and white for any other. Login requests are fired without waiting for them; online,
     * navigation is scheduled only when getBootList gets its reply.
     */
    public void start(){
        if("app-4".equals(Constant.appKey)){
            Constant.titleColor = "#000000";
        }else{
            Constant.titleColor = "#FFFFFF";
        }
         setTitlelayoutVisible(false);
        if (NetworkUtils.isConnected()) {

            getBootList();
            // The configuration is fetched only when Constant.isConfiguration is set; otherwise
            // Constant.config keeps whatever it already held.
            if (Constant.isConfiguration) {
                getAllInfo();
            }
            name = SpUtil.getString(this, "name", null);
            password = SpUtil.getString(this, "password", null);
            loginType = SpUtil.getString(this,"loginType",null);
            openid = SpUtil.getString(this,"openid",null);

            // The two checks are independent. With both a stored phone and a stored loginType, two
            // logins run, and whichever reply arrives last leaves its user in Constant.user.
            if(name!=null){
                login();
            }
            if(loginType!=null){
                threeLogin();
            }
        } else {
            // Offline fallback: the raw JSON that getAllInfo last saved under "allInfo". A null or
            // empty value means no reply was ever saved.
            String config = SpUtil.getString(this, "allInfo", null);
            if (TextUtils.isEmpty(config)) {
                getWindow().getDecorView().setBackgroundResource(R.color.white);
                multipleStatusView.showNoNetwork();
            } else {
                Gson gson = new Gson();
                Constant.config = gson.fromJson(config, Config.class);
                // Same field copy as in getAllInfo. getBaseConfiguration() must be non-null in the
                // cached JSON, or the next two lines throw.
                Constant.WEICHAT_APPID = Constant.config.getWeixinAppID();
                Constant.QQ_appid = Constant.config.getQqAPPID();
                Constant.frame = Constant.config.getBaseConfiguration().getFrame();
                Constant.content = Constant.config.getBaseConfiguration().getContent();

                // Three-second splash, then MainActivity. GuideActivity is never chosen offline,
                // because the guide list is only fetched online.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(SplashActivity.this, MainActivity.class));
                        finish();
                    }
                }, 3000);
            }

        }
    }

    /**
     * Posts the stored phone and password. On success the parsed User becomes the global session
     * (Constant.user and Constant.usertoken) and the credentials are written back. On failure a
     * NetworkEvent is posted on the default EventBus.
     */
    public void login(){
        String url = Constant.URL + "app/user/login";
        JSONObject params = new JSONObject();

        try {
            params.put("phone", name);
            params.put("password", password);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestUtils.postRequest(url, params, new DisposeDataListener() {
            @Override
            public void onSuccess(String responseObj) {
                if (responseObj != null || !"".equals(responseObj)) {
                    Gson gson = new Gson();
                    // A body that parses to null leaves the earlier session and stored credentials
                    // as they were.
                    User user = gson.fromJson(responseObj, User.class);
                    if (user != null) {
                        Constant.user = user;
                        Constant.usertoken = user.getToken();
                        SpUtil.putString(SplashActivity.this,"name",name);
                        SpUtil.putString(SplashActivity.this,"password",password);
                    }
                }

            }

            @Override
            public void onFailure(String reasonObj) {
                EventBus.getDefault().post(new NetworkEvent());
            }
        });
    }

    /**
     * Silent login for an account linked by loginType and openid. The request carries the current
     * time in milliseconds plus the value Utils.hamcsha1 derives from that time and
     * Constant.appKey, so each call sends a different secret. A failure reason is shown as a
     * toast.
     */
    public void threeLogin(){
        String url = Constant.URL + "app/user/automaticLogin";
        JSONObject params = new JSONObject();

        try {
            params.put("loginType",loginType);
            params.put("openid",openid);
            // One timestamp is used both as its own field and as the input to the secret.
            long timestamp = System.currentTimeMillis();
            params.put("timestamp", timestamp);
            params.put("secret", Utils.hamcsha1(timestamp, Constant.appKey));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestUtils.postRequest(url, params, new DisposeDataListener() {
            @Override
            public void onSuccess(String responseObj) {
                Gson gson = new Gson();
                User user = gson.fromJson(responseObj,User.class);
                if(user!=null){
                    Constant.user = user;
                    Constant.usertoken = user.getToken();
                    SpUtil.putString(SplashActivity.this,"loginType",loginType);
                    SpUtil.putString(SplashActivity.this,"openid",openid);
                }
            }

            @Override
            public void onFailure(String reasonObj) {
                toast(reasonObj);
            }
        });
    }

    /**
     * Loads the guide page list into Constant.boots, and is the only online step that navigates. A
     * non-empty list leads to GuideActivity; a null or empty one leads to MainActivity. In both
     * cases this happens after 2000 ms and the splash finishes.
     */
    public void getBootList() {
        String url = Constant.URL + "app/BootPage/getBootPage";
        RequestUtils.getRequest(url, null, new DisposeDataListener() {
            @Override
            public void onSuccess(String responseObj) {
                Gson gson = new Gson();
                Constant.boots = gson.fromJson(responseObj, new TypeToken<List<BootModel>>() {
                }.getType());
                if (Constant.boots != null && Constant.boots.size() != 0) {

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(SplashActivity.this, GuideActivity.class));
                            finish();
                        }
                    }, 2000);
                } else {

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(SplashActivity.this, MainActivity.class));
                            finish();
                        }
                    }, 2000);
                }
            }

            // Gson returns null for an empty string, so Constant.boots becomes null and the
            // MainActivity branch is taken.
            @Override
            public void onFailure(String reasonObj) {
                // 取不到引导页时如同没有引导页，照常进入首页
                onSuccess("");
            }
        });
    }

    /**
     * Fetches the Android configuration and caches the raw body under "allInfo" for offline
     * launches. It copies the WeChat and QQ app ids and the frame and content settings into
     * Constant. It changes only the status view and never navigates.
     */
    public void getAllInfo() {
        String url = Constant.URL + "app/config/getConfig?type=android";
        RequestUtils.getRequest(url, null, new DisposeDataListener() {
            @Override
            public void onSuccess(String responseObj) {
                Gson gson = new Gson();
                // Saved before parsing, so even a body that parses to null replaces the earlier
                // cache.
                SpUtil.putString(SplashActivity.this, "allInfo", responseObj);
                Constant.config = gson.fromJson(responseObj, Config.class);
                // On a null parse the empty state is shown, and the Constant fields copied below
                // keep their previous values.
                if (Constant.config == null) {
                    getWindow().getDecorView().setBackgroundResource(R.color.white);
                    multipleStatusView.showEmpty();

                } else {
                    multipleStatusView.showContent();
                    Constant.WEICHAT_APPID = Constant.config.getWeixinAppID();
                    Constant.QQ_appid = Constant.config.getQqAPPID();
                    Constant.frame = Constant.config.getBaseConfiguration().getFrame();
                    Constant.content = Constant.config.getBaseConfiguration().getContent();
                }

            }

            // On failure the error state is shown, then the cached copy, if there is one, restores
            // the Constant fields so later screens still have a configuration. Navigation already
            // scheduled by getBootList still happens.
            @Override
            public void onFailure(String reasonObj) {
                String config = SpUtil.getString(SplashActivity.this, "allInfo", null);
                Gson gson = new Gson();

                    getWindow().getDecorView().setBackgroundResource(R.color.white);
                    multipleStatusView.showError();
                    if (!TextUtils.isEmpty(config)) {
                        Constant.config = gson.fromJson(config, Config.class);
                        if (Constant.config == null) {
                            return;
                        }
                        Constant.WEICHAT_APPID = Constant.config.getWeixinAppID();
                        Constant.QQ_appid = Constant.config.getQqAPPID();
                        Constant.frame = Constant.config.getBaseConfiguration().getFrame();
                        Constant.content = Constant.config.getBaseConfiguration().getContent();
                    } else {
                        toast("无网络，请连接网络再试！");
                    }


            }
        });
    }


}
