/*
 * Exercises the news tab of MainActivity and the screens it leads to, against the server AppDriver
 * provides. home, page and feed find fragments by type and by their "channelId" argument. find,
 * waitFor and row search visible view trees by exact text and climb to list rows. Answers arrive
 * off the main thread, so most checks wait with driver.await, waitFor or count instead of
 * asserting right after an action. next, find, row and pages are static and also used by
 * ChannelManageTest. config fills static Constant fields, so tests that call it do so before
 * opening any activity.
 */
package com.veldato.xiuwen.news;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.veldato.module.common.Model.Config;
import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.Model.SpecialTopic;
import com.veldato.module.common.activity.LoginActivity;
import com.veldato.module.common.utils.SpUtil;
import com.veldato.xiuwen.AppDriver;
import com.veldato.xiuwen.R;
import com.veldato.xiuwen.activity.ArticleDetailActivity;
import com.veldato.xiuwen.activity.ChannelActivity;
import com.veldato.xiuwen.activity.HomeDetailActivity;
import com.veldato.xiuwen.activity.MainActivity;
import com.veldato.xiuwen.activity.SearchActivity;
import com.veldato.xiuwen.activity.SpecialTopicActivity;
import com.veldato.xiuwen.fragment.HomeFragment;
import com.veldato.xiuwen.fragment.NewsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 要闻页：频道标签、频道信息流、子频道、专题，经替身服务端运行。 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h5000dp")
public class NewsTest {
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
    public void guestNewsTabShowsDefaultChannelsChildRowAndConfig() throws Exception {
        // The static config fields are filled before MainActivity is created, and the image checks
        // further down depend on them.
        config();
        MainActivity main = driver.open(MainActivity.class);
        assertEquals("推荐,时政,本地,文旅", titles(main));
        TabLayout tabs = main.findViewById(R.id.home_viewpager_tab);
        View row = main.findViewById(R.id.child_item);
        // On the first tab the child row is hidden. It shows for the third tab, which has child
        // channels, and hides again on the fourth.
        assertFalse(row.isShown());
        tabs.getTabAt(2).select();
        driver.settle();
        assertTrue(row.isShown());
        assertEquals("乌当\n贵阳\n", AppDriver.texts(row));
        tabs.getTabAt(3).select();
        driver.settle();
        assertFalse(row.isShown());
        assertEquals(0xFFD81E06, tabs.getTabTextColors().getColorForState(new int[]{android.R.attr.state_selected}, 0));
        // Logo, background bitmap and a non-default add icon load asynchronously, so the check
        // waits for all three together.
        assertTrue(driver.await(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                ImageView add = main.findViewById(R.id.add_img);
                return ((ImageView) main.findViewById(R.id.common_logo)).getDrawable() != null
                        && main.findViewById(R.id.fragmentbglayout).getBackground() instanceof BitmapDrawable
                        && add.getDrawable() != null && shadowOf(add.getDrawable()).getCreatedFromResId() != R.drawable.ic_add;
            }
        }));
        main.findViewById(R.id.add_channel).performClick();
        // A guest's add button goes to LoginActivity instead of ChannelActivity.
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
        main.findViewById(R.id.et_search).performClick();
        Intent search = next();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // The search box starts SearchActivity with type "1".
        assertEquals("1", search.getStringExtra("type"));
    }

    @Test
    public void comingBackToNewsAfterMineKeepsTheSameTabs() throws Exception {
        config();
        MainActivity main = driver.open(MainActivity.class);
        assertEquals("推荐,时政,本地,文旅", titles(main));
        // Switching to other bottom tabs and back must not rebuild the news tabs in a different
        // order.
        main.findViewById(R.id.servicelayout).performClick();
        main.findViewById(R.id.mine_layout).performClick();
        driver.settle();
        main.findViewById(R.id.newslayout).performClick();
        driver.settle();
        assertEquals("推荐,时政,本地,文旅", titles(main));
        // Each of the four tabs must still have its page attached to the pager, in order c1 to c4.
        assertEquals("c1,c2,c3,c4", pages(main));
        ((TabLayout) home(main).getView().findViewById(R.id.home_viewpager_tab)).getTabAt(2).select();
        driver.settle();
        assertEquals("乌当\n贵阳\n", AppDriver.texts(home(main).getView().findViewById(R.id.child_item)));
    }

    @Test
    public void signedInUserSeesFixedAndSubscribedChannels() throws Exception {
        driver.signIn("13800000000", "12345678");
        // The subscriptions change on the server before the main screen opens. 时政 is dropped and
        // 科技 is added at the end.
        AppDriver.api("app/HomePage/unsubscribeChannel", "{\"channelid\":\"c2\"}");
        AppDriver.api("app/HomePage/subscribeChannel", "{\"channelid\":\"c5\"}");
        MainActivity main = driver.open(MainActivity.class);
        assertEquals("推荐,本地,文旅,科技", titles(main));
        main.findViewById(R.id.add_channel).performClick();
        // A signed-in user's add button opens ChannelActivity and not the login screen.
        assertEquals(ChannelActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void failedRequestsFallBackToCachedChannelsAndFeed() throws Exception {
        // The first open loads the c1 feed, which must leave channels and the first feed page
        // cached.
        waitFor(driver, feed(driver.open(MainActivity.class), "c1"), "河道治理成效明显");
        // The base URL points at loopback port 1, so requests from the second MainActivity fail to
        // connect. The tabs, the toast and the c1 feed then have to come from the cache.
        Constant.URL = "http://127.0.0.1:1/";
        MainActivity main = driver.open(MainActivity.class);
        assertEquals("推荐,时政,本地,文旅", titles(main));
        assertEquals("互联网连接似乎已经断开", ShadowToast.getTextOfLatestToast());
        assertNotNull(waitFor(driver, feed(main, "c1"), "河道治理成效明显"));
    }

    @Test
    public void channelFeedShowsBannerTopicsAndArticleRows() throws Exception {
        config();
        MainActivity main = driver.open(MainActivity.class);
        RecyclerView feed = feed(main, "c1");
        waitFor(driver, feed, "新区规划发布");
        // Advancing three seconds moves the banner to its second page, which the first banner
        // click below relies on.
        driver.advance(3000);
        assertNotNull(find(feed, "乡村振兴专题"));
        // The topic card shows its article count.
        assertNotNull(find(feed, "共3条"));
        // a1 has the top marker and a single picture. a2 has a comment count and a three-image
        // grid instead of the single picture. a3 has neither picture view and hides its comment
        // count.
        View a1 = row(find(feed, "置顶：县城新区规划发布"));
        assertTrue(a1.findViewById(R.id.istop).isShown());
        assertTrue(a1.findViewById(R.id.picimage).isShown());
        View a2 = row(find(feed, "春季茶园开采"));
        assertEquals("1评论", ((TextView) a2.findViewById(R.id.comment)).getText().toString());
        assertEquals(3, ((RecyclerView) a2.findViewById(R.id.pic_recycleview)).getAdapter().getItemCount());
        assertFalse(a2.findViewById(R.id.picimage).isShown());
        View a3 = row(find(feed, "图书馆延长开放时间"));
        assertFalse(a3.findViewById(R.id.picimage).isShown() || a3.findViewById(R.id.pic_recycleview).isShown());
        assertFalse(a3.findViewById(R.id.comment).isShown());
        assertEquals("20分钟前", ((TextView) a3.findViewById(R.id.time)).getText().toString());
        // 横幅：第二页跳专题，回到第一页跳文章
        ViewPager pages = (ViewPager) ((ViewGroup) feed.findViewById(R.id.home_banner)).getChildAt(0);
        pages.getChildAt(pages.getCurrentItem()).performClick();
        SpecialTopic topic = (SpecialTopic) next().getSerializableExtra(Constant.topickey);
        assertEquals("s1", topic.getSpecialid());
        driver.advance(3000);
        assertNotNull(find(feed, "新区规划发布"));
        pages.getChildAt(pages.getCurrentItem()).performClick();
        Intent article = next();
        assertEquals(ArticleDetailActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("a1", article.getStringExtra("article"));
    }

    @Test
    public void feedPagesByUpdatetimeToTheEndAndRefreshesFromStart() throws Exception {
        MainActivity main = driver.open(MainActivity.class);
        final RecyclerView feed = feed(main, "c1");
        waitFor(driver, feed, "河道治理成效明显");
        // Counts are written as 2 + n: n article rows after the two rows above them.
        assertEquals(2 + 11, feed.getAdapter().getItemCount());
        // A negative pull loads more, and one further article arrives, which gives 14 rows.
        pull((View) feed.getParent(), -400);
        waitFor(driver, feed, "冬季用电安全提示");
        assertEquals(2 + 12, feed.getAdapter().getItemCount());
        // Another load-more at the end adds nothing, so the count stays 14.
        pull((View) feed.getParent(), -400);
        driver.settle();
        assertEquals(2 + 12, feed.getAdapter().getItemCount());
        // Pulling down refreshes from the first page. The list drops back to 13 rows and the top
        // article is back.
        pull((View) feed.getParent(), 400);
        assertTrue(driver.await(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return feed.getAdapter().getItemCount() == 2 + 11 && find(feed, "置顶：县城新区规划发布") != null;
            }
        }));
    }

    @Test
    public void childChannelOpensHomeDetailWithItsArticles() throws Exception {
        MainActivity main = driver.open(MainActivity.class);
        ((TabLayout) main.findViewById(R.id.home_viewpager_tab)).getTabAt(2).select();
        driver.settle();
        // A child-channel entry is a list row, so row climbs from the matched text to the
        // clickable item view.
        row(find(main.findViewById(R.id.child_item), "乌当")).performClick();
        Activity detail = driver.follow();
        assertTrue(detail instanceof HomeDetailActivity);
        RecyclerView list = detail.findViewById(R.id.articlerecyclerView);
        waitFor(driver, list, "乌当猕猴桃丰收");
        String texts = AppDriver.screen(detail);
        // The screen dump must begin with the activity header, the child title, the first article
        // and its top marker.
        assertTrue(texts, texts.startsWith("== HomeDetailActivity ==\n乌当\n乌当镇赶集日\n置顶\n"));
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void childChannelShowsItsTopicWhichOpens() throws Exception {
        MainActivity main = driver.open(MainActivity.class);
        ((TabLayout) main.findViewById(R.id.home_viewpager_tab)).getTabAt(2).select();
        driver.settle();
        row(find(main.findViewById(R.id.child_item), "贵阳")).performClick();
        Activity detail = driver.follow();
        View card = waitFor(driver, detail.findViewById(R.id.articlerecyclerView), "地铁通车");
        ((View) card.getParent().getParent()).performClick();
        Intent topic = next();
        assertEquals(SpecialTopicActivity.class.getName(), topic.getComponent().getClassName());
        // The topic opened from child channel 贵阳 is s3.
        assertEquals("s3", ((SpecialTopic) topic.getSerializableExtra(Constant.topickey)).getSpecialid());
    }

    @Test
    public void topicCardOpensSpecialTopicWithNumberAndArticles() throws Exception {
        MainActivity main = driver.open(MainActivity.class);
        View card = waitFor(driver, feed(main, "c1"), "乡村振兴");
        ((View) card.getParent().getParent()).performClick();
        Activity topic = driver.follow();
        assertTrue(topic instanceof SpecialTopicActivity);
        // The topic's articles load after the activity opens, so the test waits on the whole decor
        // view.
        waitFor(driver, topic.getWindow().getDecorView(), "猕猴桃种植技术培训");
        String texts = AppDriver.screen(topic);
        assertTrue(texts, texts.startsWith("== SpecialTopicActivity ==\n乡村振兴\n专题一\n专题：乡村振兴纪实\n"));
        row(find(topic.getWindow().getDecorView(), "猕猴桃种植技术培训")).performClick();
        assertEquals("a4", next().getStringExtra("article"));
    }

    @Test
    public void channelWithoutChildrenHidesTheChildRow() throws Exception {
        // 缓存的频道列表里时政没有 children（为 null）；频道请求出错时用缓存
        JsonObject channels = AppDriver.api("app/HomePage/getUserChannelList", null).getAsJsonObject("result");
        // Only the first non-fixed channel loses its children field. This is the tab at index 1
        // once the fixed first tab is counted.
        channels.getAsJsonArray("using_NotFixedChannel").get(0).getAsJsonObject().remove("children");
        // The modified list is saved under the cache key, and the request is then broken so the
        // app falls back to that entry.
        SpUtil.putString(RuntimeEnvironment.getApplication(), "homedata_tab", channels.toString());
        driver.server.breakPath("app/HomePage/getUserChannelList");
        MainActivity main = driver.open(MainActivity.class);
        TabLayout tabs = main.findViewById(R.id.home_viewpager_tab);
        // Tab 2 is selected first so the row is visible. Switching to the channel with null
        // children must then hide it actively.
        tabs.getTabAt(2).select();
        driver.settle();
        tabs.getTabAt(1).select();
        driver.settle();
        assertEquals("时政", tabs.getTabAt(1).getText().toString());
        assertFalse(main.findViewById(R.id.child_item).isShown());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
    public void feedRefreshThenScrollAndFailedLoadMoreKeepTheRows() {
        MainActivity main = driver.open(MainActivity.class);
        RecyclerView feed = feed(main, "c1");
        count(feed, 2 + 11);
        // 下拉刷新，答复到来之前滚动、上拉加载更多
        ((SmartRefreshLayout) feed.getParent()).autoRefresh();
        feed.scrollBy(0, 3000);
        // Refresh, scroll and load-more all start before any answer runs. Afterwards the count
        // must still be 13, with no duplicated or lost rows.
        page(main, "c1").loadMore();
        count(feed, 2 + 11);
        // 到底上拉，加载更多答出错页：缓存的第一页不再接到列表后面
        driver.advance(1000);
        feed.scrollBy(0, 10000);
        driver.server.breakPath("app/HomePage/appHomeData");
        pull((View) feed.getParent(), -400);
        driver.settle();
        assertEquals(2 + 11, feed.getAdapter().getItemCount());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
    public void homeDetailRefreshFillsOnMainThreadAndSurvivesAnErrorPage() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeDetailActivity.class)
                .putExtra("channelId", "c1").putExtra("title", "推荐");
        HomeDetailActivity detail = driver.open(HomeDetailActivity.class, intent);
        RecyclerView list = detail.findViewById(R.id.articlerecyclerView);
        // The starting row count is taken before any refresh, and it is the count the refresh has
        // to come back to.
        int rows = list.getAdapter().getItemCount();
        // 下拉刷新，答复到来之前滚动；答复只在主线程改动列表
        ((SmartRefreshLayout) list.getParent()).autoRefresh();
        list.scrollBy(0, 3000);
        // changesOffMain never runs the main looper, so any change in row count during its wait
        // could only come from another thread.
        assertFalse(changesOffMain(list));
        count(list, rows);
        // A second refresh gets an error page, and the activity must handle it without crashing.
        driver.server.breakPath("app/HomePage/appHomeData");
        ((SmartRefreshLayout) list.getParent()).autoRefresh();
        driver.settle();
        driver.assertNoCrash();
    }

    @Test
    public void topicWithoutHeadImageListsItsArticles() {
        // The topic has only an id and a name, with no head image, and it must still list its
        // articles.
        SpecialTopic topic = new SpecialTopic();
        topic.setSpecialid("s1");
        topic.setSpecial_name("乡村振兴");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpecialTopicActivity.class).putExtra(Constant.topickey, topic);
        waitFor(driver, driver.open(SpecialTopicActivity.class, intent).getWindow().getDecorView(), "猕猴桃种植技术培训");
    }

    /** 主线程不运行，等候三秒：列表条数被别的线程改动时为 true。 */
    public static boolean changesOffMain(RecyclerView list) throws InterruptedException {
        int rows = list.getAdapter().getItemCount();
        // The loop polls at most 150 times at 20 ms, about three seconds, and stops early once the
        // count changes.
        for (int i = 0; i < 150 && list.getAdapter().getItemCount() == rows; i++) {
            Thread.sleep(20);
        }
        return list.getAdapter().getItemCount() != rows;
    }

    private void count(final RecyclerView list, final int rows) {
        assertTrue(driver.await(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                // The condition needs the exact count, and the surrounding assertTrue fails if
                // await gives up first.
                return list.getAdapter().getItemCount() == rows;
            }
        }));
    }

    static Intent next() {
        // Each call takes the next recorded started intent, so calls return intents in the order
        // the activities were started, and null once none are left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void config() throws Exception {
        // The "result" object of the config answer becomes a Config through Gson. frame and
        // content are then copied out of its base configuration into their own static fields.
        Constant.config = new Gson().fromJson(AppDriver.api("app/config/getConfig?type=android", null).get("result"), Config.class);
        Constant.frame = Constant.config.getBaseConfiguration().getFrame();
        Constant.content = Constant.config.getBaseConfiguration().getContent();
    }

    private String titles(MainActivity main) {
        final TabLayout tabs = home(main).getView().findViewById(R.id.home_viewpager_tab);
        driver.await(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                // Tabs appear only after the channel answer, so the method waits for at least one.
                // If the wait times out, the loop sees no tabs and returns an empty string.
                return tabs.getTabCount() > 0;
            }
        });
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            sb.append(i > 0 ? "," : "").append(tabs.getTabAt(i).getText());
        }
        return sb.toString();
    }

    /** 要闻页（点播页用同一布局，标签和翻页的 id 相同）。 */
    static Fragment home(MainActivity main) {
        // The search is by fragment type, which keeps lookups inside the news page's views, since
        // the same ids also exist on the demand page.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeFragment) {
                return f;
            }
        }
        throw new AssertionError("no news tab");
    }

    /** 每个标签位置上挂在页面里的频道页的频道 id。 */
    static String pages(MainActivity main) {
        ViewPager pager = home(main).getView().findViewById(R.id.mViewPager);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<item id>", so
            // each position's page can be fetched by that tag.
            Fragment page = home(main).getChildFragmentManager().findFragmentByTag(
                    "android:switcher:" + R.id.mViewPager + ":" + ((FragmentPagerAdapter) pager.getAdapter()).getItemId(i));
            // The fragment's view must be a direct child of this pager, so the page found for a
            // position is the one actually mounted there.
            assertTrue(page.getView().getParent() == pager);
            sb.append(i > 0 ? "," : "").append(page.getArguments().getString("channelId"));
        }
        return sb.toString();
    }

    private static RecyclerView feed(MainActivity main, String channel) {
        return page(main, channel).getView().findViewById(R.id.articlerecyclerView);
    }

    private static NewsFragment page(MainActivity main, String channel) {
        // The channel page is the child NewsFragment whose "channelId" argument matches. A missing
        // page fails the test.
        for (Fragment f : home(main).getChildFragmentManager().getFragments()) {
            if (f instanceof NewsFragment && channel.equals(f.getArguments().getString("channelId"))) {
                return (NewsFragment) f;
            }
        }
        throw new AssertionError("no page " + channel);
    }

    static TextView find(View view, String text) {
        // isShown also checks ancestors, so a hidden subtree is skipped whole and only visible
        // text can match.
        if (!view.isShown()) {
            return null;
        }
        // Matching uses the full text exactly. Children are searched depth-first in order, and the
        // first match is returned.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static TextView waitFor(AppDriver driver, final View root, final String text) {
        assertTrue(text, driver.await(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return find(root, text) != null;
            }
        }));
        // The search runs again after the wait, so the returned view is the one present when the
        // condition held.
        return find(root, text);
    }

    static View row(View view) {
        // The loop climbs until the parent is a RecyclerView, which makes the returned view the
        // list item containing the given view.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    // dy 为正是下拉，为负是上拉
    private static void pull(View layout, int dy) {
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f, y = layout.getHeight() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            // Five moves step by a fifth of dy each, ten milliseconds apart. For dy -400 they
            // reach 80, 160, 240, 320 and 400 pixels above centre.
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 5f, 0));
        }
        // The up event lands at the full offset 60 ms after the down event. All the times are
        // synthetic, and no looper time passes between events.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y + dy, 0));
    }
}
