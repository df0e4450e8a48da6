/*
 * Drives a password-reset screen where the user requests a verification code for a phone number
 * and then submits it with a new password. Clicks go through onClick, which validates input and
 * then calls either getForgetCode or findPwd. getForgetCode starts the shared 60-second timer that
 * locks and relabels the code button. findPwd posts the reset from a worker thread and reports
 * back through the handler, which runs on the main thread.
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
import com.veldato.module.common.R;
import com.veldato.module.common.base.AppResult;
import com.veldato.module.common.base.BaseActivity;
import com.veldato.module.common.event.NetworkEvent;
import com.veldato.module.common.net.RequestUtils;
import com.veldato.module.common.net.listener.DisposeDataListener;

import com.veldato.module.common.widget.CountDownTimer;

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

public class FindPasswordActivity extends BaseActivity implements View.OnClickListener{
    private ImageView back;
    /**
     * Input fields for phone, code, new password and confirmation; onClick reads them at every
     * click, before it knows which view was pressed.
     */
    private EditText user_account,vericode,newpassword,confirmpassword;
    private TextView  getcode,submit;
    /**
     * Created in onCreate and started only from getForgetCode's success callback, so one countdown
     * runs per accepted code request.
     */
    private CountDownTimer timer;

    // what == 1: password reset succeeded, return to login; otherwise only show the message
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // what 0 and 2 both only toast msg.obj; only what 1 also leaves the screen.
            if (msg.what==0){
                toast(msg.obj.toString());
            }else if (msg.what==1){
                toast(msg.obj.toString());
                startActivity(new Intent(FindPasswordActivity.this, LoginActivity.class));
                finish();
            }
            else if(msg.what==2){
                toast(msg.obj.toString());
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_findpassword);

        TextView title = $(R.id.title);
        title.setText("找回密码");
        back = $(R.id.back);
        // The header background is swapped only when both checks pass; otherwise the layout's
        // default stays.
        if (Constant.isConfiguration && Constant.config!=null){
            setHeadBg(Constant.frame.getTop_bg_url(), $(R.id.topbglayout));
        }
        back.setOnClickListener(this);
        // Counts 60 s in 1 s ticks; integer division shows e.g. 59 at 59,400 ms left. The
        // callbacks touch getcode, which is assigned later in onCreate, but they fire only after
        // start.
        timer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                getcode.setText( "请" + millisUntilFinished / 1000 + "秒重试");
            }

            @Override
            public void onFinish() {
                getcode.setEnabled(true);
                getcode.setText("获取验证码");
            }
        };

         user_account = $(R.id.user_account);
         vericode = $(R.id.vericode);
         getcode = $(R.id.getcode);
         confirmpassword = $(R.id.comfirmpwd);
         newpassword = $(R.id.newpassword);
         submit = $(R.id.submit);
        submit.setOnClickListener(this);
        getcode.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The confirmation is not trimmed while the new password is, so "abcdefgh " typed in both
        // fields gives "abcdefgh" against "abcdefgh " and fails the match check.
        String account = user_account.getText().toString().trim();
        String code = vericode.getText().toString().trim();
        String password = newpassword.getText().toString().trim();
        String confirmpwd = confirmpassword.getText().toString();
        if (v == getcode) {
            if ("".equals(account)){
                toast("手机号不能为空");
                return;
            }
            getForgetCode(account);
        } else if (v == submit) {
            // Checks run in this order and stop at the first failure, so at most one toast appears
            // per click.
            if ("".equals(account)){
                toast("手机号不能为空");
                return;
            }else if ("".equals(code)){
                toast("验证码不能为空");
                return;
            }else if ("".equals(password)){
                toast("密码不能为空");
                return;
            }else  if (password.length()<8 || password.length()>16){
                toast("请输入长度为8-16位的密码");
                return;
            }else if (!password.equals(confirmpwd)){
                toast("两次输入的密码不相同");
                return;
            }
            findPwd(account, password, code);
        } else if (v == back) {
            finish();
        }
    }


    /**
     * Builds and enqueues the reset request on a new thread; OkHttp then calls back on its own
     * thread, so all UI work goes through the handler.
     */
    public void findPwd(final String account, final String password, final String code) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = Constant.URL + "app/user/forgetPassword";

                JSONObject json = new JSONObject();
                try {
                    json.put("phone", account);
                    json.put("password", password);
                    json.put("code", code);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                // The JSON text is sent as the body with a JSON content type, together with the
                // appKey and the stored user token as headers.
                RequestBody body = FormBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());
                Request request = new Request.Builder()
                        .addHeader("appKey", Constant.appKey).addHeader("token", Constant.usertoken)
                        .url(url)
                        .post(body)
                        .build();
                OkHttpClient client = new OkHttpClient.Builder()
                        .build();
                Call call = client.newCall(request);
                call.enqueue(new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Network failures give no toast here; they are only broadcast as a
                        // NetworkEvent for any EventBus subscriber.
                        EventBus.getDefault().post(new NetworkEvent());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body is read as an AppResult; a true status gives what 1 and the
                        // fixed success text, and a false status gives what 2 with the server's
                        // errormsg.
                        AppResult result = AppResult.parse(response.body().string());
                        if (result == null) {
                            // A body that AppResult cannot parse is treated like a network
                            // failure, so it also produces only a NetworkEvent.
                            onFailure(call, new IOException("服务器数据异常"));
                            return;
                        }
                        // Message.obtain reuses a pooled Message instead of allocating one; it is
                        // sent exactly once on either branch.
                        Message message = Message.obtain();
                        if (result.isStatus()) {
                            message.what=1;
                            message.obj="密码找回成功";
                            handler.sendMessage(message);
                        }else {
                            message.what=2;
                            message.obj=result.getErrormsg();
                            handler.sendMessage(message);
                        }

                    }
                });

            }
        }).start();

    }


    /**
     * Asks the server to send a reset code to the phone through RequestUtils, with only the phone
     * in the JSON. The button is disabled and the countdown started only on success, so after a
     * failure the user can retry at once.
     */
    public void getForgetCode(final String phone){
        String url = Constant.URL + "app/user/getForgetPasswordCode";

        JSONObject json = new JSONObject();
        try {
            json.put("phone", phone);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        RequestUtils.postRequest(url, json, new DisposeDataListener() {
            @Override
            public void onSuccess(String response) {
                // Disabling before starting the timer blocks repeat requests until onFinish
                // re-enables the button 60 s later.
                getcode.setEnabled(false);
                timer.start();
                toast("验证码已发送");
            }

            @Override
            public void onFailure(String errorMsg) {
                toast(errorMsg);
            }
        });

    }
}
