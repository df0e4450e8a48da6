/*
 * Drives the on-demand channel editor under Robolectric against the test server behind AppDriver,
 * checking both what its three lists show and what the server reports as subscribed. Each test
 * signs in, reaches DemandChannelActivity, turns on edit mode, then taps delete icons and channel
 * entries and compares list texts joined by spaces. The first test launches and closes the editor
 * through its own controller, so it can then read the rebuilt tabs of the DemandFragment it found
 * earlier. The second holds each tap until its answer is pending, so the next tap lands before the
 * main thread has applied it. The helpers item, deleteIcon and names all read the screen field, so
 * it must be set before any of them runs.
 */
package com.veldato.xiuwen.media;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.veldato.module.common.Model.Constant;
import com.veldato.xiuwen.AppDriver;
import com.veldato.xiuwen.R;
import com.veldato.xiuwen.activity.DemandChannelActivity;
import com.veldato.xiuwen.activity.MainActivity;
import com.veldato.xiuwen.fragment.DemandFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** On-demand channel management: edit mode, unsubscribe, subscribe, and the tabs rebuilt on close. */
@Config(qualifiers = "h1500dp")
@RunWith(RobolectricTestRunner.class)
public class DemandChannelTest {
    /**
     * A new driver per test, closed in tearDown, so server state and sign-in do not leak between
     * tests.
     */
    private AppDriver driver;
    /**
     * The editor under test; the helpers look views up in it, so each test assigns it right after
     * the editor starts.
     */
    private DemandChannelActivity screen;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void managingChannelsChangesTheSubscriptionsAndClosingRebuildsTheTabs() throws Exception {
        driver.signIn("13800000000", "12345678");
        MainActivity main = driver.open(MainActivity.class);
        main.findViewById(R.id.demandlayout).performClick();
        driver.settle();
        // Picks the DemandFragment out of the main activity's fragments; if none is there, demand
        // stays null and the next click fails.
        DemandFragment demand = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DemandFragment) {
                demand = (DemandFragment) f;
            }
        }
        demand.getView().findViewById(R.id.add_channel).performClick();
        // The add_channel tap only records an intent on the shadow application; the test takes
        // that intent and starts the activity itself.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // built here rather than by the driver, so that the test can close it
        ActivityController<DemandChannelActivity> controller = Robolectric.buildActivity(DemandChannelActivity.class, next).setup();
        screen = controller.get();
        driver.settle();
        // Starting state: the top row holds the three subscribed channels, the bottom the
        // available ones, and delete icons stay hidden outside edit mode.
        assertEquals("推荐 新闻 纪录", names(R.id.recyle_top));
        assertEquals("影视 科普 纪实 微视频", names(R.id.recyle_bottom));
        assertEquals(View.GONE, deleteIcon(1).getVisibility());

        // edit mode shows the delete icons of the channels that are not fixed
        TextView edit = screen.findViewById(R.id.tv_caozuo);
        edit.performClick();
        driver.settle();
        assertEquals("完成", edit.getText().toString());
        // Position 0 keeps its icon hidden even in edit mode, so the first channel cannot be
        // removed.
        assertEquals(View.GONE, deleteIcon(0).getVisibility());
        assertEquals(View.VISIBLE, deleteIcon(1).getVisibility());

        // unsubscribing moves the channel to the recent row and back to the available list
        deleteIcon(1).performClick();
        driver.settle();
        // Removing position 1 (新闻) leaves the top row 推荐 纪录, puts 新闻 in the recent row and back
        // into the available list between 科普 and 纪实.
        assertEquals("推荐 纪录", names(R.id.recyle_top));
        assertEquals("新闻", names(R.id.recent_delete));
        assertEquals("影视 科普 新闻 纪实 微视频", names(R.id.recyle_bottom));
        // The server's list then holds only d3, the channel shown as 纪录; 推荐 is never part of
        // subscribeList.
        assertEquals("[\"d3\"]", subscribed());

        // subscribing from the recent row empties it
        item(R.id.recent_delete, 0).findViewById(R.id.tv_bottom).performClick();
        driver.settle();
        assertEquals("推荐 纪录 新闻", names(R.id.recyle_top));
        assertEquals(View.GONE, screen.findViewById(R.id.recent_layout).getVisibility());
        assertEquals("影视 科普 纪实 微视频", names(R.id.recyle_bottom));

        // subscribing from the available list
        RecyclerView group = item(R.id.recyle_bottom, 1).findViewById(R.id.bottomview);
        group.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_bottom).performClick();
        driver.settle();
        assertEquals("推荐 纪录 新闻 微视频", names(R.id.recyle_top));
        assertEquals("影视 科普 纪实", names(R.id.recyle_bottom));
        // The server keeps subscription order: d3, then 新闻 as d2, then 微视频 as d4.
        assertEquals("[\"d3\",\"d2\",\"d4\"]", subscribed());

        // Back closes the editor, and the controller then runs the rest of its lifecycle so the
        // main screen is resumed before the tabs are read.
        screen.findViewById(R.id.back).performClick();
        controller.pause().stop().destroy();
        driver.settle();
        TabLayout tabs = demand.getView().findViewById(R.id.home_viewpager_tab);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            sb.append(i > 0 ? " " : "").append(tabs.getTabAt(i).getText());
        }
        // The rebuilt tabs follow the editor's final top row in the same order.
        assertEquals("推荐 纪录 新闻 微视频", sb.toString());
        // the page under each tab is that tab's channel
        tabs.getTabAt(1).select();
        driver.settle();
        // A page counts as shown when it is added, attached and marked visible to the user; tab 1
        // is 纪录, so its text must start with d3.
        String shown = "";
        for (Fragment f : demand.getChildFragmentManager().getFragments()) {
            if (f.isAdded() && !f.isDetached() && f.getUserVisibleHint()) {
                shown += f.getArguments().getString("channelId") + " " + AppDriver.texts(f.getView());
            }
        }
        assertTrue(shown, shown.startsWith("d3 ") && shown.contains("古镇百年"));
    }

    @Test
    public void quickTapsActOnTheChannelsTappedAndNeedNoAvailableList() throws Exception {
        driver.signIn("13800000000", "12345678");
        // With the available-list request broken, the editor has only the subscribed list to work
        // from.
        driver.server.breakPath("app/onDemand/getUsableChannelList");
        driver.open(MainActivity.class);
        screen = driver.open(DemandChannelActivity.class);
        driver.assertNoCrash();
        screen.findViewById(R.id.tv_caozuo).performClick();
        driver.settle();
        // each second tap comes after the first answer, before the main thread has handled it
        tapAndAwaitAnswer(deleteIcon(1));
        // Position 2 still holds 纪录 because the first removal has not been applied yet; both 新闻
        // and 纪录 ending up removed shows each tap acted on the channel that was tapped.
        deleteIcon(2).performClick();
        driver.settle();
        assertEquals("推荐", names(R.id.recyle_top));
        // The recent row keeps the order of removal.
        assertEquals("新闻 纪录", names(R.id.recent_delete));
        assertEquals("[]", subscribed());
        // The same race on subscribing: recent entries 0 and 1 are tapped before the first answer
        // is applied, and both return to the top row in order.
        tapAndAwaitAnswer(item(R.id.recent_delete, 0).findViewById(R.id.tv_bottom));
        item(R.id.recent_delete, 1).findViewById(R.id.tv_bottom).performClick();
        driver.settle();
        assertEquals("推荐 新闻 纪录", names(R.id.recyle_top));
        assertEquals(View.GONE, screen.findViewById(R.id.recent_layout).getVisibility());
    }

    /** Taps, then waits for the answer: the grid's list changed, or a task waits on the main thread. */
    private static void tapAndAwaitAnswer(View view) throws InterruptedException {
        // Takes the shared channel list's size as the baseline, then polls every 20 ms until the
        // size changes, the main looper has queued work, or 10 seconds pass; a timeout just
        // returns and leaves the assertions to fail.
        int size = Constant.demandChannel.size();
        view.performClick();
        long end = System.currentTimeMillis() + 10000;
        while (Constant.demandChannel.size() == size && shadowOf(Looper.getMainLooper()).isIdle()
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /**
     * findViewHolderForAdapterPosition only finds rows that have been laid out; the h1500dp
     * qualifier gives the lists room for all rows.
     */
    private View item(int list, int position) {
        return ((RecyclerView) screen.findViewById(list)).findViewHolderForAdapterPosition(position).itemView;
    }

    private View deleteIcon(int position) {
        return item(R.id.recyle_top, position).findViewById(R.id.img_toprecycle_delete);
    }

    /**
     * texts yields one line per text view, so "推荐\n新闻\n纪录\n" becomes "推荐 新闻 纪录".
     */
    private String names(int list) {
        return AppDriver.texts(screen.findViewById(list)).trim().replace('\n', ' ');
    }

    /**
     * Asks the server directly with the signed-in user's token, bypassing the app, and lists the
     * channelid of each subscription.
     */
    private static String subscribed() throws Exception {
        Request request = new Request.Builder().url(Constant.URL + "app/onDemand/getDemandChannelList")
                .addHeader("appKey", Constant.appKey).addHeader("token", Constant.usertoken).build();
        StringBuilder ids = new StringBuilder("[");
        for (JsonElement c : new JsonParser().parse(new OkHttpClient().newCall(request).execute().body().string())
                .getAsJsonObject().getAsJsonObject("result").getAsJsonArray("subscribeList")) {
            // A JsonElement's string form keeps the quotes, and a comma goes in only once the
            // builder holds more than "[", so two ids give ["d3","d2"].
            ids.append(ids.length() > 1 ? "," : "").append(c.getAsJsonObject().get("channelid"));
        }
        return ids.append("]").toString();
    }
}
