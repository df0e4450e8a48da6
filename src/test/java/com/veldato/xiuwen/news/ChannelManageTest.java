/*
 * Exercises the channel-management screens that open from the add button on the news and on-demand
 * tabs, with a user signed in for every test. A test clicks the add button on MainActivity. start
 * then takes the intent that click launched, checks its target class and builds that activity with
 * Robolectric. The grid is read through cell and cells. Edits come from taps on delete icons, taps
 * on rows in the available and recently-deleted lists, or a long-press drag built from synthetic
 * touch events. driver.settle or driver.advance follows each edit so queued main-thread work runs
 * before the assertions. The first test destroys the ChannelActivity controller and then checks
 * that MainActivity's tabs and pager pages follow the new order.
 */
package com.veldato.xiuwen.news;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.veldato.xiuwen.AppDriver;
import com.veldato.xiuwen.R;
import com.veldato.xiuwen.activity.ChannelActivity;
import com.veldato.xiuwen.activity.DemandChannelActivity;
import com.veldato.xiuwen.activity.MainActivity;
import com.veldato.xiuwen.fragment.DemandFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 频道管理：编辑删除、最近删除、添加、长按拖动排序，关闭后要闻标签随之重建。 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h1200dp")
public class ChannelManageTest {
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
        // Signing in matters here, because for a guest the add button starts LoginActivity instead
        // of ChannelActivity, as NewsTest checks.
        driver.signIn("13800000000", "12345678");
    }

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void manageChannelsThenNewsTabsFollow() throws Exception {
        MainActivity main = driver.open(MainActivity.class);
        main.findViewById(R.id.add_channel).performClick();
        ActivityController<ChannelActivity> controller = start(ChannelActivity.class);
        ChannelActivity channels = controller.get();
        RecyclerView grid = channels.findViewById(R.id.recyle_top);
        assertEquals("推荐,时政,本地,文旅", cells(grid, false));
        TextView edit = channels.findViewById(R.id.tv_caozuo);
        // Tapping the operate label switches the grid into edit mode. The label text changes, and
        // delete icons appear on every tile but the first, which gives "0111".
        edit.performClick();
        driver.settle();
        assertEquals("完成", edit.getText().toString());
        assertEquals("0111", cells(grid, true));
        // 删除时政：服务端退订，进入最近删除，也回到可选列表
        cell(grid, 1).findViewById(R.id.img_toprecycle_delete).performClick();
        driver.settle();
        assertEquals("推荐,本地,文旅", cells(grid, false));
        assertTrue(channels.findViewById(R.id.recent_layout).isShown());
        // The server is queried directly: after c2 is removed, the first subscribed channel should
        // be c3.
        assertTrue(AppDriver.api("app/HomePage/getUserChannelList", null).toString().contains("\"subscribeList\":[{\"channelid\":\"c3\""));
        View bottom = channels.findViewById(R.id.recyle_bottom);
        assertTrue(AppDriver.texts(bottom).contains("时政"));
        // Tapping a channel in the available list appends it to the end of the grid.
        NewsTest.row(NewsTest.find(bottom, "科技")).performClick();
        driver.settle();
        assertEquals("推荐,本地,文旅,科技", cells(grid, false));
        // Tapping a channel in the recently-deleted list also appends it to the end. The recent
        // layout hides once that list is empty, and the channel leaves the available list.
        NewsTest.row(NewsTest.find(channels.findViewById(R.id.recent_delete), "时政")).performClick();
        driver.settle();
        assertEquals("推荐,本地,文旅,科技,时政", cells(grid, false));
        assertFalse(channels.findViewById(R.id.recent_layout).isShown());
        assertFalse(AppDriver.texts(bottom).contains("时政"));
        // Tapping the label again leaves edit mode, so none of the five tiles shows a delete icon.
        edit.performClick();
        driver.settle();
        assertEquals("00000", cells(grid, true));
        // The tile at position 3 is dropped onto position 2, so the fourth tile moves ahead of the
        // third. This drag works with edit mode off.
        drag(grid, 3, 2);
        assertEquals("推荐,本地,科技,文旅,时政", cells(grid, false));
        // Finishing the channel screen is what makes the main screen rebuild its tabs once settle
        // runs.
        controller.pause().stop().destroy();
        driver.settle();
        TabLayout tabs = main.findViewById(R.id.home_viewpager_tab);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.append(tabs.getTabAt(i).getText()).append(',');
        }
        assertEquals("推荐,本地,科技,文旅,时政,", titles.toString());
        // The pager pages must carry channel ids in the same order as the tab titles, so the pages
        // are rebuilt and not only the labels.
        assertEquals("c1,c3,c5,c4,c2", NewsTest.pages(main));
    }

    @Test
    public void deleteAfterDragRemovesTheDraggedChannel() throws Exception {
        driver.open(MainActivity.class).findViewById(R.id.add_channel).performClick();
        ActivityController<ChannelActivity> controller = start(ChannelActivity.class);
        RecyclerView grid = controller.get().findViewById(R.id.recyle_top);
        controller.get().findViewById(R.id.tv_caozuo).performClick();
        driver.settle();
        // The drag runs in edit mode. Afterwards position 2 holds the channel that was dragged,
        // not the one that was there before.
        drag(grid, 3, 2);
        assertEquals("推荐,时政,文旅,本地", cells(grid, false));
        // Deleting position 2 must remove the channel now shown there, c4, and not c3, which sat
        // there before the drag.
        cell(grid, 2).findViewById(R.id.img_toprecycle_delete).performClick();
        driver.settle();
        assertEquals("推荐,时政,本地", cells(grid, false));
        String subscribed = AppDriver.api("app/HomePage/getUserChannelList", null).getAsJsonObject("result").get("subscribeList").toString();
        assertTrue(subscribed, subscribed.contains("\"c3\"") && !subscribed.contains("\"c4\""));
        controller.pause().stop().destroy();
    }

    @Test
    public void tapsBeforeTheAnswersActOnTheTappedChannels() throws Exception {
        // 可选频道列表答出错页，下方列表一直没有适配器
        driver.server.breakPath("app/HomePage/getUsableChannelList");
        driver.open(MainActivity.class).findViewById(R.id.add_channel).performClick();
        ActivityController<ChannelActivity> controller = start(ChannelActivity.class);
        ChannelActivity channels = controller.get();
        RecyclerView grid = channels.findViewById(R.id.recyle_top);
        channels.findViewById(R.id.tv_caozuo).performClick();
        driver.settle();
        // 删除时政、本地：第一个答复已排进主线程、还未运行时点第二个
        cell(grid, 1).findViewById(R.id.img_toprecycle_delete).performClick();
        // awaitQueued returns once the first answer is posted to the main looper, and the looper
        // is not run. The grid has not changed yet, so position 2 is still the second channel
        // chosen for deletion.
        awaitQueued();
        cell(grid, 2).findViewById(R.id.img_toprecycle_delete).performClick();
        driver.settle();
        // Both taps must take effect, and neither may be lost or applied to a shifted position.
        assertEquals("推荐,文旅", cells(grid, false));
        // 最近删除里两个都点回，也是如此
        View recent = channels.findViewById(R.id.recent_delete);
        NewsTest.row(NewsTest.find(recent, "时政")).performClick();
        // Same pattern for restoring: the second tap happens while the first answer is still
        // queued.
        awaitQueued();
        NewsTest.row(NewsTest.find(recent, "本地")).performClick();
        driver.settle();
        assertEquals("推荐,文旅,时政,本地", cells(grid, false));
        assertFalse(channels.findViewById(R.id.recent_layout).isShown());
        controller.pause().stop().destroy();
    }

    @Test
    public void demandChannelGridReordersByLongPressDrag() throws Exception {
        MainActivity main = driver.open(MainActivity.class);
        // Every DemandFragment found gets its own add button clicked, which leads to
        // DemandChannelActivity.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DemandFragment) {
                f.getView().findViewById(R.id.add_channel).performClick();
            }
        }
        ActivityController<DemandChannelActivity> controller = start(DemandChannelActivity.class);
        RecyclerView grid = controller.get().findViewById(R.id.recyle_top);
        assertEquals("推荐,新闻,纪录", cells(grid, false));
        // Position 2 is dropped onto position 1, so the last two tiles swap. Here no edit mode is
        // entered first.
        drag(grid, 2, 1);
        assertEquals("推荐,纪录,新闻", cells(grid, false));
        controller.pause().stop().destroy();
    }

    private <T extends Activity> ActivityController<T> start(Class<T> cls) {
        // NewsTest.next takes the intent the previous click started, so start must follow that
        // click directly.
        Intent next = NewsTest.next();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        // setup() takes the activity through create, start and resume before the returned
        // controller is used. The caller keeps the controller so it can destroy the activity
        // later.
        ActivityController<T> controller = Robolectric.buildActivity(cls, next).setup();
        driver.settle();
        return controller;
    }

    /** 等到有答复排进主线程队列（不运行它）。 */
    private static void awaitQueued() throws InterruptedException {
        // The loop polls at most 500 times at 20 ms, about 10 seconds, while the main looper is
        // idle. It stops as soon as anything is queued. It returns without failing if nothing
        // arrives.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(20);
        }
    }

    private static View cell(RecyclerView grid, int position) {
        // This needs the position to be laid out. findViewHolderForAdapterPosition gives null
        // otherwise, and this line would then throw.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String cells(RecyclerView grid, boolean icons) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            View cell = cell(grid, i);
            // In icon mode each tile adds '1' or '0' for its delete icon. Otherwise the tile
            // titles are joined with commas.
            sb.append(icons ? (cell.findViewById(R.id.img_toprecycle_delete).isShown() ? "1" : "0")
                    : (i > 0 ? "," : "") + ((TextView) cell.findViewById(R.id.tv_single)).getText());
        }
        return sb.toString();
    }

    /** 长按第 from 格，拖过第 to 格的中线后松开。 */
    private void drag(RecyclerView grid, int from, int to) {
        View a = cell(grid, from), b = cell(grid, to);
        float x0 = a.getLeft() + a.getWidth() / 2f, y0 = a.getTop() + a.getHeight() / 2f;
        // The end point is a quarter of the way into the target tile, which is past its midline
        // when dragging toward the left, as in drag(grid, 3, 2).
        float x1 = b.getLeft() + b.getWidth() / 4f, y1 = b.getTop() + b.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // Holding for a second goes beyond the platform's long-press timeout, so the following
        // moves are taken as a drag and not a scroll or tap.
        driver.advance(1000);
        // Ten evenly spaced moves run along the line from start to end. For each step the main
        // looper runs 20 ms so work posted by that step runs before the next event.
        for (int i = 1; i <= 10; i++) {
            grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y1, 0));
        // The second advance lets the drop and any work it posts finish before the test reads the
        // grid.
        driver.advance(1000);
    }
}
