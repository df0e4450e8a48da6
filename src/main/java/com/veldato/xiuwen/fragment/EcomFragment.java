/*
 * Shows a simple title screen with the back button hidden, the title coloured with
 * Constant.titleColor and set to the given title or the default "电商" label. When configuration is
 * enabled it also applies the configured top background; initData loads nothing.
 */
package com.veldato.xiuwen.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.base.BaseFragment;
import com.veldato.xiuwen.R;

import org.greenrobot.eventbus.EventBus;

public class EcomFragment extends BaseFragment  {
    private String title;
    public static EcomFragment getInstance(String title) {
        EcomFragment fragment = new EcomFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        fragment.title = title;
        return fragment;
    }

    @Override
    public View initView() {
        View view = View.inflate(getActivity(), R.layout.fragment_temp,null);
        TextView txt= view.findViewById(R.id.title);
        view.findViewById(R.id.back).setVisibility(View.GONE);
        txt.setTextColor(Color.parseColor(Constant.titleColor));
        // A null or empty title falls back to the default label.
        if (title != null && !title.equals("")) {
            txt.setText(title);
        } else {
            txt.setText("电商");
        }
        configView(view);
        return view;
    }

    public void configView(View view){
        // The background is applied only when the configuration flag is on and a config is loaded;
        // the image URL comes from Constant.frame.
        if (Constant.isConfiguration&&Constant.config!=null){
            RelativeLayout layout=view.findViewById(R.id.topbglayout);
            setTopbg(Constant.frame.getTop_bg_url(),layout);
        }
    }

    @Override
    public void initData() {

    }
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);//反注册EventBus
        super.onDestroy();
    }
}
