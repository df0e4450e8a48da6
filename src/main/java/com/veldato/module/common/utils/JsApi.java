/*
 * Exposes native methods to JavaScript running in a WebView. getToken hands the page the current
 * login token from Constant. scan launches whatever activity answers ACTION_SCAN, with the host
 * activity as the requester so the result comes back to it.
 */
package com.veldato.module.common.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.veldato.module.common.Model.Constant;

// 网页可调用的原生方法（DSBridge）：取登录令牌、扫码
public class JsApi {
    // 扫码界面的 action；结果（result_type/result_string）由宿主 onActivityResult(1) 交给网页的 nativeScanFinished
    public static final String ACTION_SCAN = "com.veldato.action.SCAN";
    /**
     * The host activity supplies the UI thread and is the component that receives the scan result.
     */
    private final Activity activity;

    public JsApi(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public String getToken(Object msg) {
        // Constant.usertoken is read on every call, so the page always gets the current value
        // rather than a copy taken at construction.
        return Constant.usertoken;
    }

    @JavascriptInterface
    public void scan(Object msg) {
        // JavascriptInterface methods are called on a WebView background thread, while
        // startActivityForResult and Toast must run on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.startActivityForResult(new Intent(ACTION_SCAN), 1);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, "未找到扫码功能", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
