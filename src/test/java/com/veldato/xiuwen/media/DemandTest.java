/*
 * Exercises the on-demand tab for guests and signed-in users: channel tabs, each channel page's
 * video rows, child channels, the video detail screen and search, all against the test server
 * behind AppDriver. Most tests start with openDemandTab, which stores MainActivity in main, and
 * then reach pages through demand and list(channelid), which search the fragment managers; those
 * helpers therefore need main to be set first. Each test shapes server behaviour with breakPath,
 * stop and approveComments, and stages races by holding serverLock so that answers wait while the
 * test pulls or taps. pull simulates a downward drag and then settles, so a reload's answer has
 * been applied before the next step.
 */
package com.veldato.xiuwen.media;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.veldato.module.common.Model.DemandModel;
import com.veldato.module.common.activity.LoginActivity;
import com.veldato.xiuwen.AppDriver;
import com.veldato.xiuwen.R;
import com.veldato.xiuwen.activity.DemandChannelActivity;
import com.veldato.xiuwen.activity.DemandChildActivity;
import com.veldato.xiuwen.activity.DemandDetailActivity;
import com.veldato.xiuwen.activity.MainActivity;
import com.veldato.xiuwen.activity.SearchActivity;
import com.veldato.xiuwen.fragment.DemandDetailFragment;
import com.veldato.xiuwen.fragment.DemandFragment;
import com.veldato.xiuwen.fragment.SearchDemandFragment;
import com.veldato.xiuwen.widget.ComonEditLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The on-demand tab, its child channels and the video detail screen. */
// a tall screen, so that every row of a list is laid out
@Config(qualifiers = "h1500dp")
@RunWith(RobolectricTestRunner.class)
public class DemandTest {
    /**
     * A new driver per test; tearDown closes it.
     */
    private AppDriver driver;
    /**
     * Set by openDemandTab or by a test that opens MainActivity itself; demand, tabs and
     * list(channelid) all read it.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void guestSeesFixedAndDefaultChannelsWithTopThenOrdinaryVideos() {
        openDemandTab();
        assertEquals("推荐 新闻 纪录", tabs());
        // The d1 page is the first tab's page, looked up by its channelId argument.
        RecyclerView list = list("d1");
        // Three rows: the top video first, then the ordinary ones in order.
        assertEquals(3, list.getAdapter().getItemCount());
        String[] titles = {"航拍县城新貌", "非遗手艺人", "交通安全小课堂"};
        for (int i = 0; i < 3; i++) {
            assertTrue(AppDriver.texts(row(list, i)).contains(titles[i]));
        }
        // Row 0 carries the top marker and a relative upload time.
        assertTrue(AppDriver.texts(row(list, 0)).contains("置顶"));
        assertTrue(AppDriver.texts(row(list, 0)).contains("20分钟前"));
        assertEquals("8", text(row(list, 0), R.id.living_dianzan));
        assertEquals("2", text(row(list, 0), R.id.comment));
        // Row 2 hides both its like and comment layouts.
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.like_layout).getVisibility());
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.comment_layout).getVisibility());
        // A pull reloads the page; the count staying at 3 shows the reload replaced the rows
        // rather than appending them.
        pull((View) list.getParent());
        assertEquals(3, list("d1").getAdapter().getItemCount());

        // Each guest tap on like, collect and comment starts LoginActivity; assertStarted consumes
        // that intent, so each pass checks its own tap.
        for (int id : new int[]{R.id.like_layout, R.id.collection, R.id.comment_layout}) {
            row(list, 1).findViewById(id).performClick();
            assertStarted(LoginActivity.class);
        }
        demand().getView().findViewById(R.id.add_channel).performClick();
        assertStarted(LoginActivity.class);
    }

    @Test
    public void signedInUserSeesSubscribedChannelsAndManagesThem() throws Exception {
        driver.signIn("13800000000", "12345678");
        // Subscribing d4 through the API before the tab opens appends 微视频 after the three default
        // tabs.
        AppDriver.api("app/onDemand/subscribe", "{\"channelid\":\"d4\"}");
        openDemandTab();
        assertEquals("推荐 新闻 纪录 微视频", tabs());
        demand().getView().findViewById(R.id.add_channel).performClick();
        assertStarted(DemandChannelActivity.class);
    }

    @Test
    public void childChannelRowOpensTheChildChannelWithItsCachedCopyOnFailure() {
        openDemandTab();
        View children = demand().getView().findViewById(R.id.child_item);
        // The child-channel row is hidden on the first tab and filled once tab 1 is selected, one
        // line per child channel.
        assertEquals(View.GONE, children.getVisibility());
        ((TabLayout) demand().getView().findViewById(R.id.home_viewpager_tab)).getTabAt(1).select();
        driver.settle();
        assertEquals("本地\n访谈\n", AppDriver.texts(children));
        ((RecyclerView) children).findViewHolderForAdapterPosition(0).itemView.performClick();
        // follow returns the activity that the row tap started.
        Activity child = driver.follow();
        assertTrue(child instanceof DemandChildActivity);
        RecyclerView list = child.findViewById(R.id.living_recycle_view);
        assertTrue(AppDriver.screen(child).contains("本地"));
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(AppDriver.texts(row(list, 0)).contains("本地新闻速览"));

        // With the server stopped, the pull fails with a toast, yet the child page still shows its
        // one row, and that row still sends a guest to sign in.
        driver.server.stop();
        pull(child.findViewById(R.id.toprefreshLayout));
        assertEquals("互联网连接似乎已经断开", ShadowToast.getTextOfLatestToast());
        list = child.findViewById(R.id.living_recycle_view);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(AppDriver.texts(row(list, 0)).contains("本地新闻速览"));
        row(list, 0).findViewById(R.id.like_layout).performClick();
        assertStarted(LoginActivity.class);
    }

    @Test
    public void signedInRowActionsReachTheServerAndCommentOpensTheInput() throws Exception {
        driver.signIn("13800000000", "12345678");
        openDemandTab();
        // Like and collect on row 1 of d1; the server's record of v2 then has both flags set and
        // the row shows one like.
        row(list("d1"), 1).findViewById(R.id.like_layout).performClick();
        row(list("d1"), 1).findViewById(R.id.collection).performClick();
        driver.settle();
        JsonObject v2 = video("v2");
        assertTrue(v2.get("whetherLike").getAsBoolean() && v2.get("whetherCollect").getAsBoolean());
        assertEquals("1", text(row(list("d1"), 1), R.id.living_dianzan));

        row(list("d1"), 1).findViewById(R.id.comment_layout).performClick();
        // The comment tap opens DemandDetailActivity, which starts with edit_layout hidden.
        Activity detail = driver.follow();
        assertTrue(detail instanceof DemandDetailActivity);
        assertEquals(View.GONE, detail.findViewById(R.id.edit_layout).getVisibility());
    }

    @Test
    public void openingAVideoCountsAPlayAndTheDetailSendsItsCommentCountToTheList() throws Exception {
        driver.signIn("13900000000", "87654321");
        openDemandTab();
        // Another user's comment on v1 is added and approved on the server; the list still shows 2
        // because it has not reloaded.
        AppDriver.api("app/Interaction/comment", "{\"type\":\"2\",\"targetid\":\"v1\",\"content\":\"拍得好\"}");
        driver.server.approveComments();
        assertEquals("2", text(row(list("d1"), 0), R.id.comment));

        row(list("d1"), 0).findViewById(R.id.detail_click_layout).performClick();
        driver.settle();
        Activity detail = driver.follow();
        String texts = AppDriver.screen(detail);
        // Opening the row counts a play (播放121次) and the detail lists all three comments,
        // including the new one.
        assertTrue(texts, texts.contains("航拍县城新貌") && texts.contains("播放121次") && texts.contains("上传于"));
        assertTrue(texts, texts.contains("画面很美") && texts.contains("家乡变化真大") && texts.contains("拍得好"));
        // The player's url is a private field, read through reflection.
        assertEquals("http://app.example/static/video/v1.mp4",
                ReflectionHelpers.getField(detail.findViewById(R.id.detail_player), "url"));
        // Back in the list, v1 now shows 3 with no reload, so the count came from the detail
        // screen.
        assertEquals("3", text(row(list("d1"), 0), R.id.comment));
    }

    @Test
    public void videoDetailActionBarFollowsTheVideosAllowFlags() throws Exception {
        // v4 and v3 in turn: v4 hides collection and share and shows like and comment, v3 the
        // opposite. The DemandModel is built from the server's detail JSON and passed as
        // demand_data, the same extra a row tap sends.
        for (String id : new String[]{"v4", "v3"}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), DemandDetailActivity.class)
                    .putExtra("demand_data", new Gson().fromJson(video(id), DemandModel.class));
            ComonEditLayout bar = driver.open(DemandDetailActivity.class, intent).findViewById(R.id.bottom_layout);
            boolean v4 = id.equals("v4");
            assertEquals(View.VISIBLE, bar.getVisibility());
            assertEquals(v4 ? View.GONE : View.VISIBLE, bar.collection.getVisibility());
            assertEquals(v4 ? View.GONE : View.VISIBLE, bar.share.getVisibility());
            assertEquals(v4 ? View.VISIBLE : View.GONE, bar.likelayout.getVisibility());
            assertEquals(v4 ? View.VISIBLE : View.GONE, bar.commentlayout.getVisibility());
        }
        // error pages for the detail and its comments leave the screen as it is
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DemandDetailActivity.class)
                .putExtra("demand_data", new Gson().fromJson(video("v3"), DemandModel.class));
        // With both the detail and its comments answering with error pages, opening the screen
        // must not crash.
        driver.server.breakPath("app/onDemand/demandVideoDetails");
        driver.server.breakPath("app/Interaction/getUserCommentList");
        driver.open(DemandDetailActivity.class, intent);
        driver.assertNoCrash();
    }

    @Test
    public void reloadsReplaceTheListOnceAndAnErrorPageKeepsTheCachedCopy() {
        openDemandTab();
        Activity child = driver.open(DemandChildActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                DemandChildActivity.class).putExtra("channnelid", "d21").putExtra("channelname", "本地"));
        // The d1 page is the parent of its RecyclerView; the child page uses its refresh layout;
        // list(View) finds the RecyclerView inside either.
        View[] pages = {(View) list("d1").getParent(), child.findViewById(R.id.toprefreshLayout)};
        String[] firsts = {"航拍县城新貌", "本地新闻速览"};
        for (int i = 0; i < 2; i++) {
            // two pulls while the server holds its answers; a row tapped meanwhile opens its video
            synchronized (serverLock()) {
                pull(pages[i]);
                pull(pages[i]);
                row(list(pages[i]), 0).findViewById(R.id.detail_click_layout).performClick();
            }
            Intent detail = AppDriver.nextStarted();
            assertEquals(firsts[i], ((DemandModel) detail.getSerializableExtra("demand_data")).getTitle());
            driver.settle();
            // Once the two answers are applied, the list holds 3 rows for d1 and 1 for d21, not
            // double, so only one of the overlapping reloads replaced the list.
            assertEquals(i == 0 ? 3 : 1, list(pages[i]).getAdapter().getItemCount());
        }
        // With the list request broken, a pull on either page must keep the cached first row.
        driver.server.breakPath("app/onDemand/demandVideoList");
        for (int i = 0; i < 2; i++) {
            pull(pages[i]);
            driver.assertNoCrash();
            assertTrue(AppDriver.texts(row(list(pages[i]), 0)).contains(firsts[i]));
        }
    }

    @Test
    public void channelListErrorPageLeavesTheTabEmptyUntilChannelsAreEdited() throws Exception {
        driver.signIn("13800000000", "12345678");
        driver.server.breakPath("app/onDemand/getDemandChannelList");
        openDemandTab();
        driver.assertNoCrash();
        // When the channel list request fails, the tab row stays empty.
        assertEquals("", tabs());
        demand().getView().findViewById(R.id.add_channel).performClick();
        ActivityController<DemandChannelActivity> channels =
                Robolectric.buildActivity(DemandChannelActivity.class, AppDriver.nextStarted()).setup();
        driver.settle();
        ViewGroup bottom = channels.get().findViewById(R.id.recyle_bottom);
        // Searches the laid-out groups of the available list for the entry whose text is exactly
        // 微视频 and taps it to subscribe.
        for (int i = 0; i < bottom.getChildCount(); i++) {
            ViewGroup group = bottom.getChildAt(i).findViewById(R.id.bottomview);
            for (int j = 0; j < group.getChildCount(); j++) {
                if (AppDriver.texts(group.getChildAt(j)).equals("微视频\n")) {
                    group.getChildAt(j).findViewById(R.id.tv_bottom).performClick();
                }
            }
        }
        driver.settle();
        // Destroying the editor makes the tab rebuild from the new subscription, leaving 微视频 as
        // the only tab.
        channels.pause().stop().destroy();
        driver.settle();
        assertEquals("微视频", tabs());
    }

    @Test
    public void aTabLeftBeforeItsChannelsArriveIgnoresThem() {
        main = driver.open(MainActivity.class);
        // The tab is added and removed while the server holds its answers, so the channel answers
        // arrive after the fragment is gone.
        DemandFragment tab = DemandFragment.getInstance(null);
        synchronized (serverLock()) {
            main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
            main.getSupportFragmentManager().beginTransaction().remove(tab).commitNow();
        }
        driver.settle();
        driver.assertNoCrash();
    }

    @Test
    public void aFailedSearchLeavesNoStaleRows() {
        // Search type 2 shows on-demand results in a SearchDemandFragment.
        SearchActivity search = driver.open(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("type", "2"));
        ((EditText) search.findViewById(R.id.et_search)).setText("县");
        search.findViewById(R.id.bt_search).performClick();
        driver.settle();
        RecyclerView results = null;
        for (Fragment f : search.getSupportFragmentManager().getFragments()) {
            if (f instanceof SearchDemandFragment) {
                results = f.getView().findViewById(R.id.living_recycle_view);
            }
        }
        assertTrue(AppDriver.texts(results).contains("航拍县城新貌"));
        // A second search whose request fails leaves the result list empty instead of showing the
        // first search's rows.
        driver.server.breakPath("app/search/searchByTypeInfo");
        search.findViewById(R.id.bt_search).performClick();
        driver.settle();
        assertEquals("", AppDriver.texts(results));
    }

    private void openDemandTab() {
        main = driver.open(MainActivity.class);
        main.findViewById(R.id.demandlayout).performClick();
        driver.settle();
    }

    /**
     * Returns the first DemandFragment in main's fragment manager, or fails the test if the tab
     * was never opened.
     */
    private DemandFragment demand() {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DemandFragment) {
                return (DemandFragment) f;
            }
        }
        throw new AssertionError("no on-demand tab");
    }

    /**
     * Tab titles joined by single spaces; an empty tab row gives "".
     */
    private String tabs() {
        TabLayout tab = demand().getView().findViewById(R.id.home_viewpager_tab);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tab.getTabCount(); i++) {
            sb.append(i > 0 ? " " : "").append(tab.getTabAt(i).getText());
        }
        return sb.toString();
    }

    /**
     * Finds the child page whose channelId argument matches, among the tab's child fragments, and
     * returns its list.
     */
    private RecyclerView list(String channelid) {
        for (Fragment f : demand().getChildFragmentManager().getFragments()) {
            if (f instanceof DemandDetailFragment && channelid.equals(f.getArguments().getString("channelId"))) {
                return f.getView().findViewById(R.id.living_recycle_view);
            }
        }
        throw new AssertionError("no page for " + channelid);
    }

    /** The server answers under the lock of its data: while the test holds it, answers wait. */
    private Object serverLock() {
        // Reads the server's private store field through reflection.
        return ReflectionHelpers.getField(driver.server, "store");
    }

    private static RecyclerView list(View page) {
        return page.findViewById(R.id.living_recycle_view);
    }

    /**
     * Returns the laid-out row view; a position not laid out gives null.
     */
    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Consumes the next started intent; if nothing was started, next is null and the test fails.
     */
    private static void assertStarted(Class<?> cls) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
    }

    /**
     * A drag from y=10 to y=400 over 100 ms, then a settle, so the reload's answer has been
     * applied on return.
     */
    private void pull(View layout) {
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 400, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 400, 0));
        driver.settle();
    }

    /**
     * Fetches a video's current record from the server and returns its result object.
     */
    private static JsonObject video(String videoid) throws Exception {
        return AppDriver.api("app/onDemand/demandVideoDetails", "{\"videoid\":\"" + videoid + "\"}").getAsJsonObject("result");
    }
}
