/*
 * Hosts the app's bottom tab bar and a paging container of fragments, one page per enabled tab.
 * Tabs come either from the server-driven `Constant.config` menu (`doBottonMenu`) or from a fixed
 * five-tab default (`customeView`). Each builder appends fragments in tab order and records each
 * tab key's page index in `tabPages`, and `onClick` later uses that map to turn a tap into a page
 * switch. A tab's selected state decides which icon Glide loads and which label color
 * `setTextViewColor` applies. The activity also listens for `NetworkEvent`s between `onCreate` and
 * `onDestroy`, and it exits only on a second back press within two seconds.
 */
package com.veldato.xiuwen.activity;

import android.Manifest;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.Model.MenuItem;
import com.veldato.module.common.base.BaseActivity;
import com.veldato.module.common.event.NetworkEvent;
import com.veldato.module.common.widget.CustomViewPager;
import com.veldato.xiuwen.R;
import com.veldato.xiuwen.fragment.BusinessFragment;
import com.veldato.xiuwen.fragment.ConveniceServiceFragment;
import com.veldato.xiuwen.fragment.DemandFragment;
import com.veldato.xiuwen.fragment.EcomFragment;
import com.veldato.xiuwen.fragment.HomeFragment;
import com.veldato.xiuwen.fragment.InteractionFragment;
import com.veldato.xiuwen.fragment.LiveFragment;
import com.veldato.xiuwen.fragment.MineFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    private TextView newsTxt,liveTxt, demandTxt, ecomTxt, interactiveTxt, serviceTxt, mineTxt;
    private LinearLayout newslayout,livelayout, demandlayout, ecomlayout, interactivelayout, servicelayout,minelayout;
    private ImageView newsImg,liveImg, demandImg, ecomImg, interactiveImg, serviceImg, mineImg;
    private CustomViewPager viewpager;

    /**
     * Shared by reference with `MainAdapter`, so a fragment's position in this list is its page
     * index.
     */
    List<Fragment> fragments;
    private MainAdapter adapter;

    /**
     * Filled only by `doBottonMenu`; in the default layout these stay null, which `setImageUrl`
     * tolerates by returning early.
     */
    private MenuItem news,live,demand,service,interaction,ecommerce,mine;
    /**
     * Maps a tab key ("news", "live", "demand", "service", "interaction", "ecommerce", "mine") to
     * its page index; a missing key means the tab was not built, and `onClick` then switches no
     * page.
     */
    private Map<String, Integer> tabPages = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity_main);
        setTitlelayoutVisible(false);
        // Asks for the camera permission with empty granted and denied callbacks, so the outcome
        // changes nothing in this activity.
        requestPermission(1,
                Manifest.permission.CAMERA, new Runnable() {
                    @Override
                    public void run() {
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                    }
                });
        // EventBus throws if the same subscriber registers twice, so registration is guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // The list must exist before `configView`, because both tab builders append to it.
        fragments = new ArrayList<>();
        newslayout = $(R.id.newslayout);
        newslayout.setOnClickListener(this);
        livelayout = $(R.id.livelayout);
        livelayout.setOnClickListener(this);
        demandlayout = $(R.id.demandlayout);
        demandlayout.setOnClickListener(this);
        servicelayout = $(R.id.servicelayout);
        servicelayout.setOnClickListener(this);
        interactivelayout = $(R.id.interactivelayout);
        interactivelayout.setOnClickListener(this);
        ecomlayout = $(R.id.ecomlayout);
        ecomlayout.setOnClickListener(this);
        minelayout = $(R.id.mine_layout);
        minelayout.setOnClickListener(this);
        newsImg = $(R.id.news_menu);
        newsTxt = $(R.id.news_menu_txt);
        liveImg = $(R.id.live_menu);
        liveTxt = $(R.id.live_menu_txt);
        demandImg = $(R.id.demand_menu);
        demandTxt = $(R.id.demand_menu_txt);
        interactiveImg = $(R.id.interactive_menu);
        interactiveTxt = $(R.id.interactive_menu_txt);
        ecomImg = $(R.id.ecommerce_menu);
        ecomTxt = $(R.id.ecommerce_menu_txt);
        serviceImg = $(R.id.service_menu);
        serviceTxt = $(R.id.service_menu_txt);
        mineImg = $(R.id.mine_menu);
        mineTxt = $(R.id.mine_menu_txt);
        // Runs last, because the builders touch every layout, icon and label bound above.
        configView();
    }

    /**
     * Highlights the first enabled tab among news, live and demand, checked in that order, loading
     * its selected icon. If none of those three is enabled, nothing is highlighted. Only the
     * configured path calls this.
     */
    public void firstSelect(){
        if (tabPages.get("news") != null) {
            newsImg.setSelected(true);
            Glide.with(this).load(news.getIcon_select()).into(newsImg);
            newsTxt.setSelected(true);
            setTextViewColor(newsTxt);
        } else if (tabPages.get("live") != null) {
            liveImg.setSelected(true);
            Glide.with(this).load(live.getIcon_select()).into(liveImg);
            liveTxt.setSelected(true);
            setTextViewColor(liveTxt);
        } else if (tabPages.get("demand") != null) {
            demandImg.setSelected(true);
            Glide.with(this).load(demand.getIcon_select()).into(demandImg);
            demandTxt.setSelected(true);
            setTextViewColor(demandTxt);
        }
    }

    /**
     * Fragments and tabPages must be fully built before the adapter is created, because the adapter
     * reads this same list by index.
     */
    public void configView() {
        // 判断首页配置有没有动态配置
        if (Constant.isConfiguration && Constant.config != null) {
            doBottonMenu();
            firstSelect();
        } else {
            customeView();
        }
        // The adapter is created only after a builder has filled `fragments`, so `getCount` sees
        // the final tab count.
        viewpager = $(R.id.viewpager);
        adapter = new MainAdapter(getSupportFragmentManager(), fragments);
        viewpager.setAdapter(adapter);
        // Keeps up to three pages on each side of the current one alive, so switching between
        // nearby tabs does not recreate their fragments.
        viewpager.setOffscreenPageLimit(3);
        // Page 0 is the first enabled tab, which is the tab `firstSelect` or the default news
        // highlight marks.
        viewpager.setCurrentItem(0);
    }

    // 没有配置底部栏时使用的默认数据
    public void customeView() {
        // The hard-coded indices 0 to 4 must match the order of the `fragments.add` calls; each
        // fragment gets a null title.
        newslayout.setVisibility(View.VISIBLE);
        Fragment fragment = HomeFragment.getInstance(null);
        fragments.add(fragment);
        tabPages.put("news",0);

        livelayout.setVisibility(View.VISIBLE);
        Fragment liveFragment = LiveFragment.getInstance(null);
        fragments.add(liveFragment);
        tabPages.put("live",1);

        demandlayout.setVisibility(View.VISIBLE);
        Fragment demandFragment = DemandFragment.getInstance(null);
        fragments.add(demandFragment);
        tabPages.put("demand",2);

        servicelayout.setVisibility(View.VISIBLE);
        Fragment serviceFragment = ConveniceServiceFragment.getInstance(null);
        fragments.add(serviceFragment);
        tabPages.put("service",3);

        minelayout.setVisibility(View.VISIBLE);
        Fragment mineFragment = MineFragment.getInstance(null);
        fragments.add(mineFragment);
        tabPages.put("mine",4);

        // Only the selected flags change here, since `setImageUrl` and `setTextViewColor` do
        // nothing when no configuration is present.
        newsImg.setSelected(true);
        newsTxt.setSelected(true);
    }

    /**
     * Chooses the selected or normal icon URL from the view's current selected flag, so callers
     * must set that flag before calling. Without a configuration, or with a null item, the image
     * is left as is.
     */
    public void setImageUrl(MenuItem item,ImageView imageView) {
        if (item == null) return;
        if (Constant.isConfiguration && Constant.config != null) {
            if (imageView.isSelected()) {
                Glide.with(this).load(item.getIcon_select()).into(imageView);
            } else {
                Glide.with(this).load(item.getIcon()).into(imageView);
            }
        }
    }

    /**
     * A selected label takes the configured channel color and any other label takes #333333.
     * `Color.parseColor` throws `IllegalArgumentException` if the configured string is not a valid
     * color. Without a configuration, the color is left unchanged.
     */
    public void setTextViewColor(TextView textView) {
        if (Constant.isConfiguration && Constant.config != null) {
            if (textView.isSelected()) {
                textView.setTextColor(Color.parseColor(Constant.config.getBaseConfiguration().getFrame().getChannel_select_color()));
            } else {
                textView.setTextColor(Color.parseColor("#333333"));
            }
        }
    }

    /**
     * Delivered on the main thread, so the toast can be shown directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showNetError(NetworkEvent event) {
        toast("互联网连接似乎已经断开");
    }

    /**
     * Clears the selection on all seven tabs and reloads their normal icons, then selects the
     * tapped tab and moves to its page. If the tapped tab has no entry in `tabPages`, the method
     * returns from that branch and skips the label recoloring at the end.
     */
    @Override
    public void onClick(View view) {
        newsImg.setSelected(false);
            setImageUrl(news,newsImg);
        newsTxt.setSelected(false);

        liveImg.setSelected(false);
            setImageUrl(live,liveImg);
        liveTxt.setSelected(false);
        setTextViewColor(liveTxt);

        demandImg.setSelected(false);
            setImageUrl(demand,demandImg);
        demandTxt.setSelected(false);

        interactiveImg.setSelected(false);
            setImageUrl(interaction,interactiveImg);
        interactiveTxt.setSelected(false);

        ecomImg.setSelected(false);
            setImageUrl(ecommerce,ecomImg);
        ecomTxt.setSelected(false);

        serviceImg.setSelected(false);
        setImageUrl(service,serviceImg);
        serviceTxt.setSelected(false);

        mineImg.setSelected(false);
        setImageUrl(mine,mineImg);
        mineTxt.setSelected(false);

        // Views are compared by identity with the bound layouts; a tap from any other view only
        // clears the selections and recolors the labels.
        if (view == newslayout) {
            if (tabPages.get("news") == null) return;
            viewpager.setCurrentItem(tabPages.get("news"));
            newsImg.setSelected(true);
            setImageUrl(news,newsImg);
            newsTxt.setSelected(true);
        } else if (view == livelayout) {
            if (tabPages.get("live") == null) return;
            liveImg.setSelected(true);
            setImageUrl(live,liveImg);
            liveTxt.setSelected(true);
            viewpager.setCurrentItem(tabPages.get("live"));
        } else if (view == demandlayout) {
            if (tabPages.get("demand") == null) return;
            demandImg.setSelected(true);
            setImageUrl(demand,demandImg);
            demandTxt.setSelected(true);
            viewpager.setCurrentItem(tabPages.get("demand"));
        } else if (view == servicelayout) {
            if (tabPages.get("service") == null) return;
            serviceImg.setSelected(true);
            setImageUrl(service,serviceImg);
            serviceTxt.setSelected(true);
            viewpager.setCurrentItem(tabPages.get("service"));
        } else if (view == interactivelayout) {
            if (tabPages.get("interaction") == null) return;
            interactiveImg.setSelected(true);
            setImageUrl(interaction,interactiveImg);
            interactiveTxt.setSelected(true);
            viewpager.setCurrentItem(tabPages.get("interaction"));
        } else if (view == ecomlayout) {
            if (tabPages.get("ecommerce") == null) return;
            ecomImg.setSelected(true);
            setImageUrl(ecommerce,ecomImg);
            ecomTxt.setSelected(true);
            viewpager.setCurrentItem(tabPages.get("ecommerce"));
        } else if (view == minelayout) {
            if (tabPages.get("mine") == null) return;
            mineImg.setSelected(true);
            setImageUrl(mine,mineImg);
            mineTxt.setSelected(true);
            viewpager.setCurrentItem(tabPages.get("mine"));
        }
        // Recoloring runs after the new selection is set, so exactly the tapped label picks up the
        // channel color.
        setTextViewColor(newsTxt);
        setTextViewColor(liveTxt);
        setTextViewColor(demandTxt);
        setTextViewColor(serviceTxt);
        setTextViewColor(interactiveTxt);
        setTextViewColor(ecomTxt);
        setTextViewColor(mineTxt);
    }

    // 解析底部栏数据
    public void doBottonMenu() {
        // Counts only enabled tabs so that page indices stay contiguous. For example, with news
        // disabled and live and demand enabled, live gets index 0 and demand gets index 1.
        int startPosition = 0;
        // Each menu entry is dereferenced at once with `isIsuse()`, so the configuration must
        // supply every entry, even disabled ones.
        news = Constant.config.getBaseConfiguration().getMenu().getNews();
        if (news.isIsuse()) {
            newslayout.setVisibility(View.VISIBLE);
            Glide.with(this).load(news.getIcon()).into(newsImg);
            newsTxt.setText(news.getName());
            // The `tabPages` entry and the fragment are added together, so the recorded index
            // matches the fragment's list position.
            tabPages.put("news",startPosition);
            fragments.add(HomeFragment.getInstance(news.getName()));
            startPosition ++;
        }

        live = Constant.config.getBaseConfiguration().getMenu().getLiveBroadcast();
        if (live.isIsuse()) {
            livelayout.setVisibility(View.VISIBLE);
            Glide.with(this).load(live.getIcon()).into(liveImg);
            liveTxt.setText(live.getName());
            tabPages.put("live",startPosition);
            startPosition ++;
            fragments.add(LiveFragment.getInstance(live.getName()));
        }

        demand = Constant.config.getBaseConfiguration().getMenu().getOnDemand();
        if (demand.isIsuse()) {
            demandlayout.setVisibility(View.VISIBLE);
            Glide.with(this).load(demand.getIcon()).into(demandImg);
            demandTxt.setText(demand.getName());
            tabPages.put("demand",startPosition);
            startPosition ++;
            fragments.add(DemandFragment.getInstance(demand.getName()));
        }

        service = Constant.config.getBaseConfiguration().getMenu().getService();
        if (service.isIsuse()) {
            servicelayout.setVisibility(View.VISIBLE);
            Glide.with(this).load(service.getIcon()).into(serviceImg);
            serviceTxt.setText(service.getName());
            tabPages.put("service",startPosition);
            startPosition ++;
            fragments.add(ConveniceServiceFragment.getInstance(service.getName()));
        }

        // Interaction and e-commerce tabs are built only here; the default layout never adds them
        // to `tabPages`.
        interaction = Constant.config.getBaseConfiguration().getMenu().getInteraction();
        if (interaction.isIsuse()) {
            interactivelayout.setVisibility(View.VISIBLE);
            Glide.with(this).load(interaction.getIcon()).into(interactiveImg);
            interactiveTxt.setText(interaction.getName());
            tabPages.put("interaction",startPosition);
            startPosition ++;
            // 互动栏目名为“商务”时显示商务页面
            if("商务".equals(interaction.getName())){
                fragments.add(BusinessFragment.getInstance(interaction.getName()));
            }else{
                fragments.add(InteractionFragment.getInstance(interaction.getName()));
            }

        }

        ecommerce = Constant.config.getBaseConfiguration().getMenu().getE_commerce();
        if (ecommerce.isIsuse()) {
            ecomlayout.setVisibility(View.VISIBLE);
            Glide.with(this).load(ecommerce.getIcon()).into(ecomImg);
            ecomTxt.setText(ecommerce.getName());
            tabPages.put("ecommerce",startPosition);
            startPosition ++;
            // 电商栏名为“商务”时显示商务页面
            if("商务".equals(ecommerce.getName())){
                fragments.add(BusinessFragment.getInstance(ecommerce.getName()));
            }else{
                fragments.add(EcomFragment.getInstance(ecommerce.getName()));
            }
        }

        // Being the last tab, mine does not advance `startPosition`.
        mine = Constant.config.getBaseConfiguration().getMenu().getPersonalCenter();
        if(mine.isIsuse()){
            minelayout.setVisibility(View.VISIBLE);
            Glide.with(this).load(mine.getIcon()).into(mineImg);
            mineTxt.setText(mine.getName());
            ecomTxt.setText(ecommerce.getName());
            tabPages.put("mine",startPosition);
            fragments.add(MineFragment.getInstance(mine.getName()));
        }

    }

    /**
     * Serves pages straight from the activity's list, so its order and size follow whatever the
     * builder appended.
     */
    class MainAdapter extends FragmentPagerAdapter {

        List<Fragment> fragments;

        public MainAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            // Reports zero pages when constructed with a null list.
            return fragments == null ? 0 : fragments.size();
        }
    }

    /**
     * Starting at 0 means the first back press always exceeds the 2000 ms window and only shows
     * the hint.
     */
    private long exitTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // A press at time t shows the hint and stores t. Another press before t+2000 finishes
            // the activity; at t+2500 the hint shows again and t is replaced.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                toast("再按一次退出程序");
                exitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            // Back is consumed in both branches, so the superclass never handles it.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in `onCreate`, so the destroyed activity stops receiving
        // network events.
        EventBus.getDefault().unregister(this);
    }
}
