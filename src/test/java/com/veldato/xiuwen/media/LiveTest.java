/*
 * Exercises the live tab, whose three child pages (LivingFragment, AfterLiveFragment,
 * LivefinishFragment) each list the lives in one state, along with the live detail screen and live
 * search, all against the test server behind AppDriver. openLiveTab stores MainActivity in main;
 * page finds a page among the child fragments of every top-level fragment, and list, row and
 * assertRows all build on it. drag sends a pull gesture without settling, so a test can tap or
 * switch tabs while the reload is unanswered; pull adds the settle. detail reads a live's record
 * from the server, both to check what taps changed and to build the LiveItem that openDetail
 * passes to the detail screen.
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
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.veldato.module.common.Model.LiveItem;
import com.veldato.module.common.activity.LoginActivity;
import com.veldato.module.common.utils.SpUtil;
import com.veldato.xiuwen.AppDriver;
import com.veldato.xiuwen.R;
import com.veldato.xiuwen.activity.LiveDetailActivity;
import com.veldato.xiuwen.activity.MainActivity;
import com.veldato.xiuwen.activity.SearchActivity;
import com.veldato.xiuwen.fragment.AfterLiveFragment;
import com.veldato.xiuwen.fragment.LivefinishFragment;
import com.veldato.xiuwen.fragment.LivingFragment;
import com.veldato.xiuwen.fragment.SearchLiveFragment;
import com.veldato.xiuwen.widget.ComonEditLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The live tab (three pages by state) and the live detail screen. */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {
    /**
     * A new driver per test; tearDown closes it.
     */
    private AppDriver driver;
    /**
     * Set by openLiveTab; page and everything built on it read it.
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
    public void liveTabListsEachLiveOnceUnderItsStateAndPullReloads() throws Exception {
        openLiveTab();
        assertRows(LivingFragment.class, "县运动会开幕式", "农技直播课");
        assertRows(AfterLiveFragment.class, "春节联欢晚会");
        // The finished row shows the ended label and the number 15.
        String finished = assertRows(LivefinishFragment.class, "人大会议直播");
        assertTrue(finished, finished.contains("直播已结束") && finished.contains("15"));

        driver.signIn("13800000000", "12345678");
        // A like on l4 made through the API raises that number to 16 once the page is pulled.
        AppDriver.api("app/Interaction/like", "{\"type\":\"3\",\"targetid\":\"l4\"}");
        pull(page(LivefinishFragment.class));
        assertTrue(assertRows(LivefinishFragment.class, "人大会议直播").contains("16"));
    }

    @Test
    public void emptyPagesShowTheirTipsAndFailedRequestsShowTheCachedCopy() {
        openLiveTab();
        // Overwrites the cached lists of the after-live and finished pages with empty ones before
        // the server stops, so the failed pulls have only empty copies to fall back on.
        String empty = "{\"topList\":[],\"normalList\":[]}";
        SpUtil.putString(main, "afterlive", empty);
        SpUtil.putString(main, "livefinish", empty);
        driver.server.stop();
        for (Class<? extends Fragment> c : new Class[]{LivingFragment.class, AfterLiveFragment.class, LivefinishFragment.class}) {
            pull(page(c));
        }
        // The living page's cache still holds its two rows, so they stay after the failure.
        assertRows(LivingFragment.class, "县运动会开幕式", "农技直播课");
        assertEquals("互联网连接似乎已经断开", ShadowToast.getTextOfLatestToast());
        // Both emptied pages show zero rows and their tips layout, each with its own text.
        for (Class<? extends Fragment> c : new Class[]{AfterLiveFragment.class, LivefinishFragment.class}) {
            View view = page(c).getView();
            assertEquals(0, list(c).getAdapter().getItemCount());
            assertEquals(View.VISIBLE, view.findViewById(R.id.tipslayout).getVisibility());
        }
        assertTrue(AppDriver.texts(page(AfterLiveFragment.class).getView()).contains("此刻暂无待播节目，晚点再来吧！"));
        assertTrue(AppDriver.texts(page(LivefinishFragment.class).getView()).contains("暂无数据！"));
    }

    @Test
    public void rowActionsAskAGuestToSignIn() throws Exception {
        openLiveTab();
        // Each guest tap starts LoginActivity; the intent is taken and checked per tap.
        for (int id : new int[]{R.id.like_layout, R.id.collection}) {
            row(LivingFragment.class, 0).findViewById(id).performClick();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        }
        driver.settle();
        driver.signIn("13800000000", "12345678");
        // After signing in, l1 is still unliked at 20 likes, so the guest taps changed nothing on
        // the server.
        assertFalse(detail("l1").get("whetherLike").getAsBoolean());
        assertEquals(20, detail("l1").get("likeNumber").getAsInt());
    }

    @Test
    public void signedInRowActionsChangeTheServerFlipTheRowAndToast() throws Exception {
        driver.signIn("13800000000", "12345678");
        openLiveTab();
        // A like gives a toast, sets the server flag and shows 21 in the row; a second tap undoes
        // it and returns the count to 20.
        row(LivingFragment.class, 0).findViewById(R.id.like_layout).performClick();
        driver.settle();
        assertEquals("点赞成功", ShadowToast.getTextOfLatestToast());
        assertTrue(detail("l1").get("whetherLike").getAsBoolean());
        assertTrue(AppDriver.texts(row(LivingFragment.class, 0)).contains("21"));
        row(LivingFragment.class, 0).findViewById(R.id.like_layout).performClick();
        driver.settle();
        assertEquals("取消点赞成功", ShadowToast.getTextOfLatestToast());
        assertEquals(20, detail("l1").get("likeNumber").getAsInt());

        // l4 is in the seed user's collection
        row(LivefinishFragment.class, 0).findViewById(R.id.collection).performClick();
        driver.settle();
        assertEquals("取消收藏成功", ShadowToast.getTextOfLatestToast());
        assertFalse(detail("l4").get("whetherCollect").getAsBoolean());
        row(LivefinishFragment.class, 0).findViewById(R.id.collection).performClick();
        driver.settle();
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        assertTrue(detail("l4").get("whetherCollect").getAsBoolean());
    }

    @Test
    public void openingARowCountsAPlayAndShowsTheLiveDetail() throws Exception {
        openLiveTab();
        row(LivingFragment.class, 0).findViewById(R.id.detail_click_layout).performClick();
        Activity detail = driver.follow();
        assertTrue(detail instanceof LiveDetailActivity);
        // Opening the row counts a play, so l1's count becomes 301 and the detail shows 播放301次.
        assertEquals(301, detail("l1").get("count_play").getAsInt());
        String texts = AppDriver.screen(detail);
        assertTrue(texts, texts.contains("县运动会开幕式") && texts.contains("播放301次") && texts.contains("直播时间: "));
        assertTrue(texts, texts.contains("加油！"));
        // The player's url is a private field, read through reflection.
        assertEquals("http://app.example/static/live/l1.mp4",
                ReflectionHelpers.getField(detail.findViewById(R.id.detail_player), "url"));
        ComonEditLayout bar = detail.findViewById(R.id.bottom_layout);
        for (View v : new View[]{bar.likelayout, bar.commentlayout, bar.collection, bar.share}) {
            assertEquals(View.VISIBLE, v.getVisibility());
        }
    }

    @Test
    public void detailActionBarShowsOnlyWhatTheLiveAllows() throws Exception {
        // The flags are changed only in the local JSON before Gson turns it into a LiveItem; the
        // server's record stays as it was.
        JsonObject live = detail("l1");
        live.addProperty("allow_share", false);
        ComonEditLayout bar = openDetail(live);
        assertEquals(View.VISIBLE, bar.collection.getVisibility());
        assertEquals(View.GONE, bar.share.getVisibility());

        live.addProperty("allow_share", true);
        live.addProperty("allow_collect", false);
        live.addProperty("allow_comment", false);
        bar = openDetail(live);
        assertEquals(View.GONE, bar.collection.getVisibility());
        assertEquals(View.VISIBLE, bar.share.getVisibility());
        assertEquals(View.GONE, bar.commentlayout.getVisibility());
        assertEquals(View.VISIBLE, bar.likelayout.getVisibility());

        // The flags carry over from the earlier steps, so collect and comment are already off;
        // with share and like off as well, all four are off and the whole bar is hidden.
        live.addProperty("allow_share", false);
        live.addProperty("allow_like", false);
        assertEquals(View.GONE, openDetail(live).getVisibility());
    }

    @Test
    public void aTapOrALeaveBeforeAPullIsAnsweredActsOnTheShownLivesAndListsThemOnce() {
        openLiveTab();
        TabLayout tabs = main.findViewById(R.id.live_tab);
        // The tap lands while the living page's reload is unanswered and still opens the detail.
        drag(page(LivingFragment.class));
        row(LivingFragment.class, 0).findViewById(R.id.detail_click_layout).performClick();
        assertEquals(LiveDetailActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
        // each page is left before its answer arrives
        tabs.getTabAt(1).select();
        drag(page(AfterLiveFragment.class));
        tabs.getTabAt(2).select();
        drag(page(LivefinishFragment.class));
        tabs.getTabAt(0).select();
        driver.settle();
        // After settling, each page lists each live exactly once.
        assertRows(LivingFragment.class, "县运动会开幕式", "农技直播课");
        assertRows(AfterLiveFragment.class, "春节联欢晚会");
        assertRows(LivefinishFragment.class, "人大会议直播");
    }

    @Test
    public void errorPagesShowTheCachedListsAndKeepTheDetailOpen() {
        openLiveTab();
        // With the list request broken, the two later pages keep their rows.
        driver.server.breakPath("app/liveBroad/liveBroadList");
        pull(page(AfterLiveFragment.class));
        pull(page(LivefinishFragment.class));
        driver.assertNoCrash();
        assertRows(AfterLiveFragment.class, "春节联欢晚会");
        assertRows(LivefinishFragment.class, "人大会议直播");

        // With comments broken, a row tap still opens the live detail without a crash.
        driver.server.breakPath("app/Interaction/getUserCommentList");
        row(LivingFragment.class, 0).findViewById(R.id.detail_click_layout).performClick();
        assertTrue(driver.follow() instanceof LiveDetailActivity);
        driver.assertNoCrash();
    }

    @Test
    public void searchPullScrolledBeforeItsAnswerShowsTheNewResults() {
        // Search type 3 shows live results; the query 会 matches three lives.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("type", "3");
        SearchActivity search = driver.open(SearchActivity.class, intent);
        ((EditText) search.findViewById(R.id.et_search)).setText("会");
        search.findViewById(R.id.bt_search).performClick();
        driver.settle();
        Fragment lives = null;
        for (Fragment f : search.getSupportFragmentManager().getFragments()) {
            lives = f instanceof SearchLiveFragment ? f : lives;
        }
        RecyclerView list = lives.getView().findViewById(R.id.living_recycle_view);
        assertEquals(3, list.getAdapter().getItemCount());
        // Scrolling while the pull is unanswered must not change the result: after settling, the
        // list still holds three rows.
        drag(lives);
        list.scrollBy(0, 300);
        driver.settle();
        assertEquals(3, list.getAdapter().getItemCount());
    }

    /**
     * Serializes the given JSON as live_data and returns the opened detail's action bar.
     */
    private ComonEditLayout openDetail(JsonObject live) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveDetailActivity.class)
                .putExtra("live_data", new Gson().fromJson(live, LiveItem.class));
        return driver.open(LiveDetailActivity.class, intent).findViewById(R.id.bottom_layout);
    }

    private void openLiveTab() {
        main = driver.open(MainActivity.class);
        main.findViewById(R.id.livelayout).performClick();
        driver.settle();
    }

    /**
     * Searches the child fragments of every top-level fragment in main and fails the test if no
     * page of that class is found.
     */
    private Fragment page(Class<? extends Fragment> cls) {
        for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
            for (Fragment f : tab.getChildFragmentManager().getFragments()) {
                if (cls.isInstance(f)) {
                    return f;
                }
            }
        }
        throw new AssertionError(cls.getSimpleName() + " not shown");
    }

    private RecyclerView list(Class<? extends Fragment> cls) {
        return page(cls).getView().findViewById(R.id.living_recycle_view);
    }

    /**
     * Returns the laid-out row view; a position not laid out gives null.
     */
    private View row(Class<? extends Fragment> cls, int position) {
        return list(cls).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The page lists exactly these names, in order, each once; returns the page's texts. */
    private String assertRows(Class<? extends Fragment> cls, String... names) {
        // Checks the count first, so an extra or duplicated row fails even when every expected
        // name is found.
        assertEquals(names.length, list(cls).getAdapter().getItemCount());
        String texts = AppDriver.texts(list(cls));
        for (int i = 0; i < names.length; i++) {
            assertTrue(texts, AppDriver.texts(row(cls, i)).contains(names[i]));
        }
        return texts;
    }

    private void pull(Fragment page) {
        drag(page);
        driver.settle();
    }

    /** A pull to refresh whose answer has not arrived yet. */
    private void drag(Fragment page) {
        // A drag from y=10 to y=400 over 100 ms on the page's refresh layout, with no settle, so
        // the reload stays unanswered.
        View layout = page.getView().findViewById(R.id.toprefreshLayout);
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 400, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 400, 0));
    }

    /**
     * Fetches a live's current record from the server and returns its result object.
     */
    private JsonObject detail(String liveid) throws Exception {
        return AppDriver.api("app/liveBroad/liveBroadcastDetails", "{\"liveid\":\"" + liveid + "\"}").getAsJsonObject("result");
    }
}
