/*
 * Shows the web page given by the intent's "url" extra in a DSBridge web view, with the "title"
 * extra as its header and JsApi exposed to the page's scripts. A camera permission is requested on
 * open, page loading stops on SSL certificate errors, and a scan result returned under request
 * code 1 is handed to the page's nativeScanFinished handler.
 */
package com.veldato.xiuwen.activity;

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
import com.veldato.module.common.base.BaseActivity;
import com.veldato.module.common.utils.JsApi;
import com.veldato.xiuwen.R;

import wendu.dsbridge.DWebView;

public class ConveniceServiceDetailActivity extends BaseActivity {
	private TextView title;
	private ImageView back;
	private DWebView mWebView;
	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_webview);
		// Both permission callbacks are empty, so the page loads whether the camera is granted or
		// not.
		requestPermission(1,Manifest.permission.CAMERA, new Runnable() {
			@Override
			public void run() {
				//相机权限授权成功，执行的事件
			}
		}, new Runnable() {
			@Override
			public void run() {
				//相机权限授权失败，执行的事件
			}
		});
		title = $(R.id.title);
		back = $(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		title.setText(getIntent().getStringExtra("title"));
		url = getIntent().getStringExtra("url");
		getIntent().getStringExtra("token");
		mWebView = $(R.id.webView);
		// Cancelling the handler on any SSL error stops the load instead of continuing.
		mWebView.setWebViewClient(new WebViewClient(){
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				//证书错误时停止加载
				handler.cancel();
			}
		});
		if(Constant.isConfiguration && Constant.config!=null){
			setHeadBg(Constant.frame.getTop_bg_url(),$(R.id.topbglayout));
		}
		// JsApi is registered with no namespace, so the page calls its methods by their bare
		// names.
		mWebView.addJavascriptObject(new JsApi(this), null);
		mWebView.loadUrl(url);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mWebView.destroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//处理扫描结果，交给网页
		if (requestCode == 1) {
			// A missing result intent or extras bundle, as when the scan returns no data, is
			// ignored.
			if (null != data) {
				Bundle bundle = data.getExtras();
				if (bundle == null) {
					return;
				}
				// result_type 1 carries decoded text for the page, 2 shows a failure toast, and
				// any other value does nothing.
				if (bundle.getInt("result_type") == 1) {
					String text = bundle.getString("result_string");
					mWebView.callHandler("nativeScanFinished", new String[]{text});
				} else if (bundle.getInt("result_type") == 2) {
					toast("解析二维码失败");
				}
			}
		}
	}
}
