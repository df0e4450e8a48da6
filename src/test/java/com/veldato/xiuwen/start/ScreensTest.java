/*
 * Robolectric tests that drive the main tab screen, the settings screen and the login-logo
 * environment switch through AppDriver, then check views, toasts, saved preferences and the static
 * Constant fields. Shared state lives in Constant and SpUtil, not in the test object, so each test
 * sets what it needs and tearDown puts Constant.URL back. The config helper must run before
 * MainActivity is opened, because it fetches the server config and writes Constant.config, frame
 * and content for the screen to read. The pager, page, title, pages and highlighted helpers read
 * the ViewPager's adapter and the seven tab labels to check which pages exist, which one is
 * current and which tab is marked.
 */
package com.veldato.xiuwen.start;

import android.app.Application;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veldato.module.common.Model.Config;
import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.activity.LoginActivity;
import com.veldato.module.common.activity.SetPathActivity;
import com.veldato.module.common.activity.SettingsActivity;
import com.veldato.module.common.event.NetworkEvent;
import com.veldato.module.common.utils.SpUtil;
import com.veldato.xiuwen.AppDriver;
import com.veldato.xiuwen.R;
import com.veldato.xiuwen.activity.MainActivity;
import com.veldato.xiuwen.fragment.BusinessFragment;
import com.veldato.xiuwen.fragment.ConveniceServiceFragment;
import com.veldato.xiuwen.fragment.DemandFragment;
import com.veldato.xiuwen.fragment.EcomFragment;
import com.veldato.xiuwen.fragment.HomeFragment;
import com.veldato.xiuwen.fragment.InteractionFragment;
import com.veldato.xiuwen.fragment.LiveFragment;
import com.veldato.xiuwen.fragment.MineFragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Main screen tabs, the business/interaction/e-commerce pages, settings and the environment switch. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The same colour StartTest sees as the server config's channel_select_color, so a selected
     * tab under the unmodified config must show exactly this colour.
     */
    private static final int RED = Color.parseColor("#D81E06");
    private AppDriver driver;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // A fresh driver for each test; tearDown closes it.
        driver = new AppDriver();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        driver.close();
        // Constant.URL is static and the environment-switch test changes it, so it is put back to
        // the default address the other tests request from.
        Constant.URL = "http://app.example/";
    }

    @Test
    public void configuredTabsInOrderWithPagesAndOneHighlight() throws Exception {
        // Null names leave the server config as it is, with the interaction and e-commerce menus
        // not in use, so only five tabs and five pages appear.
        config(null, null);
        MainActivity main = driver.open(MainActivity.class);
        // The parent of the news tab holds every tab label, and the labels here differ from the
        // built-in ones checked in the next test, which shows they come from the config.
        assertEquals("要闻\n直播\n视频\n便民\n我的\n", AppDriver.texts((View) main.findViewById(R.id.newslayout).getParent()));
        pages(main, HomeFragment.class, LiveFragment.class, DemandFragment.class, ConveniceServiceFragment.class, MineFragment.class);
        highlighted(main, R.id.news_menu_txt);

        // Pages are Home 0, Live 1, Demand 2, Service 3, Mine 4, so the service tab must land on
        // index 3.
        main.findViewById(R.id.servicelayout).performClick();
        driver.settle();
        assertEquals(3, pager(main).getCurrentItem());
        highlighted(main, R.id.service_menu_txt);

        // 未启用的互动栏没有页面：点它不换页
        main.findViewById(R.id.interactivelayout).performClick();
        // Still 3: the disabled tab has no page behind it, so the click leaves the current page
        // unchanged.
        assertEquals(3, pager(main).getCurrentItem());
    }

    @Test
    public void withoutConfigTheFiveDefaultTabsShow() {
        // No config() call here, so the tabs keep their built-in labels.
        MainActivity main = driver.open(MainActivity.class);
        assertEquals("新闻\n直播\n点播\n便民\n我的\n", AppDriver.texts((View) main.findViewById(R.id.newslayout).getParent()));
        pages(main, HomeFragment.class, LiveFragment.class, DemandFragment.class, ConveniceServiceFragment.class, MineFragment.class);
        assertTrue(((TextView) main.findViewById(R.id.news_menu_txt)).isSelected());
        main.findViewById(R.id.mine_layout).performClick();
        driver.settle();
        // Mine is the last of five pages, index 4; the assertions that follow check that the
        // selection moves off the news tab.
        assertEquals(4, pager(main).getCurrentItem());
        assertTrue(((TextView) main.findViewById(R.id.mine_menu_txt)).isSelected());
        assertFalse(((TextView) main.findViewById(R.id.news_menu_txt)).isSelected());
    }

    @Test
    public void interactionNamedBusinessShowsBusinessPageLoadingEcomUrlBesideTheEcomPage() throws Exception {
        // Both names non-null, so config switches both menus on, which gives seven pages: the two
        // extra pages sit at 4 and 5 and Mine moves to 6.
        config("商务", "商城");
        MainActivity main = driver.open(MainActivity.class);
        // 电商栏按自己的名字选页面：名为“商城”时是电商页
        pages(main, HomeFragment.class, LiveFragment.class, DemandFragment.class, ConveniceServiceFragment.class,
                BusinessFragment.class, EcomFragment.class, MineFragment.class);
        main.findViewById(R.id.interactivelayout).performClick();
        driver.settle();
        assertEquals("商务", title(main, 4));
        // The business page's WebView loads Constant.ecomUrl, although a separate e-commerce page
        // also exists at index 5.
        assertEquals(Constant.ecomUrl, shadowOf((WebView) page(main, 4).getView().findViewById(R.id.webView)).getLastLoadedUrl());
        main.findViewById(R.id.ecomlayout).performClick();
        driver.settle();
        // Index 5 is the e-commerce page in the seven-page layout.
        assertEquals(5, pager(main).getCurrentItem());
        assertEquals("商城", title(main, 5));
        highlighted(main, R.id.ecommerce_menu_txt);
    }

    @Test
    public void otherInteractionShowsInteractionAndEcomPagesWithDefaultTitles() throws Exception {
        // Empty names still switch both menus on, because config only checks for null, but the
        // pages fall back to the interaction page and to the default titles checked below.
        config("", "");
        MainActivity main = driver.open(MainActivity.class);
        pages(main, HomeFragment.class, LiveFragment.class, DemandFragment.class, ConveniceServiceFragment.class,
                InteractionFragment.class, EcomFragment.class, MineFragment.class);
        main.findViewById(R.id.interactivelayout).performClick();
        driver.settle();
        assertEquals("互动", title(main, 4));
        main.findViewById(R.id.ecomlayout).performClick();
        driver.settle();
        assertEquals("电商", title(main, 5));
    }

    @Test
    public void networkLossToastAndTwoSecondBackWindow() {
        MainActivity main = driver.open(MainActivity.class);
        // The event goes through the default EventBus; the open main screen answers it with the
        // disconnect toast.
        EventBus.getDefault().post(new NetworkEvent());
        assertEquals("互联网连接似乎已经断开", ShadowToast.getTextOfLatestToast());

        // The first back press only warns and opens the two-second window.
        back(main);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        // 应用用 System.currentTimeMillis() 计时，只能真等过两秒
        final long pressed = System.currentTimeMillis();
        // Waits for more than 2100 ms of wall time, a little past the two seconds, so the next
        // press counts as a first press again.
        driver.await(new AppDriver.Condition() {
            public boolean holds() {
                return System.currentTimeMillis() - pressed > 2100;
            }
        });
        // Clearing the toast record proves that the next warning is new and not the one left over
        // from the first press.
        ShadowToast.reset();
        back(main);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // This press falls inside the window opened by the one before it, so the activity
        // finishes.
        back(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void settingsShowVersionClearCacheAndSignOut() throws Exception {
        SettingsActivity settings = driver.open(SettingsActivity.class);
        assertEquals("V1.0", ((TextView) settings.findViewById(R.id.versionname)).getText().toString());
        // Opened before anyone signs in, so the sign-out row is hidden.
        assertFalse(settings.findViewById(R.id.logout).isShown());

        // 3 × 1024 × 1024 = 3145728 bytes in the cache directory; the pattern below accepts
        // anything from 3.0 to 3.9MB, so small files already in the cache do not break the check.
        File cached = new File(app.getCacheDir(), "page.tmp");
        FileOutputStream out = new FileOutputStream(cached);
        out.write(new byte[3 * 1024 * 1024]);
        out.close();
        // Each saved login key gets a value so that sign-out can be shown to remove all four.
        driver.signIn("13800000000", "12345678");
        for (String key : new String[]{"name", "password", "loginType", "openid"}) {
            SpUtil.putString(app, key, "x");
        }
        // A new instance is opened so that it sees the signed-in state and the larger cache; the
        // first one was built before both.
        settings = driver.open(SettingsActivity.class);
        TextView size = settings.findViewById(R.id.app_cache);
        assertTrue(size.getText().toString(), size.getText().toString().matches("3\\.\\dMB"));
        settings.findViewById(R.id.cache_layout).performClick();
        assertEquals("清理成功", ShadowToast.getTextOfLatestToast());
        assertFalse(cached.exists());
        // The label updates at once to the emptied cache size.
        assertEquals("0.0KB", size.getText().toString());

        View logout = settings.findViewById(R.id.logout);
        assertTrue(logout.isShown());
        logout.performClick();
        assertEquals("注销登录成功", ShadowToast.getTextOfLatestToast());
        assertFalse(logout.isShown());
        // Sign-out clears the user to null and the token to an empty string, not to null.
        assertNull(Constant.user);
        assertEquals("", Constant.usertoken);
        for (String key : new String[]{"name", "password", "loginType", "openid"}) {
            assertNull(key, SpUtil.getString(app, key, null));
        }
        // await returns whether the condition came true; after sign-out the home and demand
        // channel lists must be filled again.
        assertTrue(driver.await(new AppDriver.Condition() {
            public boolean holds() {
                return !Constant.homeChannel.isEmpty() && !Constant.demandChannel.isEmpty();
            }
        }));
    }

    @Test
    public void tenTapsOnLoginLogoOpenEnvironmentSwitchThatSavesTheChoice() {
        LoginActivity login = driver.open(LoginActivity.class);
        View logo = login.findViewById(R.id.login_title_pic);
        // Taking the permission request off the queue leaves only what the logo taps start for the
        // peek below.
        shadowOf(login).getNextStartedActivity(); // 权限申请
        // Nine taps start nothing; the tenth starts SetPathActivity, which follow hands back.
        for (int i = 0; i < 9; i++) {
            logo.performClick();
        }
        assertNull(shadowOf(login).peekNextStartedActivity());
        logo.performClick();
        SetPathActivity path = (SetPathActivity) driver.follow();
        // The default address counts as the real environment.
        assertTrue(((RadioButton) path.findViewById(R.id.real_enviro)).isChecked());

        // Picking test sets the address and saves both the type and that address.
        path.findViewById(R.id.test_enviro).performClick();
        assertEquals("https://test.example/APP-MANAGE-SV-4J/", Constant.URL);
        assertEquals("test", SpUtil.getString(app, "type", null));
        assertEquals(Constant.URL, SpUtil.getString(app, "url", null));
        // A newly opened switch screen reads the saved type back.
        assertTrue(((RadioButton) driver.open(SetPathActivity.class).findViewById(R.id.test_enviro)).isChecked());
        // 下次启动时恢复保存的地址
        Constant.URL = "http://app.example/";
        app.onCreate();
        assertEquals("https://test.example/APP-MANAGE-SV-4J/", Constant.URL);

        // “本地”只保存，不发请求
        path.findViewById(R.id.local_enviro).performClick();
        assertEquals("local", SpUtil.getString(app, "type", null));
        assertEquals(Constant.URL, SpUtil.getString(app, "url", null));
        // The default is set first, so the saved url proves that choosing real stores the current
        // address.
        Constant.URL = "http://app.example/";
        path.findViewById(R.id.real_enviro).performClick();
        assertEquals("http://app.example/", SpUtil.getString(app, "url", null));
        assertEquals("real", SpUtil.getString(app, "type", null));
    }

    // 取服务器配置，按需启用互动、电商栏并改名，再像启动页那样写入 Constant
    private void config(String interaction, String ecom) throws Exception {
        // Sends the appKey header like the app does and takes the result object from the response;
        // a failed request or a missing field throws and fails the test.
        Request request = new Request.Builder().url(Constant.URL + "app/config/getConfig?type=android")
                .addHeader("appKey", Constant.appKey).build();
        JsonObject json = new JsonParser().parse(new OkHttpClient().newCall(request).execute().body().string())
                .getAsJsonObject().getAsJsonObject("result");
        JsonObject menu = json.getAsJsonObject("baseConfiguration").getAsJsonObject("menu");
        // The menus are changed on the JSON before Gson maps it, so Config sees them; ecom is used
        // only when interaction is non-null.
        if (interaction != null) {
            menu.getAsJsonObject("interaction").addProperty("isuse", true);
            menu.getAsJsonObject("interaction").addProperty("name", interaction);
            menu.getAsJsonObject("e_commerce").addProperty("isuse", true);
            menu.getAsJsonObject("e_commerce").addProperty("name", ecom);
        }
        // frame and content are written beside config, the same three fields StartTest checks
        // after a real start.
        Constant.config = new Gson().fromJson(json, Config.class);
        Constant.frame = Constant.config.getBaseConfiguration().getFrame();
        Constant.content = Constant.config.getBaseConfiguration().getContent();
    }

    private static ViewPager pager(MainActivity main) {
        return main.findViewById(R.id.viewpager);
    }

    private static Fragment page(MainActivity main, int index) {
        // title and the WebView check call getView on this result, so they depend on getItem
        // returning the fragment the pager actually shows.
        return ((FragmentPagerAdapter) pager(main).getAdapter()).getItem(index);
    }

    private static String title(MainActivity main, int index) {
        // The pager must already be on this index, so reading the title of a page that is not
        // shown fails here.
        assertEquals(index, pager(main).getCurrentItem());
        return ((TextView) page(main, index).getView().findViewById(R.id.title)).getText().toString();
    }

    private static void pages(MainActivity main, Class<?>... types) {
        // The count must match exactly, then each position's class is checked in order.
        assertEquals(types.length, pager(main).getAdapter().getCount());
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], page(main, i).getClass());
        }
    }

    // 只有 id 这一栏选中并显示配置的选中色，其余为灰色
    private static void highlighted(MainActivity main, int id) {
        // All seven labels, including ones for menus that are switched off; every label other than
        // id must be unselected.
        for (int tab : new int[]{R.id.news_menu_txt, R.id.live_menu_txt, R.id.demand_menu_txt, R.id.service_menu_txt,
                R.id.interactive_menu_txt, R.id.ecommerce_menu_txt, R.id.mine_menu_txt}) {
            TextView text = main.findViewById(tab);
            assertEquals(tab == id, text.isSelected());
            if (tab == id) {
                assertEquals(RED, text.getCurrentTextColor());
            } else if (text.isShown()) {
                // Hidden labels skip the colour check, since only visible unselected tabs need to
                // differ from the selection colour.
                assertFalse(RED == text.getCurrentTextColor());
            }
        }
    }

    private static void back(MainActivity main) {
        // Only a down event is sent; the toast and finishing checks show that the back handling
        // reacts to it.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
}
