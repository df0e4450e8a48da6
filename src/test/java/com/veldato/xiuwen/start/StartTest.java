/*
 * Robolectric tests of the start screen in three cases (online, offline, and with the config
 * request failing) and of the boot-page screen that follows it. The splash timing is stepped with
 * driver.advance, while the boot-page countdown is waited out with driver.await. network switches
 * the shadowed connectivity on and off, api calls the driver's server directly to seed the saved
 * config or bind a third-party login, and boots writes two boot pages into Constant.boots before
 * GuideActivity opens. Results are read from Constant, SpUtil, toasts, screen text and the
 * activities started by the shadows.
 */
package com.veldato.xiuwen.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veldato.module.common.Model.BootModel;
import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.activity.WebViewActivity;
import com.veldato.module.common.utils.SpUtil;
import com.veldato.xiuwen.AppDriver;
import com.veldato.xiuwen.R;
import com.veldato.xiuwen.activity.GuideActivity;
import com.veldato.xiuwen.activity.MainActivity;
import com.veldato.xiuwen.activity.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.List;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start (SplashActivity) online, offline and with getConfig failing; the boot pages (GuideActivity). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The account used to sign in again and to bind the QQ login.
     */
    private static final String PHONE = "13800000000";
    private AppDriver driver;
    private android.app.Application app;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void onlineStartAppliesConfigSignsInAgainAndOpensBootPagesAfterTwoSeconds() {
        // A saved name and password make the start screen sign in again, which fills Constant.user
        // and usertoken.
        SpUtil.putString(app, "name", PHONE);
        SpUtil.putString(app, "password", "12345678");
        SplashActivity splash = driver.open(SplashActivity.class);

        assertEquals("wx0000000000000001", Constant.WEICHAT_APPID);
        assertEquals("1100000001", Constant.QQ_appid);
        assertEquals("#D81E06", Constant.frame.getChannel_select_color());
        assertEquals("#1E88E5", Constant.content.getSpecial_icon_color());
        // The raw config is saved under allInfo; the offline tests seed this same key themselves.
        assertTrue(SpUtil.getString(app, "allInfo", "").contains("wx0000000000000001"));
        assertEquals(PHONE, Constant.user.getPhone());
        assertFalse(Constant.usertoken.isEmpty());
        assertEquals(Constant.user.getToken(), Constant.usertoken);
        // Two boot pages come from the server, so the start goes to GuideActivity.
        assertEquals(2, Constant.boots.size());

        // Nothing is started at 1900 ms; the next 100 ms reach the two-second mark, when the boot
        // pages open.
        driver.advance(1900);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        driver.advance(100);
        assertEquals(GuideActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void savedThirdPartySignInKeepsUserAndToken() throws Exception {
        // The openid is bound to the phone on the server first, using the code the server issued
        // for it, so the saved QQ login below can sign in.
        api("app/user/getAuthorizedLoginBindPhoneCode", "{\"phone\":\"" + PHONE + "\"}");
        api("app/user/authorizedLoginBindPhone", "{\"phone\":\"" + PHONE + "\",\"code\":\"" + driver.server.code("bind", PHONE)
                + "\",\"loginType\":\"qq\",\"openid\":\"qq-open-1\"}");
        SpUtil.putString(app, "loginType", "qq");
        SpUtil.putString(app, "openid", "qq-open-1");
        driver.open(SplashActivity.class);

        assertEquals(PHONE, Constant.user.getPhone());
        assertFalse(Constant.usertoken.isEmpty());
        assertEquals(Constant.user.getToken(), Constant.usertoken);
    }

    @Test
    public void offlineWithCachedConfigAppliesItAndOpensMainAfterThreeSeconds() throws Exception {
        // Seeds allInfo with the server's result JSON, so the config is cached although the
        // network is off.
        SpUtil.putString(app, "allInfo", api("app/config/getConfig?type=android", null));
        network(false);
        SplashActivity splash = driver.open(SplashActivity.class);

        assertEquals("wx0000000000000001", Constant.WEICHAT_APPID);
        assertEquals("#D81E06", Constant.frame.getChannel_select_color());
        assertNotNull(Constant.content);
        // Offline the wait is three seconds and the target is MainActivity, not the boot pages.
        driver.advance(2900);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        driver.advance(100);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineWithoutCacheShowsNoNetworkAndRetryStartsAgain() {
        network(false);
        SplashActivity splash = driver.open(SplashActivity.class);
        // No cache and no network: the error text shows, nothing starts even after 5000 ms, and no
        // config gets applied.
        assertTrue(AppDriver.screen(splash).contains("网络连接失败，点击重试"));
        driver.advance(5000);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        assertNull(Constant.config);

        network(true);
        // find looks for the exact error label inside the status view and clicks it to retry.
        find(splash.findViewById(R.id.multiplestatues), "网络连接失败，点击重试").performClick();
        assertEquals("正在尝试重新请求!", ShadowToast.getTextOfLatestToast());
        // settle lets the retried requests finish before the config is checked.
        driver.settle();
        assertNotNull(Constant.config);
        assertFalse(AppDriver.screen(splash).contains("网络连接失败"));
        // After a successful retry the usual two-second wait leads to the boot pages.
        driver.advance(2000);
        assertEquals(GuideActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failingConfigShowsErrorAndAppliesCachedConfig() throws Exception {
        SpUtil.putString(app, "allInfo", api("app/config/getConfig?type=android", null));
        // Port 0 gets a free port, which is then closed, so the address usually has nothing
        // listening and the config request fails.
        ServerSocket socket = new ServerSocket(0);
        Constant.URL = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        socket.close();
        SplashActivity splash = driver.open(SplashActivity.class);

        // The error is shown, but the cached config is still applied.
        assertTrue(AppDriver.screen(splash).contains("加载失败，点击重试"));
        assertEquals("1100000001", Constant.QQ_appid);
        assertEquals("#D81E06", Constant.frame.getChannel_select_color());
        assertNotNull(Constant.content);
    }

    @Test
    public void failingBootPagesOpenMainAfterTwoSeconds() {
        // With the boot-page request failing, the start still goes on after two seconds, to
        // MainActivity instead of the boot pages.
        driver.server.breakPath("app/BootPage/getBootPage");
        SplashActivity splash = driver.open(SplashActivity.class);
        driver.advance(2000);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void bootPagesShowEachForItsTimeAndCountDownToMain() {
        // One second per page: the countdown shows (2s) on page 0 and (1s) on page 1, then (0s)
        // when MainActivity starts.
        boots(1);
        GuideActivity guide = driver.open(GuideActivity.class);
        final ViewPager pager = guide.findViewById(R.id.bootviewpager);
        final TextView time = guide.findViewById(R.id.override_time);
        assertTrue(driver.await(new AppDriver.Condition() {
            public boolean holds() {
                return "(2s)".equals(time.getText().toString());
            }
        }));
        assertEquals(0, pager.getCurrentItem());
        assertTrue(driver.await(new AppDriver.Condition() {
            public boolean holds() {
                return "(1s)".equals(time.getText().toString());
            }
        }));
        assertEquals(1, pager.getCurrentItem());
        assertTrue(driver.await(new AppDriver.Condition() {
            public boolean holds() {
                // This start is looked for on the application's shadow, not on the guide
                // activity's.
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        }));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("(0s)", time.getText().toString());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void skipOpensMainAtOnce() {
        // Thirty seconds per page, so nothing moves on by itself during the test.
        boots(30);
        GuideActivity guide = driver.open(GuideActivity.class);
        guide.findViewById(R.id.override_layout).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void pageWithJumpUrlOpensWebPageThenMain() {
        boots(30);
        GuideActivity guide = driver.open(GuideActivity.class);
        ViewGroup pager = guide.findViewById(R.id.bootviewpager);
        assertEquals(2, pager.getChildCount());
        // Page 0 has an empty jump_url, so clicking it starts nothing.
        pager.getChildAt(0).performClick();
        assertNull(shadowOf(guide).peekNextStartedActivity());

        pager.getChildAt(1).performClick();
        // The intent is kept so a result can be delivered for it later.
        Intent web = shadowOf(guide).peekNextStartedActivity();
        Activity page = driver.follow();
        assertTrue(page instanceof WebViewActivity);
        assertEquals(Constant.boots.get(1).getJump_url(),
                shadowOf((android.webkit.WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        // Finishing the web page alone does not move the guide on; only the result for the web
        // intent sends it to MainActivity, even when that result is RESULT_CANCELED.
        page.finish();
        assertFalse(guide.isFinishing());
        shadowOf(guide).receiveResult(web, Activity.RESULT_CANCELED, null);
        assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    // 两页引导图，第二页带跳转网页
    private void boots(int seconds) {
        // %d is the page number and %s the jump url; seconds is joined into the template directly,
        // so both pages stay the same length of time.
        String page = "{\"img_url\":\"http://app.example/static/img/boot%d.png\",\"jump_url\":\"%s\",\"residence_time\":" + seconds + "}";
        String json = "[" + String.format(page, 1, "") + "," + String.format(page, 2, "http://app.example/static/page/boot2") + "]";
        Constant.boots = new Gson().fromJson(json, new TypeToken<List<BootModel>>() {
        }.getType());
    }

    private void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline; otherwise a connected Wi-Fi network is reported.
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    // 直接调用替身服务，返回 result 的 JSON
    private String api(String path, String body) throws Exception {
        return AppDriver.api(path, body).get("result").toString();
    }

    /**
     * Depth-first search that returns the first TextView whose text matches exactly, or null when
     * none does.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
