/*
 * Shows a web page in a DSBridge DWebView, with the title and address taken from the starting
 * Intent's title and url extras. A JsApi object is exposed to the page's JavaScript, and camera
 * permission is requested at startup. Scan results that come back to onActivityResult with request
 * code 1 are passed to the page through its nativeScanFinished handler.
 */
package com.veldato.module.common.activity;

import android.Manifest;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.R;
import com.veldato.module.common.base.BaseActivity;
import com.veldato.module.common.utils.JsApi;

import wendu.dsbridge.DWebView;

public class WebViewActivity extends BaseActivity {
    private ImageView back;
    private TextView title;
    private DWebView mWebView;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_webview);
        // Both callbacks are empty, so granting or refusing the permission changes nothing on this
        // screen.
        requestPermission(1, Manifest.permission.CAMERA, new Runnable() {
            @Override
            public void run() {

            }
        }, new Runnable() {
            @Override
            public void run() {

            }
        });
        title = $(R.id.title);
        back = $(R.id.back);
        if (Constant.isConfiguration) {
            if (Constant.config != null) {
                setHeadBg(Constant.frame.getTop_bg_url(), $(R.id.topbglayout));
            }
        }
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Missing extras give a null title and url; RegisterActivity passes both.
        title.setText(getIntent().getStringExtra("title"));
        url = getIntent().getStringExtra("url");
        mWebView = $(R.id.webView);
        mWebView.setWebViewClient(new WebViewClient() {  //https的证书
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling stops the load on any certificate error, so such a page is not shown.
                handler.cancel();
            }
        });
        //与js交互
        mWebView.addJavascriptObject(new JsApi(this), null);
        // JsApi is registered before loadUrl, so the page's scripts can call it from the first
        // load.
        mWebView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The web view is released after the activity's own teardown.
        mWebView.destroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 扫描二维码/条码回传
        if (requestCode == 1 && data != null) {

            // The expected extras are result_type 1 with result_string holding the scanned text,
            // or result_type 2 for a failed scan; other values are ignored.
            Bundle bundle = data.getExtras();
            if (bundle == null) {
                return;
            }
            if (bundle.getInt("result_type") == 1) {
                String result = bundle.getString("result_string");
                // The result is wrapped in a one-element array that serves as the argument list
                // for the page's handler.
                mWebView.callHandler("nativeScanFinished", new String[]{result});
            } else if (bundle.getInt("result_type") == 2) {
                toast("解析二维码失败");
            }
        }
    }
}
