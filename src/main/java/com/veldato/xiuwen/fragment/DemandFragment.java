/*
 * Shows the on-demand channels as a tab strip bound to a ViewPager of DemandDetailFragment pages,
 * with a horizontal row of child channels for the selected tab. initData starts a thread that
 * issues an OkHttp request. The response, or the cached JSON under "demanddata" when the request
 * fails, becomes a HomeChannel that is posted to the main thread. There it refills the shared
 * Constant.demandChannel list and sends message 1 to build the pager. Selecting a tab copies that
 * channel's children into Constant.demandChildItems for the child row, and a DemandChannelEvent
 * rebuilds the pages from the current shared list.
 */
package com.veldato.xiuwen.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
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
import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.Model.HomeChannel;
import com.veldato.module.common.activity.LoginActivity;
import com.veldato.module.common.base.AppResult;
import com.veldato.module.common.base.BaseFragment;
import com.veldato.module.common.event.DemandChannelEvent;
import com.veldato.module.common.utils.SpUtil;
import com.veldato.module.common.utils.SpaceItemDecoration;
import com.veldato.xiuwen.R;
import com.veldato.xiuwen.activity.DemandChannelActivity;
import com.veldato.xiuwen.activity.DemandChildActivity;
import com.veldato.xiuwen.adapter.MyFragmentPagerAdapter;
import com.veldato.xiuwen.widget.SearchView;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DemandFragment extends BaseFragment  {
    /**
     * One page per channel, in the same order as Constant.demandChannel, so page i shows channel
     * i; initTabViewPager and refreshTabViewPager replace the list, while showChannels appends to
     * it.
     */
    private List<DemandDetailFragment> fragments = new ArrayList<>();
    private TabLayout tab;
    private LinearLayout add_channel;
    private Context context;
    private RecyclerView childview;
    private ChildAdapter childAdapter;
    private ViewPager vp;
    private MyFragmentPagerAdapter adapter; // vp的适配器
    private String title;
    private ImageView addimg;
    private SearchView searchView;

    /**
     * The title is kept only in a field; the Bundle set as arguments is empty.
     */
    public static DemandFragment getInstance(String title) {
        DemandFragment fragment = new DemandFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        fragment.title = title;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EventBus rejects a second registration of the same subscriber, so this check guards it;
        // the shared channel list is cleared only when registration actually happens here.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this); // 注册
            Constant.demandChannel.clear();
        }
    }

    @Override
    public View initView() {
        View view = View.inflate(getActivity(), R.layout.fragment_demand, null);
        tab = view.findViewById(R.id.home_viewpager_tab);
        add_channel = view.findViewById(R.id.add_channel);
        searchView = view.findViewById(R.id.search_view);
        searchView.type="2";
        // A height of 0 hides the underline indicator, so only the tab text colours mark the
        // selection.
        tab.setSelectedTabIndicatorHeight(0);
        vp = view.findViewById(R.id.mViewPager);
        childview = view.findViewById(R.id.child_item);
        childAdapter = new ChildAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getHoldingActivity(), LinearLayoutManager.HORIZONTAL, false);
        childview.setLayoutManager(layoutManager);
        childview.setAdapter(childAdapter);
        childview.addItemDecoration(new SpaceItemDecoration(30, 0));
        context = getHoldingActivity();
        add_channel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no user set, the tap opens the login screen instead of the channel editor.
                if (Constant.user == null) {
                    startActivity(new Intent(context, LoginActivity.class));
                    return;
                }
                startActivity(new Intent(context, DemandChannelActivity.class));
            }
        });
        tab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab positions match indices in Constant.demandChannel because the tabs come from
                // the pager adapter built on that list.
                Constant.demandChildItems = Constant.demandChannel.get(tab.getPosition()).getChildren();
                // Message 2 only refreshes the child row, and hides it when the channel has no
                // children. The pager is left as it is.
                handler.sendEmptyMessage(2);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        configView(view);
        return view;
    }

    public void configView(View view){
        // Theming applies only when the configuration flag is on and a config is loaded;
        // unselected tab text is fixed at #333333, and the selected colour comes from the config.
        if (Constant.isConfiguration&&Constant.config!=null){
            addimg=view.findViewById(R.id.add_img);
            tab.setTabTextColors(Color.parseColor("#333333"),Color.parseColor(Constant.config.getBaseConfiguration().getFrame().getChannel_select_color()));
            Glide.with(this).load(Constant.frame.getIcon_select_url()).into(addimg);
            LinearLayout layout=view.findViewById(R.id.fragmentbglayout);
            setTopbg(Constant.frame.getTop_bg_url(),layout);
            ImageView img=view.findViewById(R.id.common_logo);
            Glide.with(this).load(Constant.frame.getBg_logo_url()).into(img);
        }
    }

    @Override
    public void initData() {
        // Both callbacks clear the list on the main thread before they append to it, so a reload
        // does not duplicate any tab.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getChannelList(); // 取得请求
            }
        }).start();
    }

    public void showTab() {
        // A null or empty child list hides the row, so a channel with 0 children shows no empty
        // strip.
        if (Constant.demandChildItems == null || Constant.demandChildItems.size() == 0) {
            childview.setVisibility(View.GONE);
        } else {
            childview.setVisibility(View.VISIBLE);
        }
    }

    public void initTabViewPager() {
        // Each page is created with the channel id at the same index, so the pages line up with
        // the tab titles taken from the same list.
        List<DemandDetailFragment> fragments = new ArrayList<>();
        for (int i = 0; i < Constant.demandChannel.size(); i++) {
            DemandDetailFragment fragment = DemandDetailFragment.newInstance(Constant.demandChannel.get(i).getChannelid());
            fragments.add(fragment);
        }
        this.fragments = fragments;
        adapter = new MyFragmentPagerAdapter(getChildFragmentManager(), Constant.demandChannel, this.fragments);
        vp.setAdapter(adapter);
        tab.setupWithViewPager(vp); // tab从viewpager取得标题
    }

    // 设置viewpager子的fragment的数据
    public void refreshTabViewPager() {
        // 首次加载失败时还没有适配器，这时新建
        if (adapter == null) {
            initTabViewPager();
            return;
        }
        List<DemandDetailFragment> fragments = new ArrayList<>();
        for (int i = 0; i < Constant.demandChannel.size(); i++) {
            DemandDetailFragment fragment = DemandDetailFragment.newInstance(Constant.demandChannel.get(i).getChannelid());
            fragments.add(fragment);
        }
        this.fragments = fragments;
        // The existing adapter from initTabViewPager is reused with fresh items and fragments.
        adapter.setItems(Constant.demandChannel); // 设置
        adapter.setFragments(fragments); // 设置
        adapter.notifyDataSetChanged(); // 刷新

        // After a refresh the pager goes back to the first channel, so an old position can't point
        // past a shorter list; with 6 pages while viewing page 5 and then 3 channels, it shows
        // page 0.
        vp.setCurrentItem(0);
    }

    // 接收DemandChannelEvent事件
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refresh(DemandChannelEvent event) {
        // Runs on the main thread because of ThreadMode.MAIN; pages are rebuilt from whatever
        // Constant.demandChannel holds now, and the child row keeps the current demandChildItems.
        refreshTabViewPager(); //adapter.items.getchanneid->fragments
        childAdapter.notifyDataSetChanged(); // 刷新
    }

    /**
     * Reads Constant.demandChildItems directly instead of keeping its own copy, so every
     * notifyDataSetChanged shows whichever list was last assigned there.
     */
    class ChildAdapter extends RecyclerView.Adapter<ChildAdapter.ItemView> {
        @NonNull
        @Override
        public ItemView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_child_item, parent, false);
            return new ItemView(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ItemView holder, int position) {
            holder.childChannel.setText(Constant.demandChildItems.get(position).getChannel_name());
            // A click opens DemandChildActivity, passing the child's id under the key "channnelid"
            // and its name under "channelname".
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, DemandChildActivity.class);
                    intent.putExtra("channnelid", Constant.demandChildItems.get(position).getChannelid());
                    intent.putExtra("channelname", Constant.demandChildItems.get(position).getChannel_name());
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return Constant.demandChildItems == null ? 0 : Constant.demandChildItems.size();
        }

        class ItemView extends RecyclerView.ViewHolder {

            TextView childChannel;

            public ItemView(@NonNull View itemView) {
                super(itemView);
                childChannel = itemView.findViewById(R.id.childname);
            }
        }
    }

    /**
     * Built with no Looper argument, so it is bound to the looper of the thread that constructs
     * the fragment; message 1 is a full load of the row and pager, and message 2 refreshes only
     * the row.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 碎片已离开，不再碰视图和子 FragmentManager
            if (!isAdded()) {
                return;
            }
            if (msg.what == 1) {
                showTab();
                initTabViewPager(); // TabViewPaper
                childAdapter.notifyDataSetChanged(); // 刷新
            } else if (msg.what == 2) {
                showTab();
                childAdapter.notifyDataSetChanged(); // 刷新
            }
        }
    };

    /**
     * Logged-out users get the fixed channels plus the not-fixed ones, and logged-in users get the
     * fixed channels plus their subscriptions; a null sublist is skipped. With 2 fixed and 3
     * subscribed channels there are 5 tabs, fixed ones first.
     */
    private void showChannels(final HomeChannel channel) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Constant.demandChannel.clear();
                if(Constant.user==null){
                    if (channel.getUsing_FixedChannel() != null) {
                        Constant.demandChannel.addAll(channel.getUsing_FixedChannel());
                    }
                    if (channel.getUsing_NotFixedChannel() != null) {
                        Constant.demandChannel.addAll(channel.getUsing_NotFixedChannel());
                    }
                }else{
                    if (channel.getUsing_FixedChannel() != null) {
                        Constant.demandChannel.addAll(channel.getUsing_FixedChannel());
                    }

                    if (channel.getSubscribeList() != null) {
                        Constant.demandChannel.addAll(channel.getSubscribeList());
                    }
                }
                // Message 1 then runs initTabViewPager, which replaces this field with a newly
                // built list.
                for (int i = 0; i < Constant.demandChannel.size(); i++) {
                    DemandDetailFragment fragment = DemandDetailFragment.newInstance(Constant.demandChannel.get(i).getChannelid());
                    fragments.add(fragment);
                }
                // With no channels, demandChildItems keeps its previous value.
                if (Constant.demandChannel.size() > 0) {
                    Constant.demandChildItems = Constant.demandChannel.get(0).getChildren();
                }
                // The message is sent from inside the handler's own post, so it is handled after
                // this runnable finishes, on the same thread.
                handler.sendEmptyMessage(1);
            }
        });
    }

    /**
     * 取得点播频道列表
     */
    public void getChannelList() {
        // A new client is built for each call.
        OkHttpClient client = new OkHttpClient.Builder()
                .build();
        String url = Constant.URL + "app/onDemand/getDemandChannelList";
        // The headers carry Constant.appKey and Constant.usertoken with every request.
        Request request = new Request.Builder()
                .addHeader("appKey", Constant.appKey)
                .addHeader("token", Constant.usertoken)
                .url(url)
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //失败
                Gson gson = new Gson();
                // Falls back to the JSON that onResponse last stored; with no stored value nothing
                // is shown.
                String data = SpUtil.getString(getHoldingActivity(), "demanddata", null);
                //判断data存在?
                if (data == null|| "".equals(data)) {
                    return;
                }
                //data转换成HomeChannel这个类
                HomeChannel channel = gson.fromJson(data, HomeChannel.class);
                if (channel == null) {
                    return;
                }
                // 列表在主线程上清空再填入，标签和适配器也在主线程上读
                showChannels(channel);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Gson gson = new Gson();
                // An unparseable body is treated as a failure and falls back to the cache, but a
                // null result returns without touching the cache or the views.
                AppResult result = AppResult.parse(response.body().string());
                if (result == null) {
                    onFailure(call, new IOException("服务器数据异常"));
                    return;
                }
                if (result.getResult() == null) {
                    return;
                }

                // The result is re-serialised and stored before it is parsed, so a later failed
                // request can show this data.
                String data = gson.toJson(result.getResult());
                SpUtil.putString(getHoldingActivity(),"demanddata",data);
                if (data == null|| "".equals(data)) {
                    return;
                }
                HomeChannel channel = gson.fromJson(data, HomeChannel.class);
                // 列表在主线程上清空再填入，标签和适配器也在主线程上读
                showChannels(channel);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        EventBus.getDefault().unregister(this);//反注册EventBus
        super.onDestroy();
    }
}
