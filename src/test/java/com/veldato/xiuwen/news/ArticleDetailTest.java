/*
 * Drives ArticleDetailActivity under Robolectric through AppDriver, opening it with an "article"
 * extra and checking what it shows for different article ids. Every test opens the screen through
 * open, which hands off to loaded. loaded waits until a title, the no-content layout or the
 * network-error layout appears. The helpers text, icon and shown then read the views. The offline
 * test sets the shadow ConnectivityManager's active network to null before opening and restores it
 * before tapping retry, so the order of those calls matters.
 */
package com.veldato.xiuwen.news;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldato.xiuwen.AppDriver;
import com.veldato.xiuwen.R;
import com.veldato.xiuwen.activity.ArticleDetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 文章详情：标题、计数、按文章许可显示的操作栏、点赞收藏状态、网页；断网与空内容。 */
@RunWith(RobolectricTestRunner.class)
public class ArticleDetailTest {
    /**
     * Created in setUp and closed in tearDown, so no test reuses another test's driver.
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
    public void signedInReaderSeesCountsStatesAndPage() throws Exception {
        // These checks run for a signed-in reader, and the like and collect icons are expected in
        // their selected form.
        driver.signIn("13800000000", "12345678");
        ArticleDetailActivity detail = open("a2");
        assertEquals("春季茶园开采", text(detail, R.id.title));
        assertEquals("5", text(detail, R.id.like_count));
        assertEquals("1", text(detail, R.id.comment_count));
        // The four characters are like, comment, share and collect visibility in that order, so
        // "1111" means all four are shown.
        assertEquals("1111", shown(detail));
        assertEquals(R.mipmap.comon_like_select, icon(detail, R.id.dianzan));
        assertEquals(R.mipmap.common_collect_select, icon(detail, R.id.collect));
        // The URL is read from the WebView's shadow, which records the last URL passed to a load
        // call.
        assertEquals("http://app.example/static/page/article/a2", shadowOf(detail.<android.webkit.WebView>$(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void actionBarShowsOnlyWhatTheArticleAllows() {
        // For example, "1101" for a3 means every action except share is shown.
        assertEquals("1101", shown(open("a3")));
        ArticleDetailActivity a6 = open("a6");
        assertEquals("1011", shown(a6));
        // For a6 the comment action is hidden, and the separate comment text view must be hidden
        // as well.
        assertFalse(a6.findViewById(R.id.comment_txt).isShown());
        assertEquals("0111", shown(open("a8")));
        assertEquals("1110", shown(open("a11")));
        // For a23 the whole bottom bar is hidden, so shown would give "0000" here too, because
        // isShown also requires every ancestor to be visible.
        assertFalse(open("a23").findViewById(R.id.bottom_layout).isShown());
    }

    @Test
    public void offlineShowsErrorLayoutWhoseRetryLoads() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current active network is kept so it can be put back before the retry.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, the activity starts in its offline state.
        shadowOf(cm).setActiveNetworkInfo(null);
        ArticleDetailActivity detail = open("a4");
        assertTrue(detail.findViewById(R.id.neterrolayout).isShown());
        assertFalse(detail.findViewById(R.id.webviewlayout).isShown());
        // The network is restored before the click, so the retry runs with a network present.
        shadowOf(cm).setActiveNetworkInfo(online);
        detail.findViewById(R.id.tryagin).performClick();
        // The error layout is already hidden right after the click, but the title arrives later,
        // so loaded waits again before the title is read.
        assertFalse(detail.findViewById(R.id.neterrolayout).isShown());
        assertEquals("猕猴桃种植技术培训", text(loaded(detail), R.id.title));
        assertTrue(detail.findViewById(R.id.bottom_layout).isShown());
    }

    @Test
    public void emptyAnswerShowsNoContentLayout() {
        ArticleDetailActivity detail = open("a24");
        assertTrue(detail.findViewById(R.id.nocontentlayout).isShown());
        assertFalse(detail.findViewById(R.id.webviewlayout).isShown());
    }

    private ArticleDetailActivity open(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleDetailActivity.class);
        intent.putExtra("article", id);
        // driver.open builds the activity, and loaded blocks until it reaches one of its three end
        // states.
        return loaded(driver.open(ArticleDetailActivity.class, intent));
    }

    private ArticleDetailActivity loaded(final ArticleDetailActivity detail) {
        // The condition holds for a non-empty title, the no-content layout or the error layout, so
        // open returns for the loaded, empty and offline cases alike. The boolean from await is
        // ignored here, so a timeout shows up as a failing assertion afterwards.
        driver.await(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return text(detail, R.id.title).length() > 0 || detail.findViewById(R.id.nocontentlayout).isShown()
                        || detail.findViewById(R.id.neterrolayout).isShown();
            }
        });
        return detail;
    }

    private static String text(ArticleDetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    private static int icon(ArticleDetailActivity detail, int id) {
        // The drawable's shadow records the resource id it was created from, so the test can
        // compare against mipmap ids instead of bitmaps.
        return shadowOf(((ImageView) detail.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** 点赞、评论、分享、收藏各是否显示，如 "1101"。 */
    private static String shown(ArticleDetailActivity detail) {
        StringBuilder sb = new StringBuilder();
        // The id order fixes the meaning of each character position in the result.
        for (int id : new int[]{R.id.like_layout, R.id.comment_layout, R.id.share, R.id.collect}) {
            sb.append(detail.findViewById(id).isShown() ? '1' : '0');
        }
        return sb.toString();
    }
}
