/*
 * Lets the user send a feedback text to the server. The submit listener refuses blank input, then
 * suggest starts a background thread that enqueues an OkHttp POST of a JSON body with the appKey
 * and token headers. The reply is parsed into an AppResult and turned into a Message for the
 * activity's Handler, which toasts and closes the screen on success or only toasts the server's
 * error otherwise. Transport failures and unparsable replies are posted as a NetworkEvent on the
 * default EventBus instead.
 */
package com.veldato.module.common.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.R;
import com.veldato.module.common.base.AppResult;
import com.veldato.module.common.base.BaseActivity;
import com.veldato.module.common.event.NetworkEvent;
import com.veldato.module.common.widget.LinesEditView;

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
 * 意见反馈
 */

public class AdviceActivity extends BaseActivity {

    private TextView submit;
    private LinesEditView advice;

    /**
     * Created when the activity is instantiated, so it runs toast and finish on that thread's
     * looper. what 1 means success and closes the screen; what 2 carries an error text and keeps
     * the screen open.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                toast(msg.obj.toString());
                finish();
            } else if (msg.what == 2) {
                toast(msg.obj.toString());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advice);

        setTitle("意见反馈");
        // The header background is set only when the configuration flag is on and a config object
        // exists; the image URL is read from Constant.frame.
        if (Constant.isConfiguration && Constant.config != null) {
            setHeadBg(Constant.frame.getTop_bg_url(), $(R.id.topbglayout));
        }
        submit = $(R.id.submit);
        advice = $(R.id.advice_content);

        advice.setMaxCount(100);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank input is detected on the trimmed text, so whitespace-only feedback is
                // refused. suggest still receives the untrimmed text, so leading and trailing
                // spaces are sent as typed.
                if ("".equals(advice.getContentText().trim())) {
                    toast("请输入反馈意见");
                } else {
                    suggest(advice.getContentText());
                }
            }
        });
    }

    /**
     * 意见反馈
     *
     * @param content
     */
    public void suggest(final String content) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = Constant.URL + "app/personCenter/suggestionsBack";

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("content", content);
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
                // enqueue runs the call asynchronously on OkHttp's own threads. The thread started
                // above only builds and hands off the request, and both callbacks run off the main
                // thread, which is why the outcome is passed through the Handler.
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        EventBus.getDefault().post(new NetworkEvent());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        AppResult result = AppResult.parse(response.body().string());
                        // Checked first, so a null parse sends no Message and the screen stays
                        // open.
                        if (result == null) {
                            onFailure(call, new IOException("服务器数据异常"));
                            return;
                        }

                        Message msg = Message.obtain();
                        if (result.isStatus()) {
                            msg.what = 1;
                            msg.obj = "提交成功";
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
