/*
 * Runs a keyword search for articles and shows the results in a pull-to-refresh list. The caller
 * sets keyword before initData, which starts refresh(). refresh() clears the list and calls search
 * with type "1". A non-empty reply is parsed as a JSON array of Article and replaces the list
 * given to the adapter. A failure only posts a NetworkEvent.
 */
package com.veldato.xiuwen.fragment;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.veldato.module.common.Model.Article;
import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.base.BaseFragment;
import com.veldato.module.common.event.NetworkEvent;
import com.veldato.module.common.net.RequestUtils;
import com.veldato.module.common.net.listener.DisposeDataListener;
import com.veldato.xiuwen.R;
import com.veldato.xiuwen.adapter.ArticleItemAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchArticlelFragment extends BaseFragment {
    private RecyclerView articleView;
    private ArticleItemAdapter articleItemAdapter;
    List<Article> articles = new ArrayList<>();
    private SmartRefreshLayout refreshLayout;

    /**
     * Public and set from outside. While it is null or empty, refresh() only ends the animation
     * and sends no request.
     */
    public String keyword = null;

    @Override
    public View initView() {
        View rootView = View.inflate(getActivity(), R.layout.search_item, null);
        articleView = rootView.findViewById(R.id.living_recycle_view);
        refreshLayout = rootView.findViewById(R.id.toprefreshLayout);
        articleItemAdapter = new ArticleItemAdapter(articles,getContext());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL,false);
        articleView.setLayoutManager(layoutManager);
        articleView.setAdapter(articleItemAdapter);

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                refresh();
            }
        });
        return rootView;
    }

    @Override
    public void initData() {
        refresh();
    }


    public void refresh(){
        if(keyword !=null && !"".equals(keyword) ){
            // Old results are cleared first, so they disappear even if the search then fails or
            // returns nothing.
            articles.clear();
            articleItemAdapter.notifyDataSetChanged();
            // This fragment sends type "1" to the shared searchByTypeInfo endpoint; the demand and
            // live fragments send "2" and "3".
            search("1",keyword);
            // The animation ends as soon as the request is issued, before any reply.
            refreshLayout.finishRefresh();
        }else{
            refreshLayout.finishRefresh();
        }
    }
    public void search(String type,String keyword){
        String url = Constant.URL+"app/search/searchByTypeInfo";
        JSONObject data = new JSONObject();
        try {
            data.put("type",type);
            // The body is, for example, {"type": "1", "info": keyword}.
            data.put("info",keyword);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestUtils.postRequest(url,data,new DisposeDataListener(){
            @Override
            public void onSuccess(String responseObj) {
                Gson gson =new Gson();
                if(responseObj!=null && !"".equals(responseObj)){
                    // The field is reassigned to the parsed list, so the next refresh() clears
                    // this new list rather than the one the adapter was built with.
                    articles = gson.fromJson(responseObj,new TypeToken<List<Article>>(){}.getType());
                    articleItemAdapter.setArticles(articles);
                    articleItemAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(String reasonObj) {
                // Nothing is restored on failure; the list stays empty after the clear in
                // refresh().
                EventBus.getDefault().post(new NetworkEvent());
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
