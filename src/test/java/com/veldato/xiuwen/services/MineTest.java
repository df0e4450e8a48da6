/*
 * Tests the Mine tab inside MainActivity, the MyJoinActivity list of joined activities, and
 * AdviceActivity feedback against the driver's stub server. The Mine tab is checked before and
 * after a sign-in: a signed-out user goes to LoginActivity from four of its six entries. To cover
 * the return from the login screen, MainActivity's lifecycle is stepped by hand through an
 * ActivityController. Other cases cover a tab removed before its ad answer arrives, an expired
 * token, a feedback length limit of 100 characters, a refused request and an error page. Each test
 * gets a fresh AppDriver; tearDown closes it, and first tears down MainActivity when a test built
 * one.
 */
package com.veldato.xiuwen.services;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.activity.AdviceActivity;
import com.veldato.module.common.activity.LoginActivity;
import com.veldato.module.common.activity.SettingsActivity;
import com.veldato.module.common.activity.WebViewActivity;
import com.veldato.xiuwen.AppDriver;
import com.veldato.xiuwen.R;
import com.veldato.xiuwen.activity.MainActivity;
import com.veldato.xiuwen.activity.MineInfoActivity;
import com.veldato.xiuwen.activity.MyCollecttionActivity;
import com.veldato.xiuwen.activity.MyCommentActivity;
import com.veldato.xiuwen.activity.MyJoinActivity;
import com.veldato.xiuwen.activity.SplashActivity;
import com.veldato.xiuwen.fragment.ConveniceServiceFragment;
import com.veldato.xiuwen.fragment.MineFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Mine tab, my activities and feedback. */
@RunWith(RobolectricTestRunner.class)
public class MineTest {
    /**
     * Created new before each test and closed after it.
     */
    private AppDriver driver;
    /**
     * Built with Robolectric directly, not through the driver, so the test can pause, stop,
     * restart and resume MainActivity; it stays null in tests that never build it.
     */
    private ActivityController<MainActivity> mainController;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
    }

    @After
    public void tearDown() {
        if (mainController != null) {
            // Takes MainActivity down in lifecycle order before the driver closes.
            mainController.pause().stop().destroy();
        }
        driver.close();
    }

    @Test
    public void mineTabShowsTheUserTheAdAndGuardsTheUserEntries() throws Exception {
        // the configuration as the start screen loads it
        driver.open(SplashActivity.class);
        // SplashActivity loads Constant.config; waiting for it before building MainActivity lets
        // the services tab take its title from the configuration.
        assertTrue(driver.await(() -> Constant.config != null));
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        // Switches the main screen to the Mine tab.
        main.findViewById(R.id.mine_layout).performClick();
        driver.settle();
        // the services tab beside it takes its title from the configuration
        String servicesTitle = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConveniceServiceFragment) servicesTitle = ((TextView) f.getView().findViewById(R.id.title)).getText().toString();
        }
        assertEquals("便民", servicesTitle);
        TextView name = main.findViewById(R.id.username);
        ImageView head = main.findViewById(R.id.user_head);
        assertEquals("未登录", name.getText().toString());
        // While signed out, the head shows the default my_head resource.
        assertEquals(R.mipmap.my_head, shadowOf(head.getDrawable()).getCreatedFromResId());

        // the embedded ad from the server opens its page
        ImageView ad = main.findViewById(R.id.guanshanurl);
        // The ad becomes visible only once its image has arrived.
        assertTrue(driver.await(() -> ad.isShown() && ad.getDrawable() != null));
        ad.performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://app.example/static/page/ad", page.getStringExtra("url"));
        assertEquals("便民广告", page.getStringExtra("title"));

        // Three parallel arrays: the entry clicked at index i must start signedOut[i] without a
        // user and signedIn[i] with one; settings and feedback open either way.
        int[] entries = {R.id.mycomment, R.id.mycollection, R.id.userinfo_layout, R.id.activity_layout, R.id.setting_layout, R.id.advice_layout};
        Class<?>[] signedOut = {LoginActivity.class, LoginActivity.class, LoginActivity.class, LoginActivity.class, SettingsActivity.class, AdviceActivity.class};
        Class<?>[] signedIn = {MyCommentActivity.class, MyCollecttionActivity.class, MineInfoActivity.class, MyJoinActivity.class, SettingsActivity.class, AdviceActivity.class};
        for (int i = 0; i < entries.length; i++) {
            main.findViewById(entries[i]).performClick();
            assertEquals(signedOut[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        // the user signs in on the login screen and comes back
        mainController.pause().stop();
        Activity login = driver.open(LoginActivity.class);
        ((EditText) login.findViewById(R.id.et_username)).setText("13800000000");
        ((EditText) login.findViewById(R.id.et_pwd)).setText("12345678");
        login.findViewById(R.id.login_text).performClick();
        assertTrue(driver.await(login::isFinishing));
        mainController.restart().resume();
        driver.settle();
        assertEquals("测试用户", name.getText().toString());
        // The head is replaced by an image that no longer comes from my_head.
        assertTrue(driver.await(() -> head.getDrawable() != null && shadowOf(head.getDrawable()).getCreatedFromResId() != R.mipmap.my_head));
        for (int i = 0; i < entries.length; i++) {
            main.findViewById(entries[i]).performClick();
            assertEquals(signedIn[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        // a user without a nickname is shown by phone
        String phone = "13700000001";
        // Registers a new user through the API: first request a code, then register with the code
        // the stub server recorded for "register" and this phone.
        AppDriver.api("app/user/getRegisterCode", "{\"phone\":\"" + phone + "\"}");
        AppDriver.api("app/user/register", "{\"phone\":\"" + phone + "\",\"password\":\"abc12345\",\"code\":\""
                + driver.server.code("register", phone) + "\"}");
        driver.signIn(phone, "abc12345");
        // A pause and resume makes the tab read the user again; with no nickname, the name shows
        // the phone.
        mainController.pause().resume();
        assertEquals(phone, name.getText().toString());
    }

    @Test
    public void mineTabLeftBeforeTheAdArrivesAndHiddenByThePager() throws Exception {
        FragmentActivity host = driver.open(FragmentActivity.class);
        MineFragment mine = MineFragment.getInstance("我的");
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mine).commitNow();
        // the tab goes before the ad's answer arrives
        host.getSupportFragmentManager().beginTransaction().remove(mine).commitNow();
        driver.settle();
        driver.assertNoCrash();

        // a pager hiding the tab does not reload it
        mine = MineFragment.getInstance("我的");
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mine).commitNow();
        driver.settle();
        driver.signIn("13800000000", "12345678");
        // With the tab hidden, the sign-in does not refresh it, so the name stays the signed-out
        // text.
        mine.setUserVisibleHint(false);
        assertEquals("未登录", ((TextView) mine.getView().findViewById(R.id.username)).getText().toString());
    }

    @Test
    public void myActivitiesNeedAUserAndOpenTheirPagesWithTheToken() throws Exception {
        driver.open(MyJoinActivity.class);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // MyJoinActivity starts the login screen by itself, so the start is read from the
        // application's shadow once it appears.
        assertTrue(driver.await(() -> app.peekNextStartedActivity() != null));
        Intent next = app.getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertNull("no request, so no refusal", ShadowToast.getTextOfLatestToast());

        driver.signIn("13800000000", "12345678");
        Activity mine = driver.open(MyJoinActivity.class);
        RecyclerView list = mine.findViewById(R.id.activity_recycle);
        // Two rows appear once the list answer has arrived.
        assertTrue(driver.await(() -> list.getChildCount() == 2));
        assertEquals("我的活动", ((TextView) mine.findViewById(R.id.title)).getText().toString());
        assertEquals("摄影大赛\n志愿者招募\n", AppDriver.texts(list));
        list.getChildAt(0).performClick();
        next = shadowOf(mine).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("摄影大赛", next.getStringExtra("title"));
        // The row's page URL carries the activity id and the current token.
        assertEquals("http://app.example/static/page/act1?activity_id=act1&token=" + Constant.usertoken, next.getStringExtra("url"));

        // a token the server no longer knows
        Constant.usertoken = "expired";
        Activity refused = driver.open(MyJoinActivity.class);
        assertTrue(driver.await(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast())));
        // After the refusal the list stays empty.
        assertEquals(0, ((RecyclerView) refused.findViewById(R.id.activity_recycle)).getChildCount());
    }

    @Test
    public void feedbackTakesAtMost100CharactersAndIsStoredOnTheServer() {
        AdviceActivity advice = driver.open(AdviceActivity.class);
        // The text box is the first child of advice_content.
        EditText box = (EditText) ((android.view.ViewGroup) advice.findViewById(R.id.advice_content)).getChildAt(0);
        View submit = advice.findViewById(R.id.submit);
        // Only spaces counts as empty: the prompt shows and the server stores nothing.
        box.setText("   ");
        submit.performClick();
        driver.settle();
        assertEquals("请输入反馈意见", ShadowToast.getTextOfLatestToast());
        assertTrue(driver.server.feedback().isEmpty());

        // 12 × 10 characters give 120; the box keeps only the first 100, so the length limit is
        // checked on the field itself.
        StringBuilder long120 = new StringBuilder();
        for (int i = 0; i < 12; i++) long120.append("路灯坏了请尽快修理谢");
        box.setText(long120);
        assertEquals(long120.substring(0, 100), box.getText().toString());

        // the server refuses: its message shows and the text stays
        Constant.URL = "http://app.example/v2";
        submit.performClick();
        assertTrue(driver.await(() -> "接口不存在".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(advice.isFinishing());
        // On a refusal the screen stays open and keeps all 100 characters.
        assertEquals(100, box.getText().length());

        // Restores the base URL so the next submit reaches the feedback path.
        Constant.URL = "http://app.example/";
        box.setText("东门路灯坏了");
        submit.performClick();
        assertTrue(driver.await(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(advice.isFinishing());
        // The server holds exactly one feedback text, the one just sent.
        assertEquals("[东门路灯坏了]", driver.server.feedback().toString());

        // an error page instead of an answer: the screen and the text stay
        driver.server.breakPath("app/personCenter/suggestionsBack");
        // A new screen, since the one before has finished.
        advice = driver.open(AdviceActivity.class);
        box = (EditText) ((android.view.ViewGroup) advice.findViewById(R.id.advice_content)).getChildAt(0);
        box.setText("西门路灯坏了");
        advice.findViewById(R.id.submit).performClick();
        driver.settle();
        driver.assertNoCrash();
        assertFalse(advice.isFinishing());
        assertEquals("西门路灯坏了", box.getText().toString());
    }
}
