/*
 * Manages the user's on-demand channel subscriptions on one screen with three lists: the
 * subscribed channels in Constant.demandChannel, a row of channels unsubscribed while the screen
 * is open, and the available channels grouped by type and loaded from the server. Subscribe and
 * unsubscribe post the channel id to the server. Only on a success status do they move the item
 * between Constant.demandChannel, recentList and the matching group in channelModels, doing so on
 * the main thread, and then send handler a message code to refresh the adapters. A failed call or
 * a null parse result posts a NetworkEvent. Channels subscribed from other screens arrive as a
 * ChannelEvent, and closing the screen posts a DemandChannelEvent.
 */
package com.veldato.xiuwen.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldato.module.common.Model.ChannelItem;
import com.veldato.module.common.Model.ChannelModel;
import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.base.AppResult;
import com.veldato.module.common.base.BaseActivity;
import com.veldato.module.common.event.ChannelEvent;
import com.veldato.module.common.event.DemandChannelEvent;
import com.veldato.module.common.event.NetworkEvent;

import com.veldato.xiuwen.Listener.OnItemOnclikListener;
import com.veldato.xiuwen.R;
import com.veldato.xiuwen.adapter.ChannelBottomAdapter;
import com.veldato.xiuwen.adapter.RecycleAdapter;
import com.veldato.xiuwen.adapter.RecycleBottomAdapter;
import com.veldato.xiuwen.callback.ItemDragHelperCallback;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 点播频道管理
 */
public class DemandChannelActivity extends BaseActivity {

    RecyclerView recyclerView;
    RecyclerView bottomRecycleView;
    RecycleAdapter topadapter;
    ChannelBottomAdapter bottomadapter;
    LinearLayout recentLayout;
    /**
     * Channels unsubscribed since the screen opened, shown in the recent row; re-subscribing one
     * removes it again, and the list starts empty on each visit.
     */
    ArrayList<ChannelItem> recentList = new ArrayList<>();
    RecycleBottomAdapter recentAdapter;
    RecyclerView recentRecycleView;
    /**
     * Edit mode of the subscribed grid: set to false in initView and toggled by tv_caozuo.
     */
    Boolean caozuo_flag;
    TextView tv_caozuo;
    TextView title;
    /**
     * Available channels grouped by channel type. The LoadData response replaces the whole list,
     * and subscribe and unsubscribe then move single items into and out of its groups.
     */
    List<ChannelModel> channelModels = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EventBus throws if the same subscriber registers twice, so registration is guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        setContentView(R.layout.home_activity_channel);
        // initView must run before listenView because the listeners are set on topadapter and
        // recentAdapter, which initView creates.
        initView();
        listenView();
        LoadData();
    }

    /**
     * POSTING delivers on the poster's thread, which is acceptable because subscribeChannel only
     * enqueues a call and makes its list change through handler.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void refresh(ChannelEvent event) {
        // Uses the one-argument overload, which only appends to Constant.demandChannel and
        // refreshes the top grid, leaving recentList and channelModels as they are.
        subscribeChannel(event.getChannelItem());
    }

    private void initView() {
        recentRecycleView = $(R.id.recent_delete);
        recentLayout = $(R.id.recent_layout);
        tv_caozuo = $(R.id.tv_caozuo);
        title = $(R.id.title);
        title.setText("频道管理");
        $(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        caozuo_flag = false;
        recyclerView = $(R.id.recyle_top);

        // The four-column subscribed grid is backed by the shared Constant.demandChannel list, so
        // positions in this grid index that list.
        topadapter = new RecycleAdapter(Constant.demandChannel, getApplication());
        GridLayoutManager manager = new GridLayoutManager(getApplicationContext(), 4);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(topadapter);
        // 长按拖动调整已订阅频道的顺序
        new ItemTouchHelper(new ItemDragHelperCallback(topadapter)).attachToRecyclerView(recyclerView);

        // The recent row reads recentList, which is empty until the first successful unsubscribe.
        recentAdapter = new RecycleBottomAdapter(this, recentList);
        GridLayoutManager recentManager = new GridLayoutManager(getApplicationContext(), 4);
        recentRecycleView.setLayoutManager(recentManager);
        recentRecycleView.setAdapter(recentAdapter);

        // The custom header background is applied only when a configuration is active and loaded.
        if (Constant.isConfiguration && Constant.config != null) {
            setHeadBg(Constant.frame.getTop_bg_url(), $(R.id.topbglayout));
        }

    }

    private void listenView() {
        topadapter.SetOnClikListener(new OnItemOnclikListener() {
            @Override
            public void OnItemClik(View v, int pos) {
                // Only a tap on the delete icon unsubscribes; taps elsewhere on a tile do nothing.
                if (v.getId() == R.id.img_toprecycle_delete) {
                    ChannelItem channelItem = Constant.demandChannel.get(pos);
                    unsubscribeChannel(channelItem, pos);
                }
            }

            @Override
            public void OnItemLongClik(View v, int pos) {

            }
        });
        recentAdapter.setOnClikListener(new OnItemOnclikListener() {
            @Override
            public void OnItemClik(View v, int pos) {
                // pos indexes recentList, the list backing the recent row.
                ChannelItem item = recentList.get(pos);
                subscribeChannel(item, pos);
            }

            @Override
            public void OnItemLongClik(View v, int pos) {

            }
        });
        tv_caozuo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label names the action the next tap performs: "编辑" while edit mode is off
                // and "完成" while it is on. The adapter receives the new mode and the whole grid is
                // redrawn.
                if (caozuo_flag) {
                    caozuo_flag = false;
                    tv_caozuo.setText("编辑");
                } else {
                    caozuo_flag = true;
                    tv_caozuo.setText("完成");
                }
                topadapter.changeAllImg(caozuo_flag);
                topadapter.notifyDataSetChanged();
            }
        });

    }

    private void LoadData() {
        // OkHttp's enqueue runs its callback on its own worker thread, so onResponse below runs
        // off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = Constant.URL + "app/onDemand/getUsableChannelList";
                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .build();


                Request request = new Request.Builder()
                        .addHeader("appKey", Constant.appKey)
                        .addHeader("token", Constant.usertoken)
                        .url(url)
                        .build();
                okHttpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        EventBus.getDefault().post(new NetworkEvent());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Gson gson = new Gson();
                        // A null parse result is treated the same as a network failure and only
                        // posts a NetworkEvent.
                        AppResult appResult = AppResult.parse(response.body().string());
                        if (appResult == null) {
                            onFailure(call, new IOException("服务器数据异常"));
                            return;
                        }
                        // The untyped result is serialized back to JSON and read again with a
                        // TypeToken so it becomes a typed List<ChannelModel>.
                        String json = gson.toJson(appResult.getResult());
                        channelModels = gson.fromJson(json, new TypeToken<List<ChannelModel>>() {
                        }.getType());

                        // drop channels that are already subscribed from the available list
                        for (ChannelItem channel : Constant.demandChannel) {
                            // For each subscribed channel, every group with the same type id is
                            // searched and its first entry with the same channel id is dropped.
                            // The break limits this to one removal per group. Example: subscribed
                            // channel C of type T removes one C from each group of type T.
                            for (int i = 0; i < channelModels.size(); i++) {
                                if (channel.getChannel_typeid().equals(channelModels.get(i).getChannel_typeid())) {
                                    for (int j = 0; j < channelModels.get(i).getChannel_list().size(); j++) {
                                        if (channel.getChannelid().equals(channelModels.get(i).getChannel_list().get(j).getChannelid())) {
                                            channelModels.get(i).getChannel_list().remove(j);
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        // Message 1 builds the available list on the main thread from the filtered
                        // channelModels.
                        handler.sendEmptyMessage(1);
                    }
                });

            }


        }).start();
    }

    /**
     * Created while the activity is constructed on the main thread, so messages and posted
     * Runnables run there. Codes: 1 shows the loaded available list, 2 refreshes all three lists
     * after a move and shows the recent row, 3 refreshes only the subscribed grid, and 4 hides the
     * recent row.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // bottomadapter is assigned only here, once the available list has loaded; until then
            // message 2 leaves it out.
            if (msg.what == 1) {
                // A new adapter is built each time message 1 arrives.
                bottomadapter = new ChannelBottomAdapter(DemandChannelActivity.this, channelModels);
                bottomRecycleView = findViewById(R.id.recyle_bottom);
                // false keeps the normal item order.
                LinearLayoutManager lManager = new LinearLayoutManager(DemandChannelActivity.this, LinearLayoutManager.VERTICAL, false);
                bottomRecycleView.setLayoutManager(lManager);
                bottomRecycleView.setAdapter(bottomadapter);

            } else if (msg.what == 2) {
                // Message 2 follows every successful unsubscribe and two-argument subscribe, so
                // the recent row becomes visible even while it is empty until message 4 arrives.
                recentLayout.setVisibility(View.VISIBLE);
                recentAdapter.notifyDataSetChanged();
                topadapter.notifyDataSetChanged();
                if (bottomadapter != null) {
                    bottomadapter.notifyDataSetChanged();
                }


            } else if (msg.what == 3) {
                // Sent only by the one-argument subscribeChannel, which changes only the
                // subscribed grid.
                topadapter.notifyDataSetChanged();
            } else if (msg.what == 4) {
                // Sent after message 2 once recentList is empty.
                recentLayout.setVisibility(View.GONE);
            }
        }
    };

    /**
     * position is the index in Constant.demandChannel at click time. The list may have changed by
     * the time the answer arrives, so the channel itself is removed.
     */
    public void unsubscribeChannel(ChannelItem channelItem, int position) {
        String url = Constant.URL + "app/onDemand/unsubscribe";

        // The request body is the JSON object {"channelid": id}.
        JSONObject obj = new JSONObject();
        try {
            obj.put("channelid", channelItem.getChannelid());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        // The static RequestBody.create is reached through FormBody; the content is the JSON text
        // sent with a JSON media type, not form fields.
        RequestBody body = FormBody.create(JSON, obj.toString());
        final Request request = new Request.Builder()
                .addHeader("appKey", Constant.appKey)
                .addHeader("token", Constant.usertoken)
                .url(url)
                .post(body)
                .build();

        // A new client is built for each call.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                EventBus.getDefault().post(new NetworkEvent());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                AppResult appResult = AppResult.parse(response.body().string());
                if (appResult == null) {
                    onFailure(call, new IOException("服务器数据异常"));
                    return;
                }
                // A false status changes no list and shows nothing, and no event is posted.
                if (appResult.isStatus()) {
                    // 列表在主线程上改，适配器也在主线程上读
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The channel is added back to every available group whose type id
                            // matches. With no matching group, it appears only in the recent row.
                            for (int i = 0; i < channelModels.size(); i++) {
                                if (channelItem.getChannel_typeid().equals(channelModels.get(i).getChannel_typeid())) {
                                    channelModels.get(i).getChannel_list().add(channelItem);
                                }
                            }
                            // remove(Object) drops the first element equal to channelItem; if
                            // there is none, the list is left unchanged.
                            Constant.demandChannel.remove(channelItem);
                            // Keeping the channel here lets the user re-subscribe it from the
                            // recent row.
                            recentList.add(channelItem);
                            handler.sendEmptyMessage(2);
                        }
                    });
                }
            }
        });
    }

    /**
     * Re-subscribes a channel from the recent row. position indexes recentList at click time; the
     * channel itself leaves the list when the answer arrives.
     */
    public void subscribeChannel(ChannelItem channelItem, int position) {
        String url = Constant.URL + "app/onDemand/subscribe";
        JSONObject obj = new JSONObject();
        try {
            obj.put("channelid", channelItem.getChannelid());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = FormBody.create(JSON, obj.toString());
        final Request request = new Request.Builder()
                .addHeader("appKey", Constant.appKey)
                .addHeader("token", Constant.usertoken)
                .url(url)
                .post(body)
                .build();

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                EventBus.getDefault().post(new NetworkEvent());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                AppResult appResult = AppResult.parse(response.body().string());
                if (appResult == null) {
                    onFailure(call, new IOException("服务器数据异常"));
                    return;
                }
                if (appResult.isStatus()) {
                    // 列表在主线程上改，适配器也在主线程上读
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The re-subscribed channel is appended to the end of the subscribed
                            // grid.
                            Constant.demandChannel.add(channelItem);
                            recentList.remove(channelItem);
                            // Both adapters are given the current lists before message 2 redraws
                            // them.
                            recentAdapter.setmData(recentList);
                            topadapter.setmData(Constant.demandChannel);
                            // Mirrors the filter in LoadData: the channel leaves the first
                            // matching entry of each available group with its type id.
                            for (int i = 0; i < channelModels.size(); i++) {
                                if (channelItem.getChannel_typeid().equals(channelModels.get(i).getChannel_typeid())) {
                                    for (int j = 0; j < channelModels.get(i).getChannel_list().size(); j++) {
                                        if (channelItem.getChannelid().equals(channelModels.get(i).getChannel_list().get(j).getChannelid())) {
                                            channelModels.get(i).getChannel_list().remove(j);
                                            break;
                                        }
                                    }
                                }
                            }
                            handler.sendEmptyMessage(2);
                            // 消息 2 会显示最近删除栏，隐藏空栏的消息 4 须在其后
                            if (recentList.size() == 0) {
                                handler.sendEmptyMessage(4);
                            }
                        }
                    });

                }
            }
        });
    }

    /**
     * Used for ChannelEvent. Unlike the two-argument overload, it leaves recentList and
     * channelModels untouched, so the channel can still appear in the available list until the
     * next load.
     */
    public void subscribeChannel(ChannelItem channelItem) {
        String url = Constant.URL + "app/onDemand/subscribe";
        JSONObject obj = new JSONObject();
        try {
            obj.put("channelid", channelItem.getChannelid());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = FormBody.create(JSON, obj.toString());
        final Request request = new Request.Builder()
                .addHeader("appKey", Constant.appKey)
                .addHeader("token", Constant.usertoken)
                .url(url)
                .post(body)
                .build();

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                EventBus.getDefault().post(new NetworkEvent());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                AppResult appResult = AppResult.parse(response.body().string());
                if (appResult == null) {
                    onFailure(call, new IOException("服务器数据异常"));
                    return;
                }
                if (appResult.isStatus()) {
                    // 在主线程上改，网格的适配器在主线程上读
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Appended at the end of the subscribed grid; message 3 redraws only
                            // that grid.
                            Constant.demandChannel.add(channelItem);
                            handler.sendEmptyMessage(3);
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Posted on every close, whether or not any subscription changed.
        EventBus.getDefault().post(new DemandChannelEvent());
        // After unregistering, the bus stops delivering ChannelEvent to this destroyed activity.
        EventBus.getDefault().unregister(this);//解除注册
        super.onDestroy();
    }
}
