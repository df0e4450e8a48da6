/*
 * Shows a refreshable list of live broadcasts fetched with type "0" through
 * RequestUtils.postRequest, and caches the raw reply in SpUtil under "livingdata" for offline use.
 * The listener parses the reply into livingModel, then rebuilds livingItems, the list shared with
 * the adapter, from the top list and then the normal list. It switches between the list and the
 * empty tip directly, without a Handler. Like and collect events from EventBus change single items
 * in place. isload, set after any list or tip has been shown, lets setUserVisibleHint reload while
 * the list is empty.
 */
package com.veldato.xiuwen.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.Model.LiveItem;
import com.veldato.module.common.Model.LiveModel;
import com.veldato.module.common.base.BaseFragment;
import com.veldato.module.common.event.ManagelEvent;
import com.veldato.module.common.event.NetworkEvent;
import com.veldato.module.common.net.RequestUtils;
import com.veldato.module.common.net.listener.DisposeDataListener;
import com.veldato.module.common.utils.SpUtil;
import com.veldato.xiuwen.R;
import com.veldato.xiuwen.adapter.LivingItemAdapter;
import com.google.gson.Gson;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class LivingFragment extends BaseFragment {
    private RecyclerView livingView;
    private LiveModel livingModel = new LiveModel();
    /**
     * The adapter holds this list from initView on. It is only cleared and refilled, never
     * reassigned.
     */
    private List<LiveItem> livingItems = new ArrayList<>();
    private LivingItemAdapter livingAdapter;
    private SmartRefreshLayout refreshLayout;
    /**
     * Turns true after a reply or cached list has been shown. A failure with an empty cache leaves
     * it false.
     */
    boolean isload = false;
    private LinearLayout tipslayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers without an isRegistered check; onDestroy unregisters.
        EventBus.getDefault().register(this);
    }

    @Override
    public View initView() {
        View view = View.inflate(getActivity(), R.layout.fragment_living, null);
        livingView = view.findViewById(R.id.living_recycle_view);
        refreshLayout  = view.findViewById(R.id.toprefreshLayout);
        // The adapter keeps livingItems itself, so in-place changes appear after a notify call.
        livingAdapter = new LivingItemAdapter(livingItems,getContext());
        tipslayout = view.findViewById(R.id.tipslayout);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL,false);
        livingView.setLayoutManager(linearLayoutManager);
        livingView.setAdapter(livingAdapter);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                refresh();
            }
        });
        return view;
    }

    @Override
    public void initData() {
        // The first load takes the same path as pull-to-refresh.
        refresh();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Manage(ManagelEvent event){
        String id = event.getId();
        int position = -1;
        for(int i =0;i<livingItems.size();i++){
            if(livingItems.get(i).getLiveid().equals(id)){
                position = i;
            }
        }
        // the event may concern an item of another list
        if(position == -1) return;
        if("like".equals(event.getAction().toLowerCase())){
            livingItems.get(position).setWhetherLike(true);
            livingItems.get(position).setLikeNumber(livingItems.get(position).getLikeNumber()+1);
        }
        else if("unlike".equals(event.getAction().toLowerCase())){
            livingItems.get(position).setWhetherLike(false);
            livingItems.get(position).setLikeNumber(livingItems.get(position).getLikeNumber()-1);
        }
        else if("collect".equals(event.getAction().toLowerCase())){
            livingItems.get(position).setWhetherCollect(true);
        }
        else if("uncollect".equals(event.getAction().toLowerCase())){
            livingItems.get(position).setWhetherCollect(false);
        }
        livingAdapter.setLivingItems(livingItems);
        livingAdapter.notifyDataSetChanged();

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Once loaded, an empty list makes each visibility change, showing or hiding, start a new
        // request in place of super.
        if(isload){
            if(livingItems==null|| livingItems.size()==0)
                initData();
            else{
                super.setUserVisibleHint(isVisibleToUser);
            }
        }
        else {
            super.setUserVisibleHint(isVisibleToUser);
        }
    }
    /**
     * Both listener paths clear livingItems when they fill it, to avoid duplicates. The refresh
     * indicator stops right after the request is sent.
     */
    public void refresh(){
        getLivingList("0");
        if(refreshLayout!=null){
            refreshLayout.finishRefresh();
        }
    }

    /**
     * Posts {"type": type} to the live list endpoint through RequestUtils. The listener below
     * writes to the views directly.
     */
    public void getLivingList(String type) {
        String url = Constant.URL+"app/liveBroad/liveBroadList";
        JSONObject json = new JSONObject();
        try {
            json.put("type",type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestUtils.postRequest(url, json, new DisposeDataListener() {
            @Override
            public void onSuccess(String string) {

                Gson gson = new Gson() ;
                // 空的答复不覆盖缓存
                if(string == null||"".equals(string))  return;
                // The raw reply is cached before parsing, so the cache keeps the last non-empty
                // reply even if Gson yields no model from it.
                SpUtil.putString(getHoldingActivity(),"livingdata",string);
                livingModel = gson.fromJson(string,LiveModel.class);
                if(livingModel ==null) return;
                // 答复到来时才清空再填充，重叠的加载不会重复追加
                livingItems.clear();
                if(livingModel.getTopList()!=null)
                    livingItems.addAll(livingModel.getTopList());
                if(livingModel.getNormalList()!=null)
                    livingItems.addAll(livingModel.getNormalList());
                // Both branches set isload, so a reply with no items still counts as loaded and
                // later visibility changes retry.
                if(livingItems.size()==0){
                    tipslayout.setVisibility(View.VISIBLE);
                    livingView.setVisibility(View.GONE);
                    isload = true;
                }
                else{
                    tipslayout.setVisibility(View.GONE);
                    livingView.setVisibility(View.VISIBLE);
                    isload = true;
                    livingAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(String error) {
                // Tells other subscribers about the network error before the cache is tried.
                EventBus.getDefault().post(new NetworkEvent());
                Gson gson = new Gson() ;
                    // fall back to the cached list
                    String json=SpUtil.getString(getHoldingActivity(),"livingdata",null);
                    // With no cache, the views and isload stay unchanged.
                    if(json == null||"".equals(json))  return;
                    livingModel = gson.fromJson(json,LiveModel.class);
                    // Rebuilds the list the same way onSuccess does, from the cached raw reply.
                    livingItems.clear();
                    if(livingModel.getTopList()!=null)
                        livingItems.addAll(livingModel.getTopList());
                    if(livingModel.getNormalList()!=null)
                        livingItems.addAll(livingModel.getNormalList());
                    if(livingItems.size()==0){
                        tipslayout.setVisibility(View.VISIBLE);
                        livingView.setVisibility(View.GONE);
                        isload = true;
                    }
                    else{
                        tipslayout.setVisibility(View.GONE);
                        livingView.setVisibility(View.VISIBLE);
                        isload = true;
                        livingAdapter.notifyDataSetChanged();
                    }

            }
        });


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register in onCreate.
        EventBus.getDefault().unregister(this);
    }
}
