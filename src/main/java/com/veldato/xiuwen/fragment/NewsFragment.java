/*
 * Shows a paged list of articles for one channel, with pull-to-refresh and load-more. refresh()
 * empties the shared list and requests the first page with an empty time cursor. loadMore() asks
 * for the next page, using the updatetime of the last item as the cursor. getHomeData caches each
 * reply under the channel id, appends its top and article lists to allArticles, and hands the list
 * and parsed HomeData to the adapter. A failed refresh falls back to the cached reply for the
 * channel.
 */
package com.veldato.xiuwen.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.veldato.module.common.Model.Article;
import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.Model.HomeData;
import com.veldato.module.common.base.BaseFragment;
import com.veldato.module.common.event.NetworkEvent;
import com.veldato.module.common.net.RequestUtils;
import com.veldato.module.common.net.listener.DisposeDataListener;
import com.veldato.module.common.utils.SpUtil;
import com.veldato.xiuwen.R;
import com.veldato.xiuwen.adapter.MyNewsAdapter;
import com.google.gson.Gson;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment  extends BaseFragment {
    private RecyclerView recyclerView;
    private MyNewsAdapter adapter;
    private SmartRefreshLayout refreshLayout;
    private String channelId;
    private int pageSize = 10;//每次请求的条目数
    private List<Article> allArticles = new ArrayList<>();//所有条目的数据
    /**
     * Latest parsed reply. The adapter gets it, and loadMore reads its hasMore flag to decide
     * whether to request another page.
     */
    private HomeData homeData = new HomeData();
    /**
     * refresh() resets this to an empty string and sends it as the cursor. getHomeData's failure
     * path treats an empty cursor as a refresh rather than a load-more.
     */
    private String updatetime = "";
    /**
     * Becomes true once a reply or a cached reply has been applied. setUserVisibleHint uses it to
     * run the first load again when the list is still empty.
     */
    private boolean isload = false;

    /**
     * After refresh() runs, this is the same list object as allArticles, so anything added here
     * also appears in the list the adapter shows.
     */
    private List<Article> temp = new ArrayList<>();


    @Override
    public View initView() {
        View view = View.inflate(getActivity(),R.layout.fragment_new1,null);

        // Needs the arguments set by newInstance. Without them getArguments() returns null and
        // this line throws.
        channelId=getArguments().getString("channelId");

        recyclerView = view.findViewById(R.id.articlerecyclerView);
        refreshLayout = view.findViewById(R.id.refreshLayout);
        adapter = new MyNewsAdapter(allArticles,this,homeData,getContext());
        LinearLayoutManager mgr = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL,false);
        recyclerView.setLayoutManager(mgr);
        recyclerView.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                refresh();
            }
        });

        refreshLayout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                loadMore();
            }
        });
        return view;
    }

    @Override
    public void initData() {
        // autoRefresh shows the refresh header and fires the OnRefreshListener, so the first page
        // is fetched through refresh().
        refreshLayout.autoRefresh();//触发自动刷新
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // This branch runs for either value of isVisibleToUser and skips the super call.
        if (isload && (allArticles ==null ||allArticles.size() ==0)) {
            initData();
        } else {
            super.setUserVisibleHint(isVisibleToUser);
        }

    }


    public void refresh(){
        updatetime = "";
        // Because temp and allArticles are the same list, the clear below empties both. The
        // failure path can then refill the visible list by adding to temp.
        temp = allArticles;
        temp.clear();
        adapter.notifyDataSetChanged();
        getHomeData(channelId,updatetime);
        // The refresh animation ends as soon as the request is issued, not when its reply arrives.
        refreshLayout.finishRefresh();
    }

    public void loadMore(){
        int length = allArticles.size();
        // No request is sent once the last reply has reported no more data. The load-more
        // animation is ended in both branches.
        if(homeData.isHasMore() && length > 0)
        {
            // The cursor is the updatetime of the last item in the list. While a refresh has
            // emptied the list there is no cursor, so nothing is loaded.
            getHomeData(channelId,allArticles.get(length - 1).getUpdatetime() + "");//传入一个时间

            refreshLayout.finishLoadmore();
        }
        else
            refreshLayout.finishLoadmore();
    }


    public static NewsFragment newInstance(String channelId) {
        NewsFragment newsFragment = new NewsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("channelId",channelId);
        newsFragment.setArguments(bundle);
        return newsFragment;
    }

    /**
     * @param channelid 我们传入的栏目参数
     * @param updateTime 是根据时间来多次请求的，这个参数代表上一次请求到数据的最早的排位的时间
     */
    public void getHomeData(String channelid, String updateTime) {
        String url = Constant.URL + "app/HomePage/appHomeData";

        // pageSize is sent as a string, so a first page posts, for example, {"channelid": id,
        // "updatetime": "", "pageSize": "10"}.
        JSONObject data = new JSONObject();
        try {
            data.put("channelid", channelid);
            data.put("updatetime", updateTime);
            data.put("pageSize", pageSize + "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestUtils.postRequest(url, data, new DisposeDataListener(){
            @Override
            public void onSuccess(String responseObj) {
                SpUtil.putString(getHoldingActivity(),"homedata",responseObj);
                Gson gson = new Gson();
                // The failure path reads this per-channel copy back. The fixed homedata key above
                // holds only the latest reply from any channel.
                SpUtil.putString(getHoldingActivity(), channelid, responseObj);
                // An empty reply leaves the list unchanged, because after a refresh temp and
                // allArticles are the same list. isload is still set.
                if (responseObj == null || "".equals(responseObj)) {
                    allArticles = temp;
                    isload = true;
                    adapter.setArticles(allArticles);
                    adapter.notifyDataSetChanged();
                } else {
                    homeData = gson.fromJson(responseObj, HomeData.class);
                    // A reply with no banner, special, top or article entries changes nothing: the
                    // adapter keeps its old data and isload stays as it was.
                    if ((homeData.getBanner_list() == null || homeData.getBanner_list().size() == 0)
                            && (homeData.getSpecial_list() == null || homeData.getSpecial_list().size() == 0)
                            && (homeData.getTop_list() == null || homeData.getTop_list().size() == 0)
                            && (homeData.getArticle_list() == null || homeData.getArticle_list().size() == 0)) {
                        return;
                    } else {
                        // Top items go in before regular articles. On a load-more, both are added
                        // after the items already shown: 10 shown plus 2 top and 8 articles gives
                        // 20.
                        if (homeData.getTop_list() != null) {
                            allArticles.addAll(homeData.getTop_list());
                        }
                        if (homeData.getArticle_list() != null) {
                            allArticles.addAll(homeData.getArticle_list());
                        }
                        // The adapter gets the new homeData only when there is a banner, a
                        // special, or the list has at least one item.
                        if ((homeData.getBanner_list() != null && homeData.getBanner_list().size() != 0) || (
                                homeData.getSpecial_list() != null && homeData.getSpecial_list().size() != 0) || (
                                allArticles.size() != 0)) {
                            isload = true;
                            adapter.setArticles(allArticles);
                            adapter.setHomeData(homeData);
                            adapter.notifyDataSetChanged();
                        } else {
                            allArticles = temp;
                            isload = true;
                            adapter.setArticles(allArticles);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }



            @Override
            public void onFailure(String reasonObj) {
                EventBus.getDefault().post(new NetworkEvent());
                // 加载更多失败时已显示的列表不变
                if (!"".equals(updateTime)) {
                    return;
                }
                Gson gson = new Gson();
                // When a refresh fails, the last cached response for this channel is shown instead.
                String cached = SpUtil.getString(getHoldingActivity(), channelid, null);
                SpUtil.putString(getHoldingActivity(), channelid, cached);
                // If no reply was ever cached for this channel, nothing is shown, and the list
                // stays empty after refresh().
                if (cached != null && !"".equals(cached)) {
                    homeData = gson.fromJson(cached, HomeData.class);
                    if(homeData == null)
                        return;
                    // When called from refresh(), temp is the allArticles list passed to the
                    // adapter just below, so cached top items and then articles appear in that
                    // order.
                    if (homeData.getTop_list() != null) {
                        temp.addAll(homeData.getTop_list());
                    }
                    if (homeData.getArticle_list() != null) {
                        temp.addAll(homeData.getArticle_list());
                    }
                    isload = true;
                    adapter.setArticles(allArticles);
                    adapter.setHomeData(homeData);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

}
