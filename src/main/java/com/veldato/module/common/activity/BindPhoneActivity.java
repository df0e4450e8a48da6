/*
 * Binds a phone number to an account reached through a third-party login, identified by the
 * loginType and openid extras of the launching Intent. The get-code button asks the server for a
 * bind code, and a non-empty reply starts a 60-second countdown that keeps the button disabled.
 * The finish button sends phone, code, loginType and openid. A successful bind is followed by an
 * automatic-login request, and only that second reply's User is stored in Constant, with loginType
 * and openid saved through SpUtil and an OtherLoginEvent posted before the screen closes.
 */
package com.veldato.module.common.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.Model.User;
import com.veldato.module.common.R;
import com.veldato.module.common.base.BaseActivity;
import com.veldato.module.common.event.OtherLoginEvent;
import com.veldato.module.common.net.RequestUtils;
import com.veldato.module.common.net.listener.DisposeDataListener;
import com.veldato.module.common.utils.SpUtil;
import com.veldato.module.common.utils.Utils;
import com.veldato.module.common.widget.CountDownTimer;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class BindPhoneActivity extends BaseActivity implements View.OnClickListener {
    private EditText useraccount, vericode, password;
    private TextView finish, getCode;
    /**
     * Created in onCreate, started only after a bind code is sent, and cancelled in onDestroy.
     */
    private CountDownTimer timer;//计时器
    private ImageView back;
    String loginType, openid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bindphone);
        loginType = getIntent().getStringExtra("loginType");
        openid = getIntent().getStringExtra("openid");

        // Counts down from 60000 in steps of 1000. Each tick shows whole seconds left by integer
        // division, for example 45800 becomes 45, and onFinish re-enables the button and restores
        // its label. getCode is assigned after this object is built, which works because the
        // callbacks only read it once the timer runs.
        timer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                getCode.setText("请" + millisUntilFinished / 1000 + "秒重试");
            }

            @Override
            public void onFinish() {
                getCode.setEnabled(true);
                getCode.setText("获取验证码");

            }
        };

        setTitle("绑定手机号");
        useraccount = $(R.id.user_account);
        vericode = $(R.id.vericode);
        password = $(R.id.password);
        finish = $(R.id.finish);
        getCode = $(R.id.getcode);
        back = $(R.id.back);

        if (Constant.isConfiguration && Constant.config != null) {
            setHeadBg(Constant.frame.getTop_bg_url(), $(R.id.topbglayout));
        }
        back.setOnClickListener(this);
        getCode.setOnClickListener(this);
        finish.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both fields are read on every click, including back. The checks run in order, so an
        // empty phone is reported before an empty code.
        String phone = useraccount.getText().toString().trim();
        String code = vericode.getText().toString().trim();

        if (v == getCode) {
            if ("".equals(phone)) {
                toast("手机号不能为空");
                return;
            }
            getBindCode(phone);
        } else if (v == finish) {
            if ("".equals(phone)) {
                toast("手机号不能为空");
                return;
            }
            if ("".equals(code)) {
                toast("验证码不能为空");
                return;
            }
            // Passes the loginType and openid read from the Intent in onCreate. getStringExtra
            // gives null for a missing extra, and JSONObject.put with a null value leaves that key
            // out of the body.
            bindphone(phone, loginType, code, openid);
        } else if (v == back) {
            finish();
        }
    }

    /**
     * 获取绑定验证码
     *
     * @param phone
     */
    public void getBindCode(String phone) {
        String url = Constant.URL + "app/user/getAuthorizedLoginBindPhoneCode";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("phone", phone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The countdown and disabling happen only for a non-empty success reply. An empty reply
        // shows nothing, and a failure toasts the message without touching the button.
        RequestUtils.postRequest(url, jsonObject, new DisposeDataListener() {
            @Override
            public void onSuccess(String response) {
                if (!TextUtils.isEmpty(response)) {
                    timer.start();
                    toast("验证码已发送");
                    getCode.setEnabled(false);
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                toast(errorMsg);
            }
        });
    }


    /**
     * 绑定手机号
     *
     * @param phone
     * @param loginType
     * @param code
     * @param openid
     */
    public void bindphone(String phone, String loginType, String code, String openid) {
        String url = Constant.URL + "app/user/authorizedLoginBindPhone";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("phone", phone);
            jsonObject.put("loginType", loginType);
            jsonObject.put("code", code);
            jsonObject.put("openid", openid);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Two requests are chained. The bind reply only needs to parse into a non-null User to
        // trigger the automatic-login request, and that first User is then discarded; the stored
        // user and token come from the second reply.
        RequestUtils.postRequest(url, jsonObject, new DisposeDataListener() {
            @Override
            public void onSuccess(String response) {
                Gson gson = new Gson();
                if (!TextUtils.isEmpty(response)) {
                    User user = gson.fromJson(response, User.class);
                    if (user != null) {
                        String url = Constant.URL + "app/user/automaticLogin";
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("loginType", loginType);
                            jsonObject.put("openid", openid);

                            // The same timestamp is fed to Utils.hamcsha1 with the appKey and also
                            // sent alongside its result, so the secret and timestamp in one body
                            // always belong together.
                            long timestamp = System.currentTimeMillis();
                            String secret = Utils.hamcsha1(timestamp, Constant.appKey);
                            jsonObject.put("timestamp", timestamp);
                            jsonObject.put("secret", secret);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        RequestUtils.postRequest(url, jsonObject, new DisposeDataListener() {
                            @Override
                            public void onSuccess(String response) {
                                Gson gson = new Gson();
                                // The token cached in Constant.usertoken is read from the newly
                                // stored user, so the two stay in step. The loginType and openid
                                // written to SpUtil are the values this bind used.
                                User user = gson.fromJson(response, User.class);
                                if (user != null) {
                                    Constant.user = user;
                                    Constant.usertoken = Constant.user.getToken();
                                    toast("绑定成功");

                                    SpUtil.putString(BindPhoneActivity.this, "loginType", loginType);
                                    SpUtil.putString(BindPhoneActivity.this, "openid", openid);
                                    EventBus.getDefault().post(new OtherLoginEvent());
                                    finish();
                                }
                            }

                            @Override
                            public void onFailure(String errorMsg) {
                                toast(errorMsg);
                            }
                        });

                    }
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                toast(errorMsg);
            }
        });


    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here stops further ticks from writing to the button of a closed screen.
        timer.cancel();
    }
}
