/*
 * Tests the activity list fragment and the activity web-page fragment, each added alone to a plain
 * FragmentActivity by host() and backed by the driver's StubServer. A click on an activity without
 * a user starts LoginActivity. With a user it opens WebViewActivity, or loads into the page, a URL
 * that carries the activity id and Constant.usertoken. Other cases cover a broken list path, a
 * group emptied by reflection on the stub server's store, and hiding the list through
 * setUserVisibleHint. Every test uses a fresh AppDriver, which tearDown closes.
 */
package com.veldato.xiuwen.services;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.activity.LoginActivity;
import com.veldato.module.common.activity.WebViewActivity;
import com.veldato.module.common.utils.JsApi1;
import com.veldato.stub.server.StubServer;
import com.veldato.xiuwen.AppDriver;
import com.veldato.xiuwen.R;
import com.veldato.xiuwen.fragment.ActivityFragment;
import com.veldato.xiuwen.fragment.ActivityFragment1;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The activity pages, hosted in a plain FragmentActivity (no screen of the app hosts them). */
@RunWith(RobolectricTestRunner.class)
public class ActivityPagesTest {
    /**
     * Created new before each test and closed after it.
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

    /**
     * commitNow attaches the page at once, so its views exist before settle lets its pending
     * requests finish; callers can then read the views directly.
     */
    private FragmentActivity host(Fragment page) {
        FragmentActivity host = driver.open(FragmentActivity.class);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        driver.settle();
        return host;
    }

    @Test
    public void activityListShowsTheGroupsAndOpensAnActivityForAUser() throws Exception {
        ActivityFragment list = new ActivityFragment();
        FragmentActivity host = host(list);
        String texts = AppDriver.texts(host.getWindow().getDecorView());
        // The driver's dump ends every text with a newline and walks the view tree in order: the
        // header, each group, then that group's activities.
        assertEquals("\"e\"享福\n便民服务\n社保查询\n公积金查询\n违章查询\n活动\n摄影大赛\n志愿者招募\n", texts);
        // a pager hiding the page loads nothing again
        RecyclerView recycler = host.findViewById(R.id.activity_recycle);
        // Kept to compare by identity: if hiding the page reloaded the list, a new adapter would
        // replace this one.
        RecyclerView.Adapter<?> shown = recycler.getAdapter();
        list.setUserVisibleHint(false);
        driver.settle();
        assertSame(shown, recycler.getAdapter());
        click(host, "摄影大赛");
        assertEquals(LoginActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        // After the sign-in, the same click goes to the activity page instead of the login screen.
        driver.signIn("13800000000", "12345678");
        click(host, "摄影大赛");
        Intent page = shadowOf(host).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The URL joins the activity id and the token of the signed-in user as query parameters.
        assertEquals("http://app.example/static/page/act1?activity_id=act1&token=" + Constant.usertoken, page.getStringExtra("url"));
    }

    @Test
    public void activityListOnAnErrorPageDoesNotCrash() {
        // The activity list path now answers with an error page instead of JSON.
        driver.server.breakPath("app/activity/activityList");
        host(new ActivityFragment());
        driver.assertNoCrash();
    }

    @Test
    public void activityPageSignsInFirstThenLoadsTheFirstActivity() {
        ActivityFragment1 fragment = new ActivityFragment1();
        FragmentActivity host = host(fragment);
        ShadowActivity shadow = shadowOf(host);
        // Without a user, the first thing the page starts is LoginActivity for a result, before it
        // loads any URL.
        ShadowActivity.IntentForResult login = shadow.getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        View web = host.findViewById(R.id.webView);
        ShadowWebView shadowWeb = shadowOf((android.webkit.WebView) web);
        // The page's WebView has a JsApi1 registered under the "_dsbridge" name.
        assertTrue(shadowWeb.getJavascriptInterface("_dsbridge") instanceof JsApi1);

        // the user signs in on the login screen, which answers 100
        Activity screen = driver.open(LoginActivity.class, login.intent);
        ((EditText) screen.findViewById(R.id.et_username)).setText("13800000000");
        ((EditText) screen.findViewById(R.id.et_pwd)).setText("12345678");
        screen.findViewById(R.id.login_text).performClick();
        // The login screen finishes on its own once the server accepts the credentials.
        assertTrue(driver.await(screen::isFinishing));
        assertEquals(100, shadowOf(screen).getResultCode());
        // Robolectric does not route the result back by itself; handing the login's code 100 to
        // the host is what lets the page load the first activity.
        shadow.receiveResult(login.intent, 100, null);
        String url = "http://app.example/static/page/svc1?activity_id=svc1&token=" + Constant.usertoken;
        // The loaded URL carries the first group's first activity, svc1, and the token from the
        // sign-in.
        assertTrue(driver.await(() -> url.equals(shadowWeb.getLastLoadedUrl())));
        // The web view becomes visible only after the URL loads.
        assertTrue(web.isShown());
    }

    @Test
    public void activityPageWithoutActivitiesSaysSo() throws Exception {
        // the server's first group has no activity
        Field storeField = StubServer.class.getDeclaredField("store");
        storeField.setAccessible(true);
        Object store = storeField.get(driver.server);
        Field groups = store.getClass().getDeclaredField("groups");
        groups.setAccessible(true);
        ((JsonArray) groups.get(store)).get(0).getAsJsonObject().add("appActivityVoList", new JsonArray());
        driver.signIn("13800000000", "12345678");
        FragmentActivity host = host(new ActivityFragment1());
        assertTrue(driver.await(() -> "活动获取失败".equals(ShadowToast.getTextOfLatestToast())));
        // No URL was loaded, so the page never left the empty case.
        assertEquals(null, shadowOf((android.webkit.WebView) host.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    /**
     * Finds every view whose text contains the name and clicks the parent of the first match,
     * because the row, not its label, takes the click; with no match, get(0) throws.
     */
    private static void click(Activity host, String name) {
        ArrayList<View> found = new ArrayList<>();
        host.getWindow().getDecorView().findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
    }
}
