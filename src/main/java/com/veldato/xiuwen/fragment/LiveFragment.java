/*
 * Hosts the live screen: three fixed pages (live now, upcoming and finished) in a tabbed
 * ViewPager, plus a handler that turns like and collect events from EventBus into toasts. The
 * fragment registers in onCreate and unregisters in onDestroy, so those toasts can appear whenever
 * the fragment exists, even while its view is gone. initView applies the configured tab colours,
 * background and logo when configuration is enabled. initData builds the pages afterwards, into
 * the views that initView created.
 */
package com.veldato.xiuwen.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.base.BaseFragment;
import com.veldato.module.common.event.ManagelEvent;
import com.veldato.xiuwen.R;
import com.veldato.xiuwen.adapter.TitleFragmentAdapter;
import com.veldato.xiuwen.widget.SearchView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LiveFragment extends BaseFragment {
    //live viewpager
    private ViewPager liveViewpager;
    //live tab
    private TabLayout liveTabLayout;

    private SearchView searchView;

    private String title;

    public static LiveFragment getInstance(String title) {
        LiveFragment fragment = new LiveFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        fragment.title = title;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration succeeds because this class declares a @Subscribe method, Manage.
        EventBus.getDefault().register(this);
    }

    @Override
    public View initView() {
        View view = View.inflate(getActivity(), R.layout.fragment_live, null);
        liveViewpager = view.findViewById(R.id.live_viewpager);
        liveTabLayout = view.findViewById(R.id.live_tab);
        searchView = view.findViewById(R.id.search_view);
        searchView.type = "3";
        // A limit of 3 covers every other page, so all three stay alive once created.
        liveViewpager.setOffscreenPageLimit(3);
        configView(view);
        return view;
    }

    public void configView(View view) {
        if (Constant.isConfiguration && Constant.config != null) {
            liveTabLayout.setTabTextColors(Color.parseColor("#333333"), Color.parseColor(Constant.config.getBaseConfiguration().getFrame().getChannel_select_color()));
            //设置背景
            LinearLayout layout = view.findViewById(R.id.fragmentbglayout);
            setTopbg(Constant.frame.getTop_bg_url(), layout);
            //设置logo
            ImageView logo = view.findViewById(R.id.common_logo);
            Glide.with(this).load(Constant.frame.getBg_logo_url()).into(logo);
        }
    }

    @Override
    public void initData() {
        List<Fragment> list = new ArrayList<>();
        list.add(new LivingFragment());
        list.add(new AfterLiveFragment());
        list.add(new LivefinishFragment());
        // Titles are matched by index, so their order must follow the fragment list: live,
        // upcoming, finished.
        TitleFragmentAdapter adapter = new TitleFragmentAdapter(getChildFragmentManager(), list, new String[]{"直播中", "待播", "已结束"});
        liveViewpager.setAdapter(adapter);
        liveTabLayout.setupWithViewPager(liveViewpager);
    }

    /**
     * Runs on the main thread so that the toast can be shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Manage(ManagelEvent event) {
        // The action is lower-cased first, so "Like" and "LIKE" match too. Any other action shows
        // nothing.
        if ("like".equals(event.getAction().toLowerCase()))
            toast("点赞成功");
        else if ("unlike".equals(event.getAction().toLowerCase()))
            toast("取消点赞成功");
        else if ("collect".equals(event.getAction().toLowerCase()))
            toast("收藏成功");
        else if ("uncollect".equals(event.getAction().toLowerCase()))
            toast("取消收藏成功");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
