/*
 * Hosts three search result tabs (news, on-demand, live) in a ViewPager linked to a TabLayout, all
 * driven by one search box. Pressing the search button copies the trimmed text into the keyword
 * field of the fragment on the current page and calls its refresh. Selecting a tab does the same
 * for the newly selected fragment, so switching tabs re-runs the current text there. The "type"
 * intent extra chooses the starting tab through initPosition. Both the back and cancel controls
 * finish the activity.
 */
package com.veldato.xiuwen.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.veldato.module.common.Model.Article;
import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.Model.DemandModel;
import com.veldato.module.common.Model.LiveItem;
import com.veldato.module.common.base.BaseActivity;
import com.veldato.xiuwen.R;
import com.veldato.xiuwen.adapter.TitleFragmentAdapter;
import com.veldato.xiuwen.fragment.SearchArticlelFragment;
import com.veldato.xiuwen.fragment.SearchDemandFragment;
import com.veldato.xiuwen.fragment.SearchLiveFragment;
import com.veldato.xiuwen.widget.SearchViewNew;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity {
    private SearchViewNew searchView;
    private ViewPager searchViewPager;
    private TextView cancel;
    private TabLayout searchTablayout;
    private SearchArticlelFragment articleFragment;
    private SearchDemandFragment demandFragment;
    private SearchLiveFragment liveFragment;
    /**
     * Holds the intent's "type" extra. "1", "2" and "3" select tabs 0, 1 and 2; null or any other
     * value leaves the first tab.
     */
    String type = "";
    private List<LiveItem> lives = new ArrayList<>();
    private List<DemandModel> demands = new ArrayList<>();
    private List<Article> articles = new ArrayList<>();
    /**
     * The fragment order here must match the title array order and the position checks (0 article,
     * 1 demand, 2 live) in both listeners.
     */
    List<Fragment> fragments = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        searchView = $(R.id.searchView);

        $(R.id.back_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        setTitlelayoutVisible(false);

        type = getIntent().getStringExtra("type");
        searchViewPager = $(R.id.search_viewpager);
        cancel = $(R.id.cancel);
        searchTablayout = $(R.id.search_tab);


        // With three pages and a limit of 3, all fragments stay alive. So keyword and refresh
        // calls always reach live instances.
        searchViewPager.setOffscreenPageLimit(3);
        articleFragment = new SearchArticlelFragment();
        demandFragment = new SearchDemandFragment();
        liveFragment = new SearchLiveFragment();
        fragments.add(articleFragment);
        fragments.add(demandFragment);
        fragments.add(liveFragment);

        if(Constant.isConfiguration && Constant.config != null) {
            setHeadBg(Constant.frame.getTop_bg_url(), $(R.id.search_bg));
        }

        // The titles line up by index with fragments: 资讯 is position 0, 点播 is 1 and 直播 is 2.
        TitleFragmentAdapter adapter = new TitleFragmentAdapter(getSupportFragmentManager(), fragments, new String[]{"资讯", "点播", "直播"});
        searchViewPager.setAdapter(adapter);
        searchTablayout.setupWithViewPager(searchViewPager);
        // Runs after the adapter and tabs are wired so setCurrentItem has pages to move to. It
        // also runs before the tab listener is added below, so choosing the starting tab does not
        // trigger a refresh.
        initPosition();

        //头部搜索栏点击搜索按钮
        searchView.bt_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String searchKey = searchView.et_search.getText().toString().trim();
                // Empty or whitespace-only input is rejected with a toast and no fragment is
                // refreshed.
                if ("".equals(searchKey)) {
                    toast("请输入查找内容！");
                    return;
                } else {
                    // Only the visible page is searched. Other pages receive the keyword later,
                    // when their tab is selected.
                    if(searchViewPager.getCurrentItem() == 0){
                        articleFragment.keyword = searchKey;
                        articleFragment.refresh();
                    }else if(searchViewPager.getCurrentItem() == 1){
                        demandFragment.keyword = searchKey;
                        demandFragment.refresh();
                    }else if(searchViewPager.getCurrentItem() == 2){
                        liveFragment.keyword = searchKey;
                        liveFragment.refresh();
                    }
                }

            }
        });
        //头部搜索栏取消按钮
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        searchTablayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Unlike the button, this path does not check for empty text. Selecting a tab
                // refreshes that fragment with whatever the box holds, including "".
                String searchKey = searchView.et_search.getText().toString().trim();
                if (tab.getPosition() == 0) {
                    articleFragment.keyword = searchKey;
                    articleFragment.refresh();
                } else if (tab.getPosition() == 1) {
                    demandFragment.keyword = searchKey;
                    demandFragment.refresh();
                } else if (tab.getPosition() == 2) {
                    liveFragment.keyword = searchKey;
                    liveFragment.refresh();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    //页码跳转
    public void initPosition() {
        // Comparing with the literal first keeps this null-safe: a missing extra matches none of
        // the branches.
        if ("1".equals(type)) {
            searchViewPager.setCurrentItem(0);
        } else if ("2".equals(type)) {
            searchViewPager.setCurrentItem(1);
        } else if ("3".equals(type)) {
            searchViewPager.setCurrentItem(2);
        }
    }

}
