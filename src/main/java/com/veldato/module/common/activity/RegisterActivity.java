/*
 * Collects a phone number, SMS verification code and password, checks them locally, and posts them
 * to the backend to create an account. onCreate wires the views, and a single onClick serves every
 * button; the agreement link reaches the same onClick through ClickSpannable. The network calls
 * finish in OkHttp callbacks off the UI thread, so their results become Message codes for the
 * main-thread handler. That handler shows toasts, locks the code button or moves to LoginActivity.
 * A 60-second countdown held in timer unlocks the code button again, and onDestroy cancels it.
 */
package com.veldato.module.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.R;
import com.veldato.module.common.base.AppResult;
import com.veldato.module.common.base.BaseActivity;
import com.veldato.module.common.event.NetworkEvent;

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

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    private CheckBox check;
    private TextView finish, getCode;
    private ImageView eye, back;
    private EditText useraccount, vericode, password;
    private boolean islook = false;
    private CountDownTimer timer;
    private TextView user_protocol;
    private String userprotocolUrl;
    /**
     * This is only a default; onCreate replaces it with the app_title string before anything reads
     * it.
     */
    private String TEXT_KEY = "观山湖·观天下";
    /**
     * The agreement sentence is built from a fixed prefix, the app title and a fixed suffix; the
     * span bounds in onCreate are found by locating the title inside it.
     */
    private String TEXT_STRING;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        TEXT_KEY = getResources().getString(R.string.app_title);
        TEXT_STRING = "我已经阅读了" + TEXT_KEY + "用户协议";
        // The agreement page address carries the app title as the appname parameter; only the
        // user_protocol branch of onClick opens it.
        userprotocolUrl = "https://admin.example/static/agreement.html?appname=" + TEXT_KEY;
        // The countdown runs for 60000 ms in 1000 ms steps. onTick uses integer division by 1000,
        // so 59400 ms left shows as 59 seconds.
        timer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                getCode.setText("请" + millisUntilFinished / 1000 + "秒重试");
            }

            @Override
            public void onFinish() {
                // This unlocks the button that the handler disabled on message 0.
                getCode.setEnabled(true);
                getCode.setText("获取验证码");
            }
        };
        setTitle("手机注册");
        useraccount = $(R.id.user_account);
        vericode = $(R.id.vericode);
        password = $(R.id.password);
        check = $(R.id.checkbox);
        finish = $(R.id.finish);
        getCode = $(R.id.getcode);
        user_protocol = $(R.id.user_protocol);
        eye = $(R.id.iv_eye);
        back = $(R.id.back);
        // The header background is set only when configuration mode is on and a config has been
        // loaded.
        if (Constant.isConfiguration) {
            if (Constant.config != null) {
                setHeadBg(Constant.frame.getTop_bg_url(), $(R.id.topbglayout));
            }
        }

        back.setOnClickListener(this);
        getCode.setOnClickListener(this);
        finish.setOnClickListener(this);
        eye.setOnClickListener(this);
        // The prefix is six characters, so a four-character title gives start 6 and end 10, and
        // both spans cover exactly the title.
        int start = TEXT_STRING.indexOf(TEXT_KEY);
        int end = start + TEXT_KEY.length();

        SpannableStringBuilder style = new SpannableStringBuilder(TEXT_STRING);
        style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.register_color)),
                start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // ClickSpannable forwards a tap to this activity's onClick with the TextView as widget,
        // which matches the user_protocol branch; the TextView itself gets no click listener.
        style.setSpan(new ClickSpannable(this), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        // Without LinkMovementMethod the TextView would not pass touches to the ClickableSpan, so
        // the title could not be tapped.
        user_protocol.setMovementMethod(LinkMovementMethod.getInstance());
        user_protocol.setText(style);
    }

    /**
     * This adapter lets a ClickableSpan reuse an existing View.OnClickListener, so span taps go
     * through the same dispatch as button clicks.
     */
    private class ClickSpannable extends ClickableSpan implements View.OnClickListener {
        private View.OnClickListener onClickListener;

        public ClickSpannable(View.OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
        }

        @Override
        public void onClick(View widget) {
            onClickListener.onClick(widget);
        }
    }

    @Override
    public void onClick(View view) {
        // All three fields are read and trimmed on every click, whichever view fired; only the
        // getCode and finish branches use them.
        final String phone = useraccount.getText().toString().trim();
        String code = vericode.getText().toString().trim();
        final String pwd = password.getText().toString().trim();
        // Requesting a code checks only that the phone number is non-empty; its format is not
        // checked.
        if (view == getCode) {
            if ("".equals(phone)) {
                toast("手机号不能为空");
                return;
            }
            getRegisterCode(phone);
        } else {
            // The checks run in order: phone, code, password, password length, then agreement. The
            // first failure shows a toast and returns, so only one message appears at a time.
            if (view == finish) {
                if ("".equals(phone)) {
                    toast("手机号不能为空");
                    return;
                }
                if ("".equals(code)) {
                    toast("验证码不能为空");
                    return;
                }
                if ("".equals(pwd)) {
                    toast("密码不能为空");
                    return;
                }
                // Length is counted after trimming: a 7-character password is rejected, and 8 to
                // 16 characters inclusive are accepted.
                if (pwd.length() < 8 || pwd.length() > 16) {
                    toast("请输入长度为8-16位的密码");
                    return;
                }

                boolean agreed = check.isChecked();
                if (!agreed) {
                    toast("请同意用户协议");
                    return;
                }
                register(phone, pwd, code);
            } else if (view == user_protocol) {
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("url", userprotocolUrl);
                intent.putExtra("title", "用户协议");
                startActivity(intent);
            } else {
                if (view == eye) {
                    // islook records whether the password is shown as plain text; each tap flips
                    // it and the eye's selected state together.
                    if (islook == false) {
                        eye.setSelected(true);
                        islook = true;
                        password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    } else {
                        eye.setSelected(false);
                        islook = false;
                        password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                } else if (view == back) {
                    finish();
                }
            }
        }
    }

    /**
     * 手机号注册
     *
     * @param phone
     * @param password
     * @param code
     */

    public void register(final String phone, final String password, final String code) {
        // The thread only builds and enqueues the request. enqueue runs the call asynchronously,
        // and the callbacks arrive off the UI thread, which is why results go through handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = Constant.URL + "app/user/register";
                JSONObject json = new JSONObject();
                try {
                    json.put("phone", phone);
                    json.put("password", password);
                    json.put("code", code);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The body is the JSON text sent with a JSON media type, for example
                // {"phone":"…","password":"…","code":"…"}.
                RequestBody requestBody = FormBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());
                // The appKey and token headers are read from Constant at send time; the token is
                // an empty string after logout in SettingsActivity.
                Request request = new Request.Builder().addHeader("appKey", Constant.appKey).addHeader("token",Constant.usertoken).url(url).post(requestBody).build();
                OkHttpClient client = new OkHttpClient.Builder().build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A failure shows up only as a NetworkEvent on the default EventBus; no
                        // message reaches handler, so this screen shows nothing itself.
                        EventBus.getDefault().post(new NetworkEvent());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // If AppResult.parse returns null, the body was unusable, and this is
                        // treated the same as a network failure.
                        AppResult messageResult = AppResult.parse(response.body().string());
                        if (messageResult == null) {
                            onFailure(call, new IOException("服务器数据异常"));
                            return;
                        }
                        Message message = Message.obtain();
                        // Code 1 carries a fixed success text; code 2 carries the server's error
                        // message.
                        if (messageResult.isStatus()) {
                            message.what = 1;
                            message.obj = "注册成功";
                        } else {
                            message.what = 2;
                            message.obj = messageResult.getErrormsg();
                        }
                        handler.sendMessage(message);
                    }
                });
            }
        }).start();
    }

    /**
     * 获取验证码
     *
     * @param phone
     */
    public void getRegisterCode(final String phone) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This is the same request pattern as register, with only the phone number sent to
                // the code endpoint.
                String url = Constant.URL + "app/user/getRegisterCode";
                JSONObject json = new JSONObject();
                try {
                    json.put("phone", phone);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                RequestBody requestBody = FormBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());
                Request request = new Request.Builder().addHeader("appKey", Constant.appKey).addHeader("token",Constant.usertoken).url(url).post(requestBody).build();
                OkHttpClient client = new OkHttpClient.Builder().build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        EventBus.getDefault().post(new NetworkEvent());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        AppResult messageResult = AppResult.parse(response.body().string());
                        if (messageResult == null) {
                            onFailure(call, new IOException("服务器数据异常"));
                            return;
                        }
                        Message message = Message.obtain();
                        if (messageResult.isStatus()) {
                            message.what = 0;
                            // The countdown starts only when the server accepted the code request.
                            timer.start();
                            message.obj = "验证码已发送";
                        } else {
                            // Code 10 separates a code-request failure from a registration failure
                            // (code 2); both only show a toast.
                            message.what = 10;
                            message.obj = messageResult.getErrormsg();
                        }
                        handler.sendMessage(message);
                    }
                });
            }
        }).start();
    }

    /**
     * The handler is created during field initialisation, which happens on the main thread, so the
     * no-argument Handler binds to the main looper and handleMessage can touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                toast(msg.obj.toString());
                // The button stays disabled until the timer's onFinish enables it again.
                getCode.setEnabled(false);
            } else if (msg.what == 1) {
                toast(msg.obj.toString());
                // On success the login screen opens and this one closes, so Back does not return
                // to the filled form.
                startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
                finish();
            } else if (msg.what == 2) {
                toast(msg.obj.toString());
            } else if (msg.what == 10) {
                toast(msg.obj.toString());
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks from writing to getCode after the activity is gone.
        timer.cancel();
    }

}
