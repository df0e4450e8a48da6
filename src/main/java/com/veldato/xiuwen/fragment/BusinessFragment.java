/*
 * Shows a titled page hosting a DWebView that loads Constant.ecomUrl, with the back button hidden
 * and the title coloured from Constant.titleColor. getInstance stores the title in a field that
 * initView reads later, and configView applies the configured top background.
 */
package com.veldato.xiuwen.fragment;

import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.base.BaseFragment;
import com.veldato.xiuwen.R;

import org.greenrobot.eventbus.EventBus;

import wendu.dsbridge.DWebView;

public class BusinessFragment extends BaseFragment {


    public static BusinessFragment getInstance(String title) {
        BusinessFragment fragment = new BusinessFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        fragment.title = title;
        return fragment;
    }

    private String title;

    private DWebView mWebView;

    @Override
    public View initView() {
        View view = View.inflate(getActivity(), R.layout.fragment_bussiness, null);
        TextView title_tx = view.findViewById(R.id.title);
        view.findViewById(R.id.back).setVisibility(View.GONE);
        // Color.parseColor throws IllegalArgumentException when titleColor is not a colour string
        // it accepts, in which case building the view fails.
        title_tx.setTextColor(Color.parseColor(Constant.titleColor));
        title_tx.setText(title);
        mWebView = view.findViewById(R.id.webView);
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Do not load pages whose certificate is invalid
                handler.cancel();
            }
        });
        mWebView.loadUrl(Constant.ecomUrl);
        //配置界面
        configView(view);
        return view;
    }

    public void configView(View view) {
        // The top background is applied only when configuration is switched on and a config object
        // exists. Otherwise the layout keeps its default look.
        if (!Constant.isConfiguration || Constant.config == null) {
            return;
        }
        RelativeLayout topbgLayout = view.findViewById(R.id.topbglayout);
        //顶部背景
        setTopbg(Constant.frame.getTop_bg_url(), topbgLayout);
    }


    @Override
    public void initData() {

    }


    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

}
