/*
 * Loads the lives of type "1" from the server, caches the result under the "afterlive" preference
 * and shows it in a RecyclerView. When the request fails, it shows the cached copy instead.
 * refresh starts getLivingList, whose OkHttp callback replaces afterLiveModel and posts showLives.
 * showLives rebuilds afterLiveItems on the handler's thread and sends message 1 (list shown) or 2
 * (empty tip shown). ManagelEvent events from EventBus patch the like and collect state of single
 * items in place. The EventBus registration made in onCreate is removed in onDestroy.
 */
package com.veldato.xiuwen.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.Model.LiveItem;
import com.veldato.module.common.Model.LiveModel;
import com.veldato.module.common.base.AppResult;
import com.veldato.module.common.base.BaseFragment;
import com.veldato.module.common.event.ManagelEvent;
import com.veldato.module.common.event.NetworkEvent;

import com.veldato.module.common.utils.SpUtil;
import com.veldato.xiuwen.R;
import com.veldato.xiuwen.adapter.AfterLivingItemAdapter;
import com.google.gson.Gson;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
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
 * Shows lives of type "1". afterLiveItems is the list the adapter holds, so the callbacks clear and
 * fill it in place on the main thread; the adapter is only notified through the handler.
 */
public class AfterLiveFragment extends BaseFragment {

    /**
     * Holds the latest decoded response or cached copy. OkHttp callback threads replace it, and
     * showLives reads it when it rebuilds the list.
     */
    private LiveModel afterLiveModel = new LiveModel();

    /**
     * This exact instance is handed to the adapter in initView and is never reassigned, only
     * cleared and refilled, so the adapter always sees the current items.
     */
    private List<LiveItem> afterLiveItems = new ArrayList<LiveItem>();

    private RecyclerView livingView;

    private LinearLayout tipslayout;

    private TextView tip;

    private AfterLivingItemAdapter afterLiveAdapter;

    private SmartRefreshLayout refreshLayout;

    /**
     * The handler sets this to true once a fetch has produced either a filled list or the empty
     * tip. setUserVisibleHint uses it to tell a finished but empty load from one that has not
     * completed yet.
     */
    private boolean isload = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public View initView() {
        View view = View.inflate(getActivity(), R.layout.fragment_living, null);
        livingView = view.findViewById(R.id.living_recycle_view);
        tipslayout = view.findViewById(R.id.tipslayout);
        tip = view.findViewById(R.id.no_live);
        afterLiveAdapter = new AfterLivingItemAdapter(afterLiveItems, getContext(), false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        livingView.setLayoutManager(linearLayoutManager);
        livingView.setAdapter(afterLiveAdapter);
        refreshLayout = view.findViewById(R.id.toprefreshLayout);
        // Pull-to-refresh reruns the same fetch that initData uses for the first load.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                refresh();
            }
        });
        return view;
    }

    @Override
    public void initData() {
        refresh();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // This applies only after a load has finished. An empty list then starts a new fetch on
        // every visibility-hint change, whether the fragment is becoming visible or hidden.
        if (isload) {
            if (afterLiveItems == null || afterLiveItems.size() == 0) {
                initData();
                return;
            }
        }
        super.setUserVisibleHint(isVisibleToUser);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Manage(ManagelEvent managelEvent) {
        String liveid = managelEvent.getId();
        int position = -1;
        for (int i = 0; i < afterLiveItems.size(); i++) {
            if (afterLiveItems.get(i).getLiveid().equals(liveid)) {
                position = i;
            }
        }
        // The event concerns a live that is not in this list
        if (position == -1) {
            return;
        }
        if ("like".equals(managelEvent.getAction().toLowerCase())) {
            afterLiveItems.get(position).setWhetherLike(true);
            afterLiveItems.get(position).setLikeNumber(afterLiveItems.get(position).getLikeNumber() + 1);
        } else if ("unlike".equals(managelEvent.getAction().toLowerCase())) {
            afterLiveItems.get(position).setWhetherLike(false);
            afterLiveItems.get(position).setLikeNumber(afterLiveItems.get(position).getLikeNumber() - 1);
        } else if ("collect".equals(managelEvent.getAction().toLowerCase())) {
            afterLiveItems.get(position).setWhetherCollect(true);
        } else if ("uncollect".equals(managelEvent.getAction().toLowerCase())) {
            afterLiveItems.get(position).setWhetherCollect(false);
        }
        afterLiveAdapter.setLivingItems(afterLiveItems);
        afterLiveAdapter.notifyDataSetChanged();

    }

    /**
     * getLivingList only enqueues the call and returns, so finishRefresh runs once the request is
     * queued, before any response arrives. The list itself updates later through the handler.
     */
    public void refresh() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                getLivingList("1");
                if (refreshLayout != null) {
                    refreshLayout.finishRefresh();
                }
            }
        }).start();
    }

    /**
     * Top items go first, then normal ones. With 2 top and 3 normal items the list holds 5, the
     * top two first, and message 1 is sent. With both lists null or empty the list stays empty and
     * message 2 shows the tip. Running this via the handler keeps list edits on the same thread as
     * the adapter.
     */
    private final Runnable showLives = new Runnable() {
        @Override
        public void run() {
            // 答复到来时才清空再填充，重叠的加载不会重复追加
            afterLiveItems.clear();
            if (afterLiveModel.getTopList() != null) {
                afterLiveItems.addAll(afterLiveModel.getTopList());
            }
            if (afterLiveModel.getNormalList() != null) {
                afterLiveItems.addAll(afterLiveModel.getNormalList());
            }
            if (afterLiveItems.size() == 0) {
                handler.sendEmptyMessage(2);
            } else {
                handler.sendEmptyMessage(1);
            }
        }
    };

    /**
     * Message 1 reveals the list and notifies the adapter. Message 2 hides the list and shows the
     * fixed no-live text. Both mark the fragment as loaded.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                tipslayout.setVisibility(View.GONE);
                livingView.setVisibility(View.VISIBLE);
                isload = true;
                afterLiveAdapter.notifyDataSetChanged();
            }
            if (msg.what == 2) {
                tipslayout.setVisibility(View.VISIBLE);
                livingView.setVisibility(View.GONE);
                tip.setText("此刻暂无待播节目，晚点再来吧！");
                isload = true;
            }
        }
    };

    /**
     * Posts {"type": type} as JSON with the appKey and token headers, building a new OkHttpClient
     * for each call. The callbacks run on OkHttp threads, so every UI change goes through
     * handler.post.
     */
    public void getLivingList(String type) {
        String liveListUrl = Constant.URL + "app/liveBroad/liveBroadList";
        JSONObject param = new JSONObject();
        try {
            param.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, param.toString());
        Request request = new Request.Builder().addHeader("appKey", Constant.appKey)
                .addHeader("token", Constant.usertoken)
                .url(liveListUrl)
                .post(body)
                .build();
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A NetworkEvent is broadcast first. Then the last response cached under
                // "afterlive" is decoded and shown, and nothing is shown if decoding yields null.
                EventBus.getDefault().post(new NetworkEvent());
                Gson gson = new Gson();
                String afterlivedata = SpUtil.getString(getHoldingActivity(), "afterlive", null);
                if (afterlivedata != null || !"".equals(afterlivedata)) {
                    afterLiveModel = gson.fromJson(afterlivedata, LiveModel.class);
                    if (afterLiveModel == null) {
                        return;
                    }
                    handler.post(showLives);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Gson gson = new Gson();
                // A body that AppResult cannot parse is routed through onFailure, so the cached
                // copy is shown just as it would be for a network error.
                AppResult livemain = AppResult.parse(response.body().string());
                if (livemain == null) {
                    onFailure(call, new IOException("服务器数据异常"));
                    return;
                }
                // A null result leaves the list, the cache and isload unchanged.
                if (livemain.getResult() == null) {
                    return;
                }
                // The result object is turned back into JSON so the same text can be cached under
                // "afterlive" and decoded as a LiveModel. The cache write happens before the
                // display.
                String livedata = gson.toJson(livemain.getResult());

                SpUtil.putString(getHoldingActivity(), "afterlive", livedata);
                if (livedata != null || !"".equals(livedata)) {
                    afterLiveModel = gson.fromJson(livedata, LiveModel.class);
                    handler.post(showLives);
                }


            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
