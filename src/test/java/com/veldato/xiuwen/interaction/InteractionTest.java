/*
 * Drives the app's comment, like, collect and share flows end to end through its own screens, with
 * a new AppDriver for each test. Each test either signs in or deliberately stays signed out, opens
 * a screen and clicks real views. It then calls settle so queued work finishes before it asserts
 * on views, toasts, dialogs or the driver's server. Small static helpers find a list row by its
 * text, the bottom action bar, a popup that is showing and the resource an icon came from, and
 * they synthesise touches for the swipe. The row lookup skips views that are not shown, and the
 * tall-screen qualifier gives lists room to lay out the rows the tests look for.
 */
package com.veldato.xiuwen.interaction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.veldato.module.common.activity.LoginActivity;
import com.veldato.xiuwen.AppDriver;
import com.veldato.xiuwen.R;
import com.veldato.xiuwen.activity.ArticleDetailActivity;
import com.veldato.xiuwen.activity.DemandDetailActivity;
import com.veldato.xiuwen.activity.LiveDetailActivity;
import com.veldato.xiuwen.activity.MainActivity;
import com.veldato.xiuwen.activity.MyCollecttionActivity;
import com.veldato.xiuwen.activity.MyCommentActivity;
import com.veldato.xiuwen.news.NewsTest;
import com.veldato.xiuwen.widget.ComonEditLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 评论、点赞、收藏、分享，详情页评论列表，我的评论，我的收藏：都经由应用自己的界面与替身服务端。 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class InteractionTest {
    /**
     * Created in setUp and closed in tearDown, so each test starts from a fresh driver.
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
    public void signedOutBarOpensLoginAndBlankCommentSendsNothing() throws Exception {
        ComonEditLayout bar = bar(article("a2"));
        // Signed out, each of the four bar controls must start the login screen instead of acting.
        // getNextStartedActivity takes one intent per click, so a control that started nothing
        // fails when next is null.
        for (View v : new View[]{bar.comment_txt, bar.comment_img, bar.dianzai, bar.collection}) {
            v.performClick();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        }
        // No input popup may appear while signed out, and after settling the like count still
        // shows its seeded 5, so the like click changed nothing.
        assertNull(popup());
        driver.settle();
        assertEquals("5", bar.likecount.getText().toString());

        // Once signed in, a comment of only spaces is refused on the client: a prompt toast, the
        // input stays open, and approveComments returns 0 because nothing is pending.
        driver.signIn("13800000000", "12345678");
        bar.comment_txt.performClick();
        PopupWindow input = popup();
        ((EditText) input.getContentView().findViewById(R.id.conment_et)).setText("   ");
        input.getContentView().findViewById(R.id.commmet_send).performClick();
        driver.settle();
        assertEquals("请输入评论", ShadowToast.getTextOfLatestToast());
        assertTrue(input.isShowing());
        assertEquals(0, driver.server.approveComments());
    }

    @Test
    public void commentShortcutThenPendingUntilApproved() throws Exception {
        driver.signIn("13800000000", "12345678");
        Activity main = driver.open(MainActivity.class);
        main.findViewById(R.id.demandlayout).performClick();
        driver.settle();
        // The row's comment shortcut opens the detail screen with the input popup already showing,
        // without a second click on the bar.
        row(main, "航拍县城新貌").findViewById(R.id.comment_layout).performClick();
        Activity detail = driver.follow();
        PopupWindow input = popup();
        assertTrue(input.isShowing());
        ((EditText) input.getContentView().findViewById(R.id.conment_et)).setText("期待更多航拍");
        input.getContentView().findViewById(R.id.commmet_send).performClick();
        driver.settle();
        assertEquals("评论成功，等待审核", ShadowToast.getTextOfLatestToast());
        detail.finish();

        Activity mine = driver.open(MyCommentActivity.class);
        View mineRow = row(mine, "期待更多航拍");
        // A my-comments row shows both the comment and the title of its item, and its detail link
        // reopens that item.
        assertTrue(AppDriver.texts(mineRow).contains("航拍县城新貌"));
        mineRow.findViewById(R.id.detail_click_layout).performClick();
        detail = driver.follow();
        // Before approval the new comment is neither listed on the detail screen nor counted, so
        // the count stays at 2.
        assertFalse(AppDriver.screen(detail).contains("期待更多航拍"));
        assertEquals("2", bar(detail).commentcount.getText().toString());

        // approveComments returns how many pending comments it approved, here the single new one;
        // the reopened detail then counts 3.
        assertEquals(1, driver.server.approveComments());
        row(mine, "期待更多航拍").findViewById(R.id.detail_click_layout).performClick();
        detail = driver.follow();
        assertEquals("3", bar(detail).commentcount.getText().toString());
        // 置顶评论在前，其余按时间新到旧；每条有作者、时间和内容
        String list = AppDriver.texts(detail.findViewById(R.id.comment_recycleview));
        // Each comment adds author, text and a relative time. The new one may read as just now or
        // one minute ago, depending on how long the test ran, while the older ones accept any
        // number of minutes.
        assertTrue(list, list.matches("小明\n画面很美\n\\d+分钟前\n测试用户\n期待更多航拍\n(刚刚|1分钟前)\n测试用户\n家乡变化真大\n\\d+分钟前\n"));
    }

    @Test
    public void likeOnListRowAndActionBarKeepsServerState() throws Exception {
        driver.signIn("13800000000", "12345678");
        Activity main = driver.open(MainActivity.class);
        main.findViewById(R.id.demandlayout).performClick();
        driver.settle();
        // Liking from the list row updates that row's count and icon after settling. The row is
        // looked up again instead of reusing the clicked view.
        row(main, "非遗手艺人").findViewById(R.id.like_layout).performClick();
        driver.settle();
        View row = row(main, "非遗手艺人");
        assertEquals("1", ((TextView) row.findViewById(R.id.living_dianzan)).getText().toString());
        assertEquals(R.mipmap.living_like_select, icon((ImageView) row.findViewById(R.id.like_img)));

        row.findViewById(R.id.detail_click_layout).performClick();
        // The detail bar must agree with the list: already liked with count 1. A second click
        // unlikes, which drops the count to 0 and restores the plain icon.
        ComonEditLayout bar = bar(driver.follow());
        assertEquals("1", bar.likecount.getText().toString());
        assertEquals(R.mipmap.comon_like_select, icon(bar.dianzai));
        bar.dianzai.performClick();
        driver.settle();
        assertEquals("0", bar.likecount.getText().toString());
        assertEquals(R.mipmap.common_like, icon(bar.dianzai));
        // The list row behind the detail also reads 0, so the unlike reached the data the list
        // shows and not only the bar.
        assertEquals("0", ((TextView) row(main, "非遗手艺人").findViewById(R.id.living_dianzan)).getText().toString());
    }

    @Test
    public void collectOnActionBarFillsMyCollection() throws Exception {
        driver.signIn("13800000000", "12345678");
        ComonEditLayout bar = bar(article("a1"));
        bar.collection.performClick();
        driver.settle();
        assertEquals(R.mipmap.common_collect_select, icon(bar.collection));
        // A second, freshly opened detail of the same article also shows the collected icon, so
        // the state does not live only in the first view.
        assertEquals(R.mipmap.common_collect_select, icon(bar(article("a1")).collection));
        Activity mine = driver.open(MyCollecttionActivity.class);
        assertNotNull(row(mine, "置顶：县城新区规划发布"));

        // Uncollecting removes the row from the MyCollection screen that is already open, without
        // reopening it, and the other collected article stays.
        bar.collection.performClick();
        driver.settle();
        assertEquals(R.mipmap.common_collect, icon(bar.collection));
        assertNull(row(mine, "置顶：县城新区规划发布"));
        assertNotNull(row(mine, "春季茶园开采"));
    }

    @Test
    public void shareNeedsWeChatThenSendsPageToFriendsOrMoments() throws Exception {
        // Sharing needs no sign-in, only an installed WeChat client; without its package a toast
        // appears and no share popup opens.
        ComonEditLayout bar = bar(article("a1"));
        bar.share.performClick();
        assertEquals("您还没有安装微信，请先安装微信客户端", ShadowToast.getTextOfLatestToast());
        assertNull(popup());

        // Registering a PackageInfo under the client's package name with the shadow package
        // manager makes the app see WeChat as installed.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        // scenes and buttons are parallel arrays: index 0 pairs the friends button with the
        // session scene, and index 1 pairs the moments button with the timeline scene.
        int[] scenes = {SendMessageToWX.Req.WXSceneSession, SendMessageToWX.Req.WXSceneTimeline};
        int[] buttons = {R.id.wechat, R.id.wechat_mm};
        for (int i = 0; i < 2; i++) {
            bar.share.performClick();
            popup().getContentView().findViewById(buttons[i]).performClick();
            // 微信 SDK 把请求放进发给微信的 Intent；用 SDK 自己的 fromBundle 读回
            Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.fromBundle(sent.getExtras());
            assertEquals(scenes[i], req.scene);
            // The request must carry the article's title and page address and a non-empty
            // thumbnail.
            assertEquals("置顶：县城新区规划发布", req.message.title);
            assertEquals("http://app.example/static/page/article/a1", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
            assertTrue(req.message.thumbData.length > 0);
        }
    }

    @Test
    public void myCommentsOpenTheirItemsAndDeleteAfterConfirm() throws Exception {
        driver.signIn("13800000000", "12345678");
        // The collection screen only serves as a route to the live item; the comment is then
        // posted from that item's detail bar.
        Activity collects = driver.open(MyCollecttionActivity.class);
        row(collects, "人大会议直播").findViewById(R.id.detail_click_layout).performClick();
        ComonEditLayout bar = bar(driver.follow());
        bar.comment_txt.performClick();
        View input = popup().getContentView();
        ((EditText) input.findViewById(R.id.conment_et)).setText("会议精神要落实");
        input.findViewById(R.id.commmet_send).performClick();
        driver.settle();
        assertEquals("评论成功，等待审核", ShadowToast.getTextOfLatestToast());

        Activity mine = driver.open(MyCommentActivity.class);
        assertTrue(AppDriver.texts(row(mine, "会议精神要落实")).contains("人大会议直播"));
        // Each comment row opens the item it belongs to, whether live, demand or article. The
        // article one is opened by clicking the row itself instead of the detail link.
        row(mine, "会议精神要落实").findViewById(R.id.detail_click_layout).performClick();
        assertEquals("人大会议直播", ((TextView) driver.follow().findViewById(R.id.title)).getText().toString());
        row(mine, "家乡变化真大").findViewById(R.id.detail_click_layout).performClick();
        assertEquals("航拍县城新貌", ((TextView) driver.follow().findViewById(R.id.title)).getText().toString());
        assertTrue(AppDriver.texts(row(mine, "好茶")).contains("春季茶园开采"));
        row(mine, "好茶").performClick();
        assertEquals("春季茶园开采", ((TextView) driver.follow().findViewById(R.id.title)).getText().toString());

        // Cancelling the confirm dialog closes it and keeps the comment, which a freshly opened
        // screen still lists. Confirming then deletes it, shows a success toast and drops only
        // that row from the open list.
        row(mine, "好茶").findViewById(R.id.delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("是否确定删除该评论", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        driver.settle();
        assertFalse(dialog.isShowing());
        assertNotNull(row(driver.open(MyCommentActivity.class), "好茶"));

        row(mine, "好茶").findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        driver.settle();
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertNull(row(mine, "好茶"));
        assertNotNull(row(mine, "家乡变化真大"));
    }

    @Test
    public void myCollectionOpensItemsAndSwipeDeletes() throws Exception {
        driver.signIn("13800000000", "12345678");
        Activity mine = driver.open(MyCollecttionActivity.class);
        // Collected items open the detail screen that matches their kind, and the article row
        // starts its activity with the article id as the extra.
        row(mine, "人大会议直播").findViewById(R.id.detail_click_layout).performClick();
        assertTrue(driver.follow() instanceof LiveDetailActivity);
        row(mine, "航拍县城新貌").findViewById(R.id.detail_click_layout).performClick();
        assertTrue(driver.follow() instanceof DemandDetailActivity);
        row(mine, "春季茶园开采").performClick();
        assertEquals("a2", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("article"));

        // 左滑露出删除，点删除取消收藏并重新加载
        RecyclerView list = mine.findViewById(R.id.recycleView);
        View row = row(mine, "航拍县城新貌");
        // width is the row's full width and range is the delete button's layout width, the
        // distance the row must scroll to uncover it.
        int width = row.getWidth(), range = row.findViewById(R.id.tv_delete).getLayoutParams().width;
        float y = row.getTop() + row.getHeight() / 2f;
        // The drag starts 10 px in from the right edge and moves left in 20 px steps down to half
        // the width. For a width of 400 the moves run 380, 360 … 200 and the finger lifts at 200,
        // a 190 px drag. y is the row's vertical middle in list coordinates, because getTop is
        // measured inside the RecyclerView.
        touch(list, MotionEvent.ACTION_DOWN, width - 10, y);
        for (int x = width - 20; x >= width / 2; x -= 20) {
            touch(list, MotionEvent.ACTION_MOVE, x, y);
        }
        touch(list, MotionEvent.ACTION_UP, width / 2, y);
        // Advancing the clock 500 ms lets the row finish settling, and it must then rest scrolled
        // by exactly range.
        driver.advance(500);
        assertEquals(range, row.getScrollX());
        // Tapping at width minus half of range lands in the middle of the uncovered delete strip.
        touch(list, MotionEvent.ACTION_DOWN, width - range / 2, y);
        touch(list, MotionEvent.ACTION_UP, width - range / 2, y);
        driver.settle();
        assertNull(row(mine, "航拍县城新貌"));
        assertNotNull(row(mine, "春季茶园开采"));
    }

    @Test
    public void myCommentsReloadOnMainThreadAndSurviveErrorPages() throws Exception {
        driver.signIn("13800000000", "12345678");
        Activity mine = driver.open(MyCommentActivity.class);
        // The comment is posted through the API outside the screen, so only a refresh can show it.
        // The refresh must not change the list off the main thread.
        AppDriver.api("app/Interaction/comment", "{\"type\":\"1\",\"targetid\":\"a3\",\"content\":\"开放到几点\"}");
        ((SmartRefreshLayout) mine.findViewById(R.id.refreshLayout)).autoRefresh();
        assertFalse(NewsTest.changesOffMain((RecyclerView) mine.findViewById(R.id.recycleView)));
        driver.settle();
        assertNotNull(row(mine, "开放到几点"));
        // 删除与重新加载都答出错页
        driver.server.breakPath("app/personCenter/removeMyComment");
        row(mine, "好茶").findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        driver.settle();
        driver.server.breakPath("app/personCenter/getMyComment");
        ((SmartRefreshLayout) mine.findViewById(R.id.refreshLayout)).autoRefresh();
        driver.settle();
        // With both the delete and the reload failing, the app must not crash and the list keeps
        // the comment whose delete failed.
        driver.assertNoCrash();
        assertNotNull(row(mine, "好茶"));
    }

    @Test
    public void myCollectionReloadsOnMainThreadAndSurvivesAnErrorPage() throws Exception {
        driver.signIn("13800000000", "12345678");
        Activity mine = driver.open(MyCollecttionActivity.class);
        // The collect goes through the API, so the item appears only after the refresh. A later
        // failing reload must leave the rows already loaded in place.
        AppDriver.api("app/Interaction/collect", "{\"type\":\"1\",\"targetid\":\"a3\"}");
        ((SmartRefreshLayout) mine.findViewById(R.id.refreshLayout)).autoRefresh();
        assertFalse(NewsTest.changesOffMain((RecyclerView) mine.findViewById(R.id.recycleView)));
        driver.settle();
        assertNotNull(row(mine, "图书馆延长开放时间"));
        driver.server.breakPath("app/personCenter/getMyCollect");
        ((SmartRefreshLayout) mine.findViewById(R.id.refreshLayout)).autoRefresh();
        driver.settle();
        driver.assertNoCrash();
        assertNotNull(row(mine, "图书馆延长开放时间"));
    }

    private Activity article(String id) {
        // The article id travels as the "article" extra, the same extra the collection test reads
        // back.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleDetailActivity.class).putExtra("article", id);
        return driver.open(ArticleDetailActivity.class, intent);
    }

    private static ComonEditLayout bar(Activity activity) {
        return activity.findViewById(R.id.bottom_layout);
    }

    private static PopupWindow popup() {
        // The latest popup recorded may already be dismissed; only a showing popup counts,
        // otherwise the result is null.
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return p != null && p.isShowing() ? p : null;
    }

    private static int icon(ImageView view) {
        // Icons are compared by the resource id their drawable was created from, not by pixels.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** 列表中含该文字的一行（RecyclerView 的直接子视图），没有则 null。 */
    private static View row(Activity activity, String text) {
        return row(activity.getWindow().getDecorView(), text);
    }

    /**
     * Searches depth-first, and the first match in child order wins. A TextView with exactly the
     * text climbs its parents to the one whose parent is a RecyclerView, and a match outside any
     * RecyclerView is ignored. Children of a ViewGroup that is not shown are never searched.
     */
    private static View row(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            View r = view;
            while (r.getParent() instanceof View && !(r.getParent() instanceof RecyclerView)) {
                r = (View) r.getParent();
            }
            if (r.getParent() instanceof RecyclerView) {
                return r;
            }
        }
        if (view instanceof ViewGroup && view.isShown()) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View r = row(((ViewGroup) view).getChildAt(i), text);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    private static void touch(View view, int action, float x, float y) {
        // A single-pointer event carries the current uptime as both its down and event time. It is
        // recycled after dispatch because MotionEvent.obtain draws from a pool.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
