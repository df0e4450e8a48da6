/*
 * Both public methods build a request and hand it to send, which adds the two headers, enqueues
 * the call on one shared OkHttpClient and sorts the reply into success or failure. Each outcome
 * goes through deliver, so the listener gets onSuccess or onFailure on the main thread. onSuccess
 * receives the result re-serialised as a JSON string, or an empty string when the result is
 * missing or JSON null.
 */
package com.veldato.module.common.net;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.base.AppResult;
import com.veldato.module.common.net.listener.DisposeDataListener;

import org.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

// 统一的接口请求：带 appKey/token 请求头，拆开 AppResult，回调在主线程执行
public class RequestUtils {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * One shared client for all calls, so OkHttp can reuse its connections and threads across
     * requests.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static final Gson gson = new Gson();
    // result 按原样保留，数字不会被改写成浮点
    private static final Type RESULT_TYPE = new TypeToken<AppResult<JsonElement>>() {
    }.getType();

    public static void getRequest(String url, JSONObject params, DisposeDataListener listener) {
        send(new Request.Builder().url(url), listener);
    }

    public static void postRequest(String url, JSONObject params, DisposeDataListener listener) {
        // A null params object is sent as an empty JSON object, so the body is valid JSON either
        // way.
        String body = params == null ? "{}" : params.toString();
        send(new Request.Builder().url(url).post(RequestBody.create(JSON, body)), listener);
    }

    private static void send(Request.Builder builder, final DisposeDataListener listener) {
        // Constant.usertoken is read at send time, so a token stored after login applies from the
        // next request on.
        Request request = builder.addHeader("appKey", Constant.appKey)
                .addHeader("token", Constant.usertoken)
                .build();
        // enqueue runs the call on OkHttp's own threads, so both callbacks below run off the main
        // thread, which is why they report through deliver.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(listener, false, "网络连接失败，请检查网络");
            }

            @Override
            public void onResponse(Call call, Response response) {
                AppResult<JsonElement> result;
                try {
                    // string() reads the whole body and can throw IOException part way, which is
                    // reported like a connection failure.
                    result = gson.fromJson(response.body().string(), RESULT_TYPE);
                } catch (IOException e) {
                    deliver(listener, false, "网络连接失败，请检查网络");
                    return;
                } catch (JsonParseException e) {
                    result = null; // 返回的不是 AppResult
                }
                // null covers both a parse error and a body Gson maps to null, such as an empty
                // string.
                if (result == null) {
                    deliver(listener, false, "服务器数据异常");
                } else if (result.isStatus()) {
                    JsonElement data = result.getResult();
                    // The result is written back with the same Gson, so onSuccess always gets JSON
                    // text that the caller parses into its own type.
                    deliver(listener, true, data == null || data.isJsonNull() ? "" : gson.toJson(data));
                } else {
                    String msg = result.getErrormsg();
                    deliver(listener, false, TextUtils.isEmpty(msg) ? "请求失败" : msg);
                }
            }
        });
    }

    private static void deliver(final DisposeDataListener listener, final boolean ok, final String text) {
        // Posting to the main looper makes both listener methods run on the UI thread, where they
        // can update views.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    listener.onSuccess(text);
                } else {
                    listener.onFailure(text);
                }
            }
        });
    }
}
