/*
 * Drives the search screen under Robolectric through an AppDriver. Each test opens SearchActivity
 * with a "type" extra, types a keyword, clicks search, and reads rows from the RecyclerView inside
 * the fragment behind each tab. The open helper builds the launch intent, and the list helper
 * finds a tab's list by its fragment class. NewsTest helpers wait for a row to appear, find a
 * row's view, and read the next started intent. Every test gets a fresh driver in setUp, which
 * tearDown closes. The class-wide qualifier gives a 1600dp-tall screen; one test overrides it with
 * 480dp.
 */
package com.veldato.xiuwen.news;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.veldato.xiuwen.AppDriver;
import com.veldato.xiuwen.R;
import com.veldato.xiuwen.activity.ArticleDetailActivity;
import com.veldato.xiuwen.activity.DemandDetailActivity;
import com.veldato.xiuwen.activity.LiveDetailActivity;
import com.veldato.xiuwen.activity.SearchActivity;
import com.veldato.xiuwen.fragment.SearchArticlelFragment;
import com.veldato.xiuwen.fragment.SearchDemandFragment;
import com.veldato.xiuwen.fragment.SearchLiveFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** 搜索：按 type 打开对应标签，空关键字提示，按当前标签的类型搜索，切换标签用同一关键字再搜。 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h1600dp")
public class SearchTest {
    /**
     * Created new before each test and closed after it, so no test sees another's screens.
     */
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void searchesCurrentTabThenOtherTabsWithSameKeyword() {
        // A type of "2" opens the pager on page 1, the demand tab, as the next line asserts.
        SearchActivity search = open("2");
        assertEquals(1, ((ViewPager) search.findViewById(R.id.search_viewpager)).getCurrentItem());
        ((EditText) search.findViewById(R.id.et_search)).setText("县");
        search.findViewById(R.id.bt_search).performClick();
        RecyclerView demands = list(search, SearchDemandFragment.class);
        // waitFor lets the driver run until a row with this text shows up; row then walks up to
        // that row's view.
        View demand = NewsTest.row(NewsTest.waitFor(driver, demands, "航拍县城新貌"));
        assertTrue(AppDriver.texts(demands).contains("新闻联播县域版"));
        // An empty text dump of the article list shows that the click searched only the current
        // tab.
        assertEquals("", AppDriver.texts(list(search, SearchArticlelFragment.class)));
        demand.findViewById(R.id.detail_click_layout).performClick();
        assertEquals(DemandDetailActivity.class.getName(), NewsTest.next().getComponent().getClassName());

        ((TabLayout) search.findViewById(R.id.search_tab)).getTabAt(0).select();
        RecyclerView articles = list(search, SearchArticlelFragment.class);
        NewsTest.waitFor(driver, articles, "县政府常务会议召开");
        String texts = AppDriver.texts(articles);
        assertTrue(texts, texts.contains("置顶：县城新区规划发布") && texts.contains("5G基站覆盖全县"));
        NewsTest.row(NewsTest.find(articles, "县政府常务会议召开")).performClick();
        Intent article = NewsTest.next();
        assertEquals(ArticleDetailActivity.class.getName(), article.getComponent().getClassName());
        // The article row hands its id to the detail screen in the "article" extra.
        assertEquals("a13", article.getStringExtra("article"));

        ((TabLayout) search.findViewById(R.id.search_tab)).getTabAt(2).select();
        RecyclerView lives = list(search, SearchLiveFragment.class);
        NewsTest.row(NewsTest.waitFor(driver, lives, "县运动会开幕式")).findViewById(R.id.detail_click_layout).performClick();
        assertEquals(LiveDetailActivity.class.getName(), NewsTest.next().getComponent().getClassName());
    }

    @Test
    public void emptyKeywordAsksForInput() {
        SearchActivity search = open("1");
        ((EditText) search.findViewById(R.id.et_search)).setText("  ");
        search.findViewById(R.id.bt_search).performClick();
        assertEquals("请输入查找内容！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h480dp")
    public void refreshThenScrollBeforeTheAnswer() {
        SearchActivity search = open("1");
        ((EditText) search.findViewById(R.id.et_search)).setText("县");
        search.findViewById(R.id.bt_search).performClick();
        final RecyclerView articles = list(search, SearchArticlelFragment.class);
        NewsTest.waitFor(driver, articles, "置顶：县城新区规划发布");
        // The row count after the first answer, which must hold after the refresh.
        final int rows = articles.getAdapter().getItemCount();
        ((SmartRefreshLayout) articles.getParent()).autoRefresh();
        articles.scrollBy(0, 3000);
        // await reports whether the item count comes back to, or stays at, the count before the
        // refresh.
        assertTrue(driver.await(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return articles.getAdapter().getItemCount() == rows;
            }
        }));
    }

    /**
     * Builds the intent that SearchActivity reads its starting tab from and lets the driver launch
     * it.
     */
    private SearchActivity open(String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class);
        intent.putExtra("type", type);
        return driver.open(SearchActivity.class, intent);
    }

    /**
     * Returns the living_recycle_view of the first attached fragment of the given class, so each
     * tab's list is reached through its own fragment; if no such fragment is attached, the
     * AssertionError names the class.
     */
    private static RecyclerView list(SearchActivity search, Class<? extends Fragment> page) {
        for (Fragment f : search.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f)) {
                return f.getView().findViewById(R.id.living_recycle_view);
            }
        }
        throw new AssertionError(page.getName());
    }
}
