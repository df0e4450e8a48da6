/*
 * Builds the home screen's channel pager: it requests the user's channel list, falls back to the
 * last cached response if the request fails, and turns the result into one NewsFragment page per
 * channel behind a TabLayout. The parsed channels live in the shared Constant.homeChannel list,
 * which the pager titles, the tab listener and refreshTabViewPager all read.
 * Constant.homeChildItems holds the selected channel's children, which the horizontal sub-channel
 * row shows. initView must run before initData, because dealChannels writes into the views and
 * adapters that initView creates. A HomeChannelEvent rebuilds the pages from whatever
 * Constant.homeChannel holds at that moment.
 */
package com.veldato.xiuwen.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.veldato.module.common.Model.ChannelItem;
import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.Model.HomeChannel;
import com.veldato.module.common.activity.LoginActivity;
import com.veldato.module.common.base.BaseFragment;
import com.veldato.module.common.event.HomeChannelEvent;
import com.veldato.module.common.net.RequestUtils;
import com.veldato.module.common.net.listener.DisposeDataListener;
import com.veldato.module.common.utils.SpUtil;
import com.veldato.module.common.utils.SpaceItemDecoration;
import com.veldato.xiuwen.R;
import com.veldato.xiuwen.activity.ChannelActivity;
import com.veldato.xiuwen.activity.HomeDetailActivity;
import com.veldato.xiuwen.widget.SearchView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeFragment extends BaseFragment {

    private TabLayout hometab;

    private ViewPager vp;

    private RecyclerView childview;
    private ChildAdapter childAdapter;
    private ViewPagerAdapter adapter;

    private Context context;
    //频道管理
    private LinearLayout add_channel;
    private ImageView addimg;
    //搜索框
    private SearchView searchView;

    private String title;

    //频道参数
    private List<ChannelItem> items = new ArrayList<>();
    /**
     * Pages in channel order: index i here matches index i in Constant.homeChannel. The pager
     * adapter holds this same list object, so clearing and refilling it in dealChannels changes
     * what the adapter reports.
     */
    private List<NewsFragment> fragments = new ArrayList<>();

    /**
     * The bundle is left empty; title is kept only in the field.
     */
    public static HomeFragment getInstance(String title) {
        HomeFragment fragment = new HomeFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        fragment.title = title;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared channel list is cleared on first registration; dealChannels clears it again
        // before it fills it.
        if (!EventBus.getDefault().isRegistered(this)) {
            Constant.homeChannel.clear();
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public View initView() {
        View view = View.inflate(getActivity(), R.layout.fragment_home, null);
        searchView = view.findViewById(R.id.search_view);
        // Each screen sets its own type on the shared search widget. This one uses "1" and
        // LiveFragment uses "3".
        searchView.type = "1";
        hometab = view.findViewById(R.id.home_viewpager_tab);
        add_channel = view.findViewById(R.id.add_channel);
        // With the underline hidden, text colour is the only selection cue, and configView sets
        // that colour.
        hometab.setSelectedTabIndicatorHeight(0);
        vp = view.findViewById(R.id.mViewPager);
        // Keeps up to five pages on each side of the current one alive, so moving between nearby
        // channels does not rebuild their NewsFragments.
        vp.setOffscreenPageLimit(5);
        childview = view.findViewById(R.id.child_item);
        childAdapter = new ChildAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getHoldingActivity(), LinearLayoutManager.HORIZONTAL, false);
        childview.setLayoutManager(layoutManager);
        childview.setAdapter(childAdapter);
        // Cached for the click handlers here and in ChildAdapter.
        context = getHoldingActivity();
        childview.addItemDecoration(new SpaceItemDecoration(30, 0));
        add_channel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guests are sent to login instead of the channel manager.
                if (Constant.user == null) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(context, ChannelActivity.class);
                    startActivity(intent);
                }
            }
        });
        //tab监听
        hometab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tab position indexes Constant.homeChannel directly. The tabs come from the
                // pager, whose pages follow that list's order.
                Constant.homeChildItems = Constant.homeChannel.get(tab.getPosition()).getChildren();
                // 没有子频道（null）时 showTab 隐藏子频道行，适配器按 0 行计
                showTab();
                childAdapter.notifyDataSetChanged();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Reaches into the TabLayout's own view tree. It expects the first child to be the
                // tab strip, and the second child of each tab view to be its TextView, which it
                // resets to 16sp.
                LinearLayout tabStrip = (LinearLayout) hometab.getChildAt(0);
                LinearLayout tabView = (LinearLayout) tabStrip.getChildAt(tab.getPosition());
                TextView text = (TextView) tabView.getChildAt(1);
                text.setTextSize(16);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        configView(view);
        return view;
    }

    public void configView(View view) {
        // Runs only when configuration is enabled and loaded; otherwise the layout's default
        // colours and images stay. Unselected tabs use a fixed grey, and the selected colour comes
        // from the configuration.
        if (Constant.isConfiguration && Constant.config != null) {
            hometab.setTabTextColors(Color.parseColor("#333333"), Color.parseColor(Constant.config.getBaseConfiguration().getFrame().getChannel_select_color()));
            addimg = view.findViewById(R.id.add_img);
            Glide.with(this).load(Constant.frame.getIcon_select_url()).into(addimg);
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
        // 获取频道列表
        getChannelList();
    }

    //显示tab
    public void showTab() {
        // A null list and an empty list both hide the row.
        if (Constant.homeChildItems == null || Constant.homeChildItems.size() == 0) {
            childview.setVisibility(View.GONE);
        } else {
            childview.setVisibility(View.VISIBLE);
        }
    }

    //创建ViewPager的适配器，并绑定关系
    public void initTabViewPager() {
        // items points to the shared list rather than a copy, so later changes to
        // Constant.homeChannel show up in the page titles.
        items = Constant.homeChannel;
        // The pages belong to the child FragmentManager, which onDestroyView empties.
        adapter = new ViewPagerAdapter(getChildFragmentManager(), items, fragments);
        vp.setAdapter(adapter);
        // Creates one tab per page, labelled through getPageTitle.
        hometab.setupWithViewPager(vp);
    }

    public void refreshTabViewPager() {
        // Fresh instances for every channel give new item ids, so the adapter creates new pages
        // instead of reusing old ones. For example, three channels yield three new NewsFragments,
        // and the pager then returns to the first.
        List<NewsFragment> fragments = new ArrayList<NewsFragment>();
        for (int i = 0; i < Constant.homeChannel.size(); i++) {
            fragments.add(NewsFragment.newInstance(Constant.homeChannel.get(i).getChannelid()));
        }
        items = Constant.homeChannel;
        this.fragments = fragments;
        adapter.setFragments(this.fragments);
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
        vp.setCurrentItem(0);

    }

    /**
     * Delivered on the main thread because it touches the pager and the RecyclerView.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refresh(HomeChannelEvent event) {
        refreshTabViewPager();
        childAdapter.notifyDataSetChanged();
    }

    /**
     * res comes from the network or the cache. A null or empty value returns before anything
     * changes, so a first offline launch with no cache leaves the pager empty.
     */
    public void dealChannels(String res) {
        if (res == null || "".equals(res)) {
            return;
        }
        // Malformed JSON makes Gson throw before any state is touched.
        HomeChannel homeChannel = new Gson().fromJson(res, HomeChannel.class);
        // 视图重建后会再次进入这里，先清空，避免频道和页面重复
        Constant.homeChannel.clear();
        fragments.clear();
        //添加频道
        if (Constant.user == null) {
            if (homeChannel.getUsing_FixedChannel() != null) {
                Constant.homeChannel.addAll(homeChannel.getUsing_FixedChannel());
            }
            if (homeChannel.getUsing_NotFixedChannel() != null) {
                Constant.homeChannel.addAll(homeChannel.getUsing_NotFixedChannel());
            }
        } else {
            if (homeChannel.getUsing_FixedChannel() != null)
                Constant.homeChannel.addAll(homeChannel.getUsing_FixedChannel());
            if (homeChannel.getSubscribeList() != null)
                Constant.homeChannel.addAll(homeChannel.getSubscribeList());
        }

        // One page per channel, in channel order.
        for (int i = 0; i < Constant.homeChannel.size(); i++) {
            fragments.add(NewsFragment.newInstance(Constant.homeChannel.get(i).getChannelid()));
        }
        // The guard avoids get(0) on an empty list. In that case homeChildItems keeps its previous
        // value.
        if (Constant.homeChannel.size() > 0) {
            Constant.homeChildItems = Constant.homeChannel.get(0).getChildren();
        }
        showTab();
        // A new adapter is created on each call, bound to the refilled lists.
        initTabViewPager();
        childAdapter.notifyDataSetChanged();
    }

    /**
     * 获取频道列表
     */
    public void getChannelList() {
        // A GET with no parameters.
        String url = Constant.URL + "app/HomePage/getUserChannelList";
        RequestUtils.getRequest(url, null, new DisposeDataListener() {
            @Override
            public void onSuccess(String str) {
                // Caches the raw response under "homedata_tab" so that onFailure can replay it.
                SpUtil.putString(getHoldingActivity(), "homedata_tab", str); //保存频道缓存数据
                dealChannels(str);
            }

            @Override
            public void onFailure(String msg) {
                // The default is null, so with no cache dealChannels returns at once.
                String str = SpUtil.getString(getHoldingActivity(), "homedata_tab", null);
                dealChannels(str);
            }
        });
    }


    // 视图重建时频道页随之新建，旧的页面不留在子 FragmentManager 里
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            transaction.remove(fragment);
        }
        // Runs synchronously, without throwing if the state has already been saved, so the pages
        // are gone before the view is rebuilt.
        transaction.commitNowAllowingStateLoss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so events keep arriving while the fragment
        // exists, even between view rebuilds.
        EventBus.getDefault().unregister(this);
    }

    //RecyclerView适配器
    class ChildAdapter extends RecyclerView.Adapter<ChildAdapter.ItemView> {

        @Override
        public ItemView onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.home_child_item, parent, false);
            return new ChildAdapter.ItemView(view);
        }

        @Override
        public void onBindViewHolder(ChildAdapter.ItemView holder, int position) {
            // Final copy for the listener. The list itself is read at click time, so the index
            // applies to whatever Constant.homeChildItems holds then.
            final int i = position;
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {       //频道跳转
                    Intent intent = new Intent(context, HomeDetailActivity.class);
                    intent.putExtra("channelId", Constant.homeChildItems.get(i).getChannelid());
                    intent.putExtra("title", Constant.homeChildItems.get(i).getChannel_name());
                    context.startActivity(intent);
                }
            });
            holder.childChannel.setText(Constant.homeChildItems.get(position).getChannel_name());
        }

        @Override
        public int getItemCount() {
            // Null counts as zero rows, which matches showTab hiding the row.
            return Constant.homeChildItems == null ? 0 : Constant.homeChildItems.size();
        }

        class ItemView extends RecyclerView.ViewHolder {
            TextView childChannel;

            public ItemView(View itemView) {
                super(itemView);
                childChannel = itemView.findViewById(R.id.childname);
            }
        }
    }

    //ViewPager的适配器
    class ViewPagerAdapter extends FragmentPagerAdapter {
        /**
         * items supplies only the titles; fragments alone decides the page count.
         */
        List<ChannelItem> items;
        List<NewsFragment> fragments;

        public ViewPagerAdapter(FragmentManager fm, List<ChannelItem> items, List<NewsFragment> fragments) {
            super(fm);
            this.items = items;
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        public void setFragments(List<NewsFragment> fragments) {
            this.fragments = fragments;
        }

        public void setItems(List<ChannelItem> items) {
            this.items = items;
        }

        // 刷新后用新建的页面，不沿用同一位置上旧频道的页面
        @Override
        public long getItemId(int position) {
            // FragmentPagerAdapter tags its pages by this id. Hashing the instance gives new pages
            // new tags, so the manager does not return a stale page from the same position.
            return fragments.get(position).hashCode();
        }

        @Override
        public int getItemPosition(Object object) {
            // Makes the pager drop and re-fetch every page on each notifyDataSetChanged.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // getPageTitle indexes items with the same positions, so items must be at least as
            // long as fragments.
            return this.fragments == null ? 0 : this.fragments.size();
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return items.get(position).getChannel_name();
        }
    }
}
