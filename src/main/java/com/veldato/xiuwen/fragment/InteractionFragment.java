/*
 * Shows a placeholder Interaction screen: a title bar with its back button hidden, titled with the
 * text given to getInstance, or "互动" when that text is null or empty, plus the configured top
 * background when configuration is enabled.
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

public class InteractionFragment extends BaseFragment {

    private String title;

    public static InteractionFragment getInstance(String title) {
        InteractionFragment fragment = new InteractionFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        fragment.title = title;
        return fragment;
    }


    @Override
    public View initView() {
        View view = View.inflate(getActivity(), R.layout.fragment_temp, null);
        view.findViewById(R.id.back).setVisibility(View.GONE);
        TextView textView = view.findViewById(R.id.title);
        // The title colour comes from the shared Constant.titleColor.
        textView.setTextColor(Color.parseColor(Constant.titleColor));
        if (title == null || title.equals("")) {
            textView.setText("互动");
        } else {
            textView.setText(title);
        }
        configView(view);
        return view;
    }

    public void configView(View view) {
        if (Constant.isConfiguration && Constant.config != null) {
            RelativeLayout layout = view.findViewById(R.id.topbglayout);
            // Applied only when the configuration flag is set and the configuration is loaded.
            setTopbg(Constant.frame.getTop_bg_url(), layout);
        }
    }

    /**
     * There is nothing to load; the screen is static.
     */
    @Override
    public void initData() {

    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
