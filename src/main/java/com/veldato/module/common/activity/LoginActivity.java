/*
 * Shows the account sign-in screen and drives three sign-in paths: phone and password against
 * app/user/login, QQ authorisation followed by the server's authorizedLogin and automaticLogin
 * calls, and WeChat through LoginUtils. A successful login writes the parsed User and its token
 * into the shared Constant fields, and later requests that read Constant.usertoken use that token.
 * Network callbacks run off the main thread, so the phone path sends its toasts through a Handler
 * bound to the UI thread. EventBus events close the screen from elsewhere. The QQ path needs
 * loginQQ to run first, so that mTencent exists when onActivityResult receives the QQ login
 * result.
 */
package com.veldato.module.common.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.Model.LoginPageBean;
import com.veldato.module.common.Model.User;
import com.veldato.module.common.R;
import com.veldato.module.common.base.AppResult;
import com.veldato.module.common.base.BaseActivity;
import com.veldato.module.common.event.HomeChannelEvent;
import com.veldato.module.common.event.NetworkEvent;
import com.veldato.module.common.event.OtherLoginEvent;
import com.veldato.module.common.net.RequestUtils;
import com.veldato.module.common.net.listener.DisposeDataListener;
import com.veldato.module.common.utils.CommenUtils;
import com.veldato.module.common.utils.LoginUtils;
import com.veldato.module.common.utils.MyTarget;
import com.veldato.module.common.utils.SSLSocketClient;
import com.veldato.module.common.utils.SpUtil;
import com.veldato.module.common.utils.Utils;
import com.google.gson.Gson;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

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

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private EditText name, pwd;
    private TextView login, cancel, register, login_title, forgetPassword, other_login;
    private LoginUtils loginUtils;
    private LoginPageBean loginBean;
    private RelativeLayout rootLayout;
    /**
     * Last User parsed by login; it is written on an OkHttp callback thread.
     */
    private User loginUser;
    /**
     * Counts taps on the logo image; the tenth tap resets it to 0 and opens SetPathActivity.
     */
    private int count = 0;
    /**
     * Created by loginQQ and read by onActivityResult, so it stays null until the QQ button has
     * been pressed on this instance.
     */
    private Tencent mTencent;
    private ImageView wechat, qq, login_title_pic, iconUserName, iconPwd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EventBus rejects a second registration of the same subscriber with an exception, so
        // registration happens only when it has not already been done.
        if (!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
        setContentView(R.layout.activity_login);
        setTitlelayoutVisible(false);
        // This helper is bound to this activity and serves only the WeChat button.
        loginUtils = new LoginUtils(LoginActivity.this);
        name = $(R.id.et_username);
        pwd = $(R.id.et_pwd);
        login = $(R.id.login_text);
        rootLayout = $(R.id.loginrootlayout);
        cancel = $(R.id.cancel);
        other_login = $(R.id.other_login);
        // Constant.titleColor is parsed as a colour string; Color.parseColor throws
        // IllegalArgumentException if the string is not a valid colour.
        cancel.setTextColor(Color.parseColor(Constant.titleColor));
        other_login.setTextColor(Color.parseColor(Constant.titleColor));
        register = $(R.id.register_title);
        login_title = $(R.id.login_title);
        forgetPassword = $(R.id.forget_pwd);
        forgetPassword.setTextColor(Color.parseColor(Constant.titleColor));
        wechat = $(R.id.wechat_login);
        qq = $(R.id.qq_login);
        login_title_pic = $(R.id.login_title_pic);
        // Clicks on the logo feed the hidden tap counter in onClick rather than opening anything
        // directly.
        login_title_pic.setOnClickListener(this);

        iconUserName = $(R.id.login_icon_username);
        iconPwd = $(R.id.login_icon_pwd);
        register.setOnClickListener(this);
        login.setOnClickListener(this);
        cancel.setOnClickListener(this);
        forgetPassword.setOnClickListener(this);
        login_title.setOnClickListener(this);
        wechat.setOnClickListener(this);
        qq.setOnClickListener(this);
        requestPermission(1, Manifest.permission.WRITE_APN_SETTINGS, new Runnable() {
            @Override
            public void run() {

            }
        }, new Runnable() {
            @Override
            public void run() {

            }
        });
        configView();
    }

    /**
     * Applies a server-supplied login page skin, but only when Constant.isConfiguration is set and
     * Constant.config is non-null; otherwise the layout's own images remain. Each image loads
     * asynchronously through Glide, so the views change when the downloads finish, not before
     * configView returns.
     */
    public void configView() {
        if (Constant.isConfiguration) {
            if (Constant.config != null) {
                login_title.setVisibility(View.GONE);
                loginBean = Constant.config.getBaseConfiguration().getLoginPage();
                login_title.setText(getResources().getString(R.string.app_title));
                // The bitmap is wrapped in a BitmapDrawable built with this activity's resources,
                // so it takes the screen density before becoming the icon's background.
                Glide.with(LoginActivity.this).load(loginBean.getUsername_icon()).asBitmap().into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        Drawable drawable = new BitmapDrawable(getResources(), resource);
                        iconUserName.setBackground(drawable);
                    }
                });

                Glide.with(LoginActivity.this).load(loginBean.getPassword_icon()).asBitmap().into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        Drawable drawable = new BitmapDrawable(getResources(), resource);
                        iconPwd.setBackground(drawable);
                    }
                });
                // MyTarget receives the target view and the activity and handles the loaded
                // bitmap; the same helper serves the background layout and the register button
                // below.
                Glide.with(LoginActivity.this).load(loginBean.getLogin_btn_url()).asBitmap().into(new MyTarget(login, LoginActivity.this));

                Glide.with(LoginActivity.this).load(loginBean.getLogin_bg_url()).asBitmap().into(new MyTarget(rootLayout, LoginActivity.this));
                // The logo needs no custom target, so Glide loads it straight into the ImageView.
                Glide.with(LoginActivity.this).load(loginBean.getLogin_logo_url()).into(login_title_pic);

                Glide.with(LoginActivity.this).load(loginBean.getRegister_btn_url()).asBitmap().into(new MyTarget(register, LoginActivity.this));

            }
        }

    }

    /**
     * Only null and the empty string count as empty; a value made only of spaces counts as filled
     * in and is sent to the server.
     */
    public boolean isEmpty(String str) {
        if (str == null || "".equals(str))
            return true;
        else
            return false;
    }


    /**
     * Runs on the main thread whenever a HomeChannelEvent is posted, and sets result code 100 for
     * the calling activity before closing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void close(HomeChannelEvent event) {
        setResult(100);
        finish();
    }

    /**
     * Closes the screen when an OtherLoginEvent is posted, without setting a result code.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void finishLogin(OtherLoginEvent event){
        finish();
    }
    /**
     * Built with no Looper argument while the activity is constructed on the main thread, so it
     * binds to the main looper and lets the OkHttp callback thread show toasts. what 1 carries the
     * success text and what 2 the server's error message; both are shown the same way.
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
     * Posts the phone and password as JSON to Constant.URL plus app/user/login and returns at
     * once; the outcome arrives later on an OkHttp worker thread through the callback. The
     * parameters name and pwd shadow the EditText fields of the same names, so everything below
     * uses the strings passed in, not the views.
     */
    public void login(String name, String pwd) {
        String url = Constant.URL + "app/user/login";

        //组装请求参数
        JSONObject json = new JSONObject();
        try {
            json.put("phone", name);
            json.put("password", pwd);
        } catch (JSONException ex) {
            // 这里不可能发生
            ex.printStackTrace();
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());
        // The request carries the appKey header and whatever Constant.usertoken holds at this
        // moment.
        Request request = new Request.Builder().addHeader("appKey", Constant.appKey).addHeader("token", Constant.usertoken).url(url).post(body).build();
        // A new OkHttpClient is built on every call, using the socket factory and hostname
        // verifier supplied by SSLSocketClient.
        OkHttpClient httpClient = new OkHttpClient.Builder().sslSocketFactory(SSLSocketClient.getSSLSocketFactory()).hostnameVerifier(SSLSocketClient.getHostnameVerifier()).build();


        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Transport failures are reported only as a NetworkEvent for whichever subscriber
                // listens; this screen shows no toast for them.
                EventBus.getDefault().post(new NetworkEvent());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Gson gson = new Gson();
                // AppResult.parse turns the body into the response envelope. A null envelope is
                // routed to onFailure, so unreadable data is reported the same way as a network
                // error.
                AppResult result = AppResult.parse(response.body().string());
                if (result == null) {
                    onFailure(call, new IOException("服务器数据异常"));
                    return;
                }
                // A null result payload means the login was refused; the server's errormsg goes to
                // the handler as what 2.
                if (result.getResult() == null) {
                    Message msg = Message.obtain();
                    msg.what = 2;
                    msg.obj = result.getErrormsg();
                    handler.sendMessage(msg);
                    return;
                }
                // The untyped result is serialised back to JSON and parsed again as User, which
                // maps whatever object Gson produced onto the User fields.
                String loginResult = gson.toJson(result.getResult());
                if (loginResult == null && "".equals(loginResult)) {
                    Message msg = Message.obtain();
                    msg.what = 2;
                    msg.obj = result.getErrormsg();
                    handler.sendMessage(msg);
                } else {
                    loginUser = gson.fromJson(loginResult, User.class);
                    if (loginUser != null) {
                        // Publishing the user and token through Constant makes later requests that
                        // read Constant.usertoken carry the new token.
                        Constant.user = loginUser;
                        Constant.usertoken = loginUser.getToken();
                        Message msg = Message.obtain();
                        msg.what = 1;
                        msg.obj = "登录成功";
                        SpUtil.putString(LoginActivity.this, "name", name);
                        SpUtil.putString(LoginActivity.this, "password", pwd);
                        handler.sendMessage(msg);
                        // The home and demand channels load on two separate threads, so the two
                        // fetches run in parallel and neither blocks this callback.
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
                    } else {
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
        // onCreate always leaves this instance registered, so unregistering here needs no check.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        // The clicked view is compared by identity with each stored view; a click from any other
        // view matches no branch and does nothing.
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
        } else if (v == cancel) {
            finish();
        } else if (v == register) {
            Intent intent = new Intent(this, RegisterActivity.class);
            startActivity(intent);
        } else if (v == forgetPassword) {
            Intent intent = new Intent(this, FindPasswordActivity.class);
            startActivity(intent);
        } else if (v == login_title_pic) {
            // Taps are counted over the whole life of this instance with no time limit. For
            // example, the tenth tap makes count 10, which passes the check, resets count to 0 and
            // opens SetPathActivity.
            count++;
            if (count >= 10) {
                count = 0;
                Intent intent = new Intent(this, SetPathActivity.class);
                startActivity(intent);
            }
        } else if (v == qq) {
            loginQQ();
        } else if (v == wechat) {
            loginUtils.loginWechat();
        }
    }

    /**
     * 登录QQ
     */
    public void loginQQ() {
        // Stops with a toast when no QQ client is installed, before any Tencent instance is
        // created.
        if (!LoginUtils.isQQClientAvailable(LoginActivity.this)) {
            Toast.makeText(LoginActivity.this, "您还没有安装QQ，请先安装QQ客户端", Toast.LENGTH_SHORT).show();
            return;
        }

        // Each press creates a new Tencent instance for Constant.QQ_appid and replaces mTencent,
        // which onActivityResult later uses.
        mTencent = Tencent.createInstance(Constant.QQ_appid, this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Requests the all scope. The QQ client's answer also comes back through
                // onActivityResult, where the server login chain continues.
                mTencent.login(LoginActivity.this, "all", new IUiListener() {
                    @Override
                    public void onComplete(Object o) {
                        Toast.makeText(LoginActivity.this, "授权成功", Toast.LENGTH_SHORT).show();
                        JSONObject jsonResponse = (JSONObject) o;
                        String openID;
                        try {
                            openID = jsonResponse.getString("openid");
                            String accessToken = jsonResponse.getString("access_token");
                            String expires = jsonResponse.getString("expires_in");
                            mTencent.setOpenId(openID);
                            mTencent.setAccessToken(accessToken, expires);
                            mTencent.getQQToken();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(UiError uiError) {

                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        }).start();
    }

    /**
     * 实现QQ登录必须的重写方法
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only QQ login results with RESULT_OK are handled; handleLoginData hands the returned
        // data to the listener below.
        if (requestCode == com.tencent.connect.common.Constants.REQUEST_LOGIN) {
            if (resultCode == RESULT_OK) {
                // Relies on mTencent having been created by loginQQ on this same instance.
                mTencent.handleLoginData(data, new IUiListener() {
                    @Override
                    public void onError(UiError uiError) {

                    }

                    @Override
                    public void onComplete(Object o) {
                        Toast.makeText(LoginActivity.this, "授权成功", Toast.LENGTH_SHORT).show();
                        JSONObject jsonResponse = (JSONObject) o;

                        String openID;
                        try {
                            // Stores the openid and token on mTencent before building the QQ token
                            // below. openID is assigned once and stays effectively final, so the
                            // nested callbacks can capture it.
                            openID = jsonResponse.getString("openid");
                            String accessToken = jsonResponse.getString("access_token");
                            String expires = jsonResponse.getString("expires_in");
                            mTencent.setOpenId(openID);
                            mTencent.setAccessToken(accessToken, expires);
                            mTencent.getQQToken();
                            // The QQ token, built from the stored openid and access token,
                            // authorises the profile request.
                            UserInfo info = new UserInfo(LoginActivity.this, mTencent.getQQToken());
                            info.getUserInfo(new IUiListener() {
                                @Override
                                public void onComplete(Object jsonResponse) {
                                    try {
                                        JSONObject object = (JSONObject) jsonResponse;
                                        // The server login request carries loginType qq and a
                                        // nested qqParams object built from the openid and the QQ
                                        // profile.
                                        String loginURL = Constant.URL + "app/user/authorizedLogin";
                                        JSONObject loginParams = new JSONObject();
                                        try {
                                            loginParams.put("loginType", "qq");
                                            JSONObject qqParams = new JSONObject();
                                            qqParams.put("openid", openID);
                                            //获取qq昵称
                                            qqParams.put("nickname", object.getString("nickname"));
                                            //获取原始头像
                                            if (!TextUtils.isEmpty(object.getString("figureurl_qq"))) {
                                                qqParams.put("figureurl", object.getString("figureurl_qq").replace("\\", ""));
                                            } else if (!TextUtils.isEmpty(object.getString("figureurl_qq_2"))) {
                                                qqParams.put("figureurl", object.getString("figureurl_qq_2").replace("\\", ""));
                                            } else if (!TextUtils.isEmpty(object.getString("figureurl_qq_1"))) {
                                                qqParams.put("figureurl", object.getString("figureurl_qq_1").replace("\\", ""));
                                            } else {
                                                qqParams.put("figureurl", "");
                                            }
                                            //获取性别
                                            qqParams.put("gender", object.getString("gender"));
                                            loginParams.put("qqParams", qqParams);
                                        } catch (JSONException e1) {
                                            e1.printStackTrace();
                                        }
                                        // The request is sent even if building the parameters
                                        // stopped part-way, in which case it carries only
                                        // loginType.
                                        RequestUtils.postRequest(loginURL, loginParams, new DisposeDataListener() {
                                            @Override
                                            public void onSuccess(String loginResult) {
                                                Gson gson = new Gson();
                                                User loginUser = gson.fromJson(loginResult, User.class);
                                                if (loginUser != null) {
                                                    // An empty userid means the QQ account has no app
                                                    // account yet. The user is sent to BindPhoneActivity
                                                    // with the login type and openid, and this screen
                                                    // stays open.
                                                    if (TextUtils.isEmpty(loginUser.getUserid())) {
                                                        Intent intent = new Intent(LoginActivity.this, BindPhoneActivity.class);
                                                        intent.putExtra("loginType", "qq");
                                                        intent.putExtra("openid", openID);
                                                        startActivity(intent);
                                                    } else {
                                                        String automaticLoginUrl = Constant.URL + "app/user/automaticLogin";
                                                        //组装请求参数
                                                        JSONObject automaticLoginParams = new JSONObject();
                                                        try {
                                                            // 签名须用发出的同一个时间戳
                                                            long timestamp = System.currentTimeMillis();
                                                            // loginType and openid are taken from the server's
                                                            // reply, not from the QQ response.
                                                            automaticLoginParams.put("loginType", loginUser.getLoginType());
                                                            automaticLoginParams.put("openid", loginUser.getOpenid());
                                                            automaticLoginParams.put("timestamp", timestamp);
                                                            // The secret is computed by Utils.hamcsha1 from the
                                                            // timestamp and Constant.appKey.
                                                            automaticLoginParams.put("secret", Utils.hamcsha1(timestamp, Constant.appKey));

                                                        } catch (JSONException ex) {
                                                            // 这里不可能发生
                                                            ex.printStackTrace();
                                                        }
                                                        RequestUtils.postRequest(automaticLoginUrl,
                                                                automaticLoginParams, new DisposeDataListener() {
                                                                    @Override
                                                                    public void onSuccess(String autoLoginResult) {
                                                                        Gson gson = new Gson();
                                                                        User mUser = gson.fromJson(autoLoginResult, User.class);
                                                                        if (mUser != null) {
                                                                            // On success the user and token become global,
                                                                            // loginType and openid are saved through SpUtil, and
                                                                            // the screen closes. A null user leaves everything
                                                                            // unchanged and the screen open.
                                                                            Constant.user = mUser;
                                                                            Constant.usertoken = mUser.getToken();
                                                                            SpUtil.putString(LoginActivity.this, "loginType", loginUser.getLoginType());
                                                                            SpUtil.putString(LoginActivity.this, "openid", loginUser.getOpenid());
                                                                            finish();
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onFailure(String errorMsg) {
                                                                        // Server-side failures of the automatic login show
                                                                        // the returned message.
                                                                        toast(errorMsg);
                                                                    }
                                                                });
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onFailure(String errorMsg) {
                                                // A failed authorizedLogin call is reported only as
                                                // a NetworkEvent.
                                                EventBus.getDefault().post(new NetworkEvent());
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onError(UiError uiError) {
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });

            }
            // super.onActivityResult is reached only for REQUEST_LOGIN, whatever the result code.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
