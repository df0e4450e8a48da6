/*
 * Changes the logged-in user's password. onClick checks the three fields in a fixed order, and
 * only when all checks pass does changePassword start a thread that enqueues an OkHttp POST of the
 * old and new password with the appKey and token headers. The parsed AppResult reaches the
 * activity's Handler as a Message. On success the Handler opens LoginActivity, clears
 * Constant.user and closes; a server error is only toasted, and network failures or unparsable
 * replies post a NetworkEvent instead.
 */
package com.veldato.module.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.R;
import com.veldato.module.common.base.AppResult;
import com.veldato.module.common.base.BaseActivity;
import com.veldato.module.common.event.NetworkEvent;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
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
 * 修改密码
 */

public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {

    private TextView submit;
    private EditText oldpassword, newpassword, newpasswordtwice;

    /**
     * Bound to the looper of the thread that creates the activity, so the OkHttp callback, which
     * runs on a background thread, hands its outcome here instead of touching views. what 1 is
     * success; what 2 carries the server's error text.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                toast(msg.obj.toString());
                startActivity(new Intent(ChangePasswordActivity.this, LoginActivity.class));
                // Clearing Constant.user after a successful change leaves no cached user while
                // LoginActivity is shown.
                Constant.user = null;
                finish();
            } else if (msg.what == 2) {
                toast(msg.obj.toString());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepassword);

        setTitle("密码修改");
        submit = $(R.id.submit);
        oldpassword = $(R.id.oldpassword);
        newpassword = $(R.id.newpassword);
        newpasswordtwice = $(R.id.newpasswordtwice);

        submit.setOnClickListener(this);

        if (Constant.isConfiguration && Constant.config != null) {
            setHeadBg(Constant.frame.getTop_bg_url(), $(R.id.topbglayout));
        }
    }

    @Override
    public void onClick(View v) {
        if (v == submit) {
            // The inputs are not trimmed, so spaces count toward the password and its length, and
            // a field holding only spaces passes the emptiness check.
            String oldpwd = oldpassword.getText().toString();
            String newPwd = newpassword.getText().toString();
            String newPwdAgain = newpasswordtwice.getText().toString();

            if ("".equals(oldpwd)) {
                toast("请输入原密码");
                return;
            }
            if ("".equals(newPwd)) {
                toast("请输入新密码");
                return;
            }
            if ("".equals(newPwdAgain)) {
                toast("请再次输入新密码");
                return;
            }
            // The length rule is 8 to 16 inclusive: 7 characters is refused, 8 and 16 pass, and 17
            // is refused. Length is checked before the match test, so two matching 6-character
            // entries still get the length message.
            if (newPwd.length() < 8 || newPwd.length() > 16) {
                toast("请输入长度为8-16位的新密码");
                return;
            }
            if (!newPwd.equals(newPwdAgain)) {
                toast("两次输入的密码不一样");
                return;
            }
            changePassword(oldpwd, newPwd);
        }
    }

    /**
     * 修改密码
     *
     * @param oldPassword
     * @param newPassword
     */
    public void changePassword(final String oldPassword, final String newPassword) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = Constant.URL + "app/user/changePassword";

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("oldPassword", oldPassword);
                    jsonObject.put("newPassword", newPassword);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                RequestBody body = FormBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
                Request request = new Request.Builder()
                        .addHeader("appKey", Constant.appKey)
                        .addHeader("token", Constant.usertoken)
                        .url(url).post(body).build();

                OkHttpClient client = new OkHttpClient.Builder()
                        .build();
                Call call = client.newCall(request);
                // Both callbacks run on OkHttp's threads. A null AppResult is sent through
                // onFailure, so a malformed reply shows up only as a NetworkEvent and the Handler
                // gets no Message.
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        EventBus.getDefault().post(new NetworkEvent());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        AppResult result = AppResult.parse(response.body().string());
                        if (result == null) {
                            onFailure(call, new IOException("服务器数据异常"));
                            return;
                        }

                        Message msg = Message.obtain();
                        if (result.isStatus()) {
                            msg.what = 1;
                            msg.obj = "密码修改成功";
                        } else {
                            msg.what = 2;
                            msg.obj = result.getErrormsg();
                        }
                        handler.sendMessage(msg);
                    }
                });
            }
        }).start();
    }
}
