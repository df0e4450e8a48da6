/*
 * Phone and password sign-in screen built on the activity_loginbyphone layout, with links to
 * registration, password recovery and WeChat sign-in. login posts the credentials with OkHttp,
 * publishes the returned User and token through Constant, saves the credentials through SpUtil and
 * starts the channel fetches. Results reach the user as toasts through a main-thread Handler. A
 * HomeChannelEvent closes the screen with result code 100.
 */
package com.veldato.module.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.Model.User;
import com.veldato.module.common.R;
import com.veldato.module.common.base.AppResult;
import com.veldato.module.common.base.BaseActivity;
import com.veldato.module.common.event.HomeChannelEvent;
import com.veldato.module.common.event.NetworkEvent;
import com.veldato.module.common.utils.CommenUtils;
import com.veldato.module.common.utils.LoginUtils;
import com.veldato.module.common.utils.SSLSocketClient;
import com.veldato.module.common.utils.SpUtil;
import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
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

public class PhoneLoginActivity extends BaseActivity implements View.OnClickListener {
    private EditText name, pwd;
    private TextView login, cancel, register, login_title, forgetPassword;
    /**
     * Counts taps on the title text; ten taps open SetPathActivity.
     */
    private int count =0;
    private ImageView wechat, qq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers without an isRegistered check; onDestroy unregisters, so each instance
        // registers once.
        EventBus.getDefault().register(this);

        setContentView(R.layout.activity_loginbyphone);
        name = $(R.id.et_username);
        pwd = $(R.id.et_pwd);
        login = $(R.id.login_text);
        cancel = $(R.id.cancel);
        register = $(R.id.register_title);
        login_title = $(R.id.login_title);
        forgetPassword = $(R.id.forget_pwd);
        wechat = $(R.id.wechat_login);
        qq = $(R.id.qq_login);

        register.setOnClickListener(this);
        login.setOnClickListener(this);
        cancel.setOnClickListener(this);
        forgetPassword.setOnClickListener(this);
        login_title.setOnClickListener(this);
        // No listener is set on the qq view here, so this wiring never routes its clicks into
        // onClick.
        wechat.setOnClickListener(this);
    }

    /**
     * Only null and the empty string count as empty; a value made only of spaces is sent to the
     * server.
     */
    public boolean isEmpty(String str) {
        if (str == null || "".equals(str))
            return true;
        else
            return false;
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void close(HomeChannelEvent event){
        setResult(100);
        finish();
    }

    private User loginUser;
    /**
     * Bound to the main looper because the activity is constructed on the main thread, which lets
     * OkHttp callbacks show toasts; what 1 carries the success text and what 2 the server's error
     * message.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                toast(msg.obj.toString());
            } else if (msg.what == 2) {
                toast(msg.obj.toString());
            }
        }
    };

    /**
     * Enqueues an asynchronous POST to app/user/login and returns at once; the callback runs later
     * on an OkHttp worker thread.
     */
    public void login(String name, String pwd) {
        String url = Constant.URL+"app/user/login";

        //组装请求参数
        JSONObject json = new JSONObject();
        try{
            json.put("phone",name);
            json.put("password",pwd);
        }
        catch (JSONException ex) {
            // 这里不可能发生
            ex.printStackTrace();
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),json.toString());
        Request request = new Request.Builder().addHeader("appKey",Constant.appKey).addHeader("token",Constant.usertoken).url(url).post(body).build();
        OkHttpClient httpClient = new OkHttpClient.Builder().sslSocketFactory(SSLSocketClient.getSSLSocketFactory()).hostnameVerifier(SSLSocketClient.getHostnameVerifier()).build();


        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                EventBus.getDefault().post(new NetworkEvent());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Gson gson = new Gson();
                // A null envelope is sent to onFailure, which posts a NetworkEvent, and a null
                // payload shows the server's errormsg.
                AppResult result = AppResult.parse(response.body().string());
                if (result == null) {
                    onFailure(call, new IOException("服务器数据异常"));
                    return;
                }
                if(result.getResult()==null){
                    Message msg = Message.obtain();
                    msg.what = 2;
                    msg.obj = result.getErrormsg();
                    handler.sendMessage(msg);
                    return;
                }
                // The untyped result is serialised back to JSON and then parsed as User.
                String loginResult = gson.toJson(result.getResult());
                if (loginResult==null && "".equals(loginResult)){
                    Message msg = Message.obtain();
                    msg.what = 2;
                    msg.obj = result.getErrormsg();
                    handler.sendMessage(msg);
                }else{
                    loginUser = gson.fromJson(loginResult,User.class);
                    if(loginUser!=null){
                        Constant.user = loginUser;
                        Constant.usertoken = loginUser.getToken();
                        Message msg = Message.obtain();
                        msg.what = 1;
                        msg.obj = "登录成功";
                        // The parameters name and pwd shadow the EditText fields, so the saved
                        // values are the strings passed to login.
                        SpUtil.putString(PhoneLoginActivity.this, "name", name);
                        SpUtil.putString(PhoneLoginActivity.this, "password", pwd);
                        handler.sendMessage(msg);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                CommenUtils.getHomeChannels();
                            }
                        }).start();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                CommenUtils.getDemandChannels();
                            }
                        }).start();
                    }else{
                        Message msg = Message.obtain();
                        msg.what = 2;
                        msg.obj = result.getErrormsg();
                        handler.sendMessage(msg);
                    }
                }
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        if (v == login) {
            if (!isEmpty(name.getText().toString()) && !isEmpty(pwd.getText().toString())) {
                // login only enqueues an asynchronous call, so this thread ends right after the
                // request is queued.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        login(name.getText().toString(), pwd.getText().toString());
                    }
                }).start();
            } else {
                toast("请输入用户名或者密码");
            }
        }
        else if (v == cancel) {
            finish();
        }
        else if (v == register) {
            Intent intent = new Intent(this, RegisterActivity.class);
            startActivity(intent);
        }
        else if (v == forgetPassword) {
            Intent intent = new Intent(this, FindPasswordActivity.class);
            startActivity(intent);
        }
        else if (v == login_title) {
            count++;
            // Each tap adds one with no time limit; the tenth tap resets count to 0 and opens
            // SetPathActivity.
            if(count>=10){
                count = 0;
                Intent intent = new Intent(this, SetPathActivity.class);
                startActivity(intent);
            }
        }else if(v==qq){

        }
        else if(v==wechat){
            // No LoginUtils is kept in a field, so a new one is built on every WeChat tap.
            LoginUtils loginUtils = new LoginUtils(this);
            loginUtils.loginWechat();
        }
    }


}
