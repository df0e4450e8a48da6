/*
 * Exercises sign-in against the driver's server: the login and phone login screens, the configured
 * login page with its links and hidden entry, and WeChat and QQ sign-in. WeChat and QQ sign-in
 * bind a phone on first use and sign in directly afterwards. The WeChat and QQ apps are simulated
 * by registering their package names with Robolectric's package manager. Their answers are passed
 * straight to WXEntryActivity.onResp and to the login screen's onActivityResult. Outcomes are
 * checked through Constant.user, Constant.usertoken and the values SpUtil keeps.
 */
package com.veldato.xiuwen.account;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.tencent.connect.common.Constants;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.veldato.module.common.Model.Config;
import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.activity.BindPhoneActivity;
import com.veldato.module.common.activity.FindPasswordActivity;
import com.veldato.module.common.activity.LoginActivity;
import com.veldato.module.common.activity.PhoneLoginActivity;
import com.veldato.module.common.activity.RegisterActivity;
import com.veldato.module.common.activity.SetPathActivity;
import com.veldato.module.common.utils.SpUtil;
import com.veldato.xiuwen.AppDriver;
import com.veldato.xiuwen.R;
import com.veldato.xiuwen.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in jobs: phone and password, the login page, WeChat and QQ sign-in with phone binding. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
        ShadowToast.reset();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void signInSavesUserReloadsChannelsAndCloses() {
        LoginActivity login = driver.open(LoginActivity.class);
        type(login, R.id.et_username, "13800000000");
        // With only the user name typed, the screen refuses locally, signs nobody in and stays
        // open.
        click(login, R.id.login_text);
        driver.expectToast("请输入用户名或者密码");
        driver.settle();
        assertNull(Constant.user);
        assertFalse(login.isFinishing());

        type(login, R.id.et_pwd, "12345678");
        click(login, R.id.login_text);
        driver.expectToast("登录成功");
        // Success finishes with result code 100, keeps the user and token in Constant, and stores
        // the typed name and password in preferences. It then reloads the home and demand
        // channels, which arrive asynchronously, hence the await.
        finished(login);
        assertEquals(100, shadowOf(login).getResultCode());
        assertEquals("u1", Constant.user.getUserid());
        assertEquals(Constant.user.getToken(), Constant.usertoken);
        assertFalse(Constant.usertoken.isEmpty());
        assertEquals("13800000000", SpUtil.getString(login, "name", null));
        assertEquals("12345678", SpUtil.getString(login, "password", null));
        assertTrue(driver.await(new AppDriver.Condition() {
            public boolean holds() {
                return !Constant.homeChannel.isEmpty() && !Constant.demandChannel.isEmpty();
            }
        }));
    }

    @Test
    public void wrongPasswordOrAnErrorPageKeepsScreen() {
        LoginActivity login = driver.open(LoginActivity.class);
        type(login, R.id.et_username, "13800000000");
        type(login, R.id.et_pwd, "12345679");
        click(login, R.id.login_text);
        // A wrong password is answered as a failed sign-in, leaving the screen open and nobody
        // signed in.
        driver.expectToast("用户名或密码错误");
        driver.settle();
        assertNull(Constant.user);
        assertFalse(login.isFinishing());

        // the server answers an error page: both sign-in screens stay, signed out
        driver.server.breakPath("app/user/login");
        type(login, R.id.et_pwd, "12345678");
        click(login, R.id.login_text);
        driver.settle();
        driver.assertNoCrash();
        // The phone login screen is tried in the same broken state and must also stay open with
        // nobody signed in.
        PhoneLoginActivity phone = driver.open(PhoneLoginActivity.class);
        type(phone, R.id.et_username, "13900000000");
        type(phone, R.id.et_pwd, "87654321");
        click(phone, R.id.login_text);
        driver.settle();
        driver.assertNoCrash();
        assertNull(Constant.user);
        assertFalse(login.isFinishing() || phone.isFinishing());
    }

    @Test
    public void phoneLoginScreenSignsIn() {
        // An empty form is refused the same way; 13900000000 with 87654321 signs in as u2 and
        // closes with result 100.
        PhoneLoginActivity login = driver.open(PhoneLoginActivity.class);
        click(login, R.id.login_text);
        driver.expectToast("请输入用户名或者密码");
        type(login, R.id.et_username, "13900000000");
        type(login, R.id.et_pwd, "87654321");
        click(login, R.id.login_text);
        driver.expectToast("登录成功");
        finished(login);
        assertEquals(100, shadowOf(login).getResultCode());
        assertEquals("u2", Constant.user.getUserid());
        assertEquals(Constant.user.getToken(), Constant.usertoken);
    }

    @Test
    public void loginPageTakesConfigImagesAndOpensLinkedScreens() throws Exception {
        // loadConfig stores the configuration as the start screen keeps it, so the login page
        // opens with its configured images.
        loadConfig();
        final LoginActivity login = driver.open(LoginActivity.class);
        // 图标、按钮、背景换成配置里的图片，标志由 Glide 载入
        assertTrue("config images", driver.await(new AppDriver.Condition() {
            public boolean holds() {
                // Five views must get bitmap backgrounds and the logo a Glide drawable; these load
                // asynchronously, hence the await.
                for (int id : new int[]{R.id.loginrootlayout, R.id.login_icon_username, R.id.login_icon_pwd, R.id.login_text, R.id.register_title}) {
                    if (!(login.findViewById(id).getBackground() instanceof BitmapDrawable)) {
                        return false;
                    }
                }
                Drawable logo = ((ImageView) login.findViewById(R.id.login_title_pic)).getDrawable();
                return logo instanceof GlideDrawable || logo instanceof TransitionDrawable;
            }
        }));
        // With a logo image shown, the text title is hidden.
        assertFalse(login.findViewById(R.id.login_title).isShown());

        // Takes one pending started screen off the queue, so the next read belongs to the tap
        // below.
        AppDriver.nextStarted();
        click(login, R.id.register_title);
        assertEquals(RegisterActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
        click(login, R.id.forget_pwd);
        assertEquals(FindPasswordActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
        // Nine logo taps start nothing; the tenth opens SetPathActivity.
        for (int i = 0; i < 9; i++) {
            click(login, R.id.login_title_pic);
        }
        assertNull(AppDriver.nextStarted());
        click(login, R.id.login_title_pic);
        assertEquals(SetPathActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
    }

    @Test
    public void wechatButtonSendsAuthRequestToInstalledWechat() throws Exception {
        loadConfig();
        LoginActivity login = driver.open(LoginActivity.class);
        AppDriver.nextStarted();
        // Without the WeChat package the button only shows a toast. Once com.tencent.mm is
        // installed, the tap starts an intent into that package carrying an auth request with the
        // snsapi_userinfo scope.
        click(login, R.id.wechat_login);
        driver.expectToast("您还没有安装微信，请先安装微信客户端");
        assertNull(AppDriver.nextStarted());

        install("com.tencent.mm");
        click(login, R.id.wechat_login);
        Intent toWechat = AppDriver.nextStarted();
        assertEquals("com.tencent.mm", toWechat.getComponent().getPackageName());
        assertEquals(1, toWechat.getIntExtra("_wxapi_command_type", 0));
        assertEquals("snsapi_userinfo", toWechat.getStringExtra("_wxapi_sendauth_req_scope"));
    }

    @Test
    public void wechatAnswerBindsPhoneOnceThenSignsInDirectly() throws Exception {
        LoginActivity login = driver.open(LoginActivity.class);
        WXEntryActivity wx = driver.open(WXEntryActivity.class);
        AppDriver.nextStarted();
        // errCode 0 with a code is a granted authorisation. For an openid not yet bound, the entry
        // screen closes and the bind screen opens with loginType weixin and an openid starting
        // with wx.
        wx.onResp(auth(0, "wx-code-1"));
        finished(wx);
        Activity bind = follow();
        assertTrue(bind instanceof BindPhoneActivity);
        assertEquals("weixin", bind.getIntent().getStringExtra("loginType"));
        String openid = bind.getIntent().getStringExtra("openid");
        assertTrue(openid.startsWith("wx"));

        click(bind, R.id.getcode);
        driver.expectToast("手机号不能为空");
        type(bind, R.id.user_account, "13700000000");
        click(bind, R.id.getcode);
        driver.expectToast("验证码已发送");
        assertFalse(bind.findViewById(R.id.getcode).isEnabled());
        // Binding uses the server's bind code. A wrong one keeps the user signed out. The right
        // one finishes both the bind and login screens, signs in with the bound phone, and stores
        // loginType and openid in preferences.
        type(bind, R.id.vericode, wrong(driver.server.code("bind", "13700000000")));
        click(bind, R.id.finish);
        driver.expectToast("验证码错误");
        assertNull(Constant.user);
        type(bind, R.id.vericode, driver.server.code("bind", "13700000000"));
        click(bind, R.id.finish);
        driver.expectToast("绑定成功");
        finished(bind);
        finished(login);
        assertEquals("13700000000", Constant.user.getPhone());
        assertEquals(Constant.user.getToken(), Constant.usertoken);
        assertEquals("weixin", SpUtil.getString(bind, "loginType", null));
        assertEquals(openid, SpUtil.getString(bind, "openid", null));

        // 已绑定：同一微信账号再次授权，直接自动登录
        Constant.user = null;
        // After signing out by hand, authorising with the same code must sign in without opening
        // the bind screen.
        Constant.usertoken = "";
        login = driver.open(LoginActivity.class);
        wx = driver.open(WXEntryActivity.class);
        AppDriver.nextStarted();
        wx.onResp(auth(0, "wx-code-1"));
        driver.expectToast("登录成功");
        finished(login);
        assertNull(AppDriver.nextStarted());
        assertEquals("13700000000", Constant.user.getPhone());
        assertEquals(Constant.user.getToken(), Constant.usertoken);

        WXEntryActivity cancelled = driver.open(WXEntryActivity.class);
        // errCode -2 is a cancelled authorisation; the entry screen just closes.
        cancelled.onResp(auth(-2, null));
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void qqSignInNeedsQqThenBindsAndSignsIn() throws Exception {
        LoginActivity login = driver.open(LoginActivity.class);
        // Without the QQ package the button shows a toast.
        click(login, R.id.qq_login);
        driver.expectToast("您还没有安装QQ，请先安装QQ客户端");

        install("com.tencent.mobileqq");
        // The key_response extra carries the openid, access token and expiry that the QQ SDK reads
        // from a login result.
        Intent answer = new Intent().putExtra("key_response",
                "{\"openid\":\"QQ0001\",\"access_token\":\"qt\",\"expires_in\":\"7776000\"}");
        click(login, R.id.qq_login);
        AppDriver.nextStarted();
        // The result is handed to the login screen as if the QQ activity started by the tap had
        // returned.
        shadowOf(login).callOnActivityResult(Constants.REQUEST_LOGIN, Activity.RESULT_OK, answer);
        Activity bind = follow();
        assertTrue(bind instanceof BindPhoneActivity);
        assertEquals("qq", bind.getIntent().getStringExtra("loginType"));
        assertEquals("QQ0001", bind.getIntent().getStringExtra("openid"));
        type(bind, R.id.user_account, "13600000000");
        click(bind, R.id.getcode);
        driver.expectToast("验证码已发送");
        type(bind, R.id.vericode, driver.server.code("bind", "13600000000"));
        click(bind, R.id.finish);
        driver.expectToast("绑定成功");
        finished(login);
        // 新账号带着 qqParams 里的 QQ 昵称
        assertEquals("QQ用户0001", Constant.user.getNickname());
        // The account id is kept to show that the second QQ sign-in reaches the same account.
        String userid = Constant.user.getUserid();

        Constant.user = null;
        Constant.usertoken = "";
        login = driver.open(LoginActivity.class);
        click(login, R.id.qq_login);
        AppDriver.nextStarted();
        shadowOf(login).callOnActivityResult(Constants.REQUEST_LOGIN, Activity.RESULT_OK, answer);
        finished(login);
        // The second time no bind screen starts, the same account signs in, and loginType and
        // openid are kept in preferences.
        assertNull(AppDriver.nextStarted());
        assertEquals(userid, Constant.user.getUserid());
        assertEquals(Constant.user.getToken(), Constant.usertoken);
        assertEquals("qq", SpUtil.getString(login, "loginType", null));
        assertEquals("QQ0001", SpUtil.getString(login, "openid", null));
    }

    // ---- helpers ----

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Returns a code that always differs from the given one: 111111 for 000000, and 000000 for
     * anything else.
     */
    private static String wrong(String code) {
        return code.equals("000000") ? "111111" : "000000";
    }

    /**
     * Fails the test unless the activity starts finishing within the driver's ten-second wait.
     */
    private void finished(final Activity a) {
        assertTrue(a.getClass().getSimpleName() + " closes", driver.await(new AppDriver.Condition() {
            public boolean holds() {
                return a.isFinishing();
            }
        }));
    }

    /** Waits for the next screen the app starts and opens it. */
    private Activity follow() {
        final Activity[] opened = new Activity[1];
        assertTrue("a screen opens", driver.await(new AppDriver.Condition() {
            public boolean holds() {
                // The assignment inside the condition keeps the activity that driver.follow
                // opened, so the retry loop can return it; each check opens at most one screen.
                return (opened[0] = driver.follow()) != null;
            }
        }));
        return opened[0];
    }

    private static SendAuth.Resp auth(int errCode, String code) {
        // Builds the WeChat auth response that WXEntryActivity receives; errCode and code are the
        // only fields set.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        return resp;
    }

    private static void install(String pkg) {
        // Registers the package with Robolectric's package manager, so checks for an installed app
        // find it.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The configuration the start screen fetches and keeps. */
    private static void loadConfig() throws Exception {
        // Fetches the Android configuration without a token, then fills Constant.config, the frame
        // and both third-party app ids from the result.
        Request request = new Request.Builder().url(Constant.URL + "app/config/getConfig?type=android")
                .addHeader("appKey", Constant.appKey).build();
        String json = new OkHttpClient().newCall(request).execute().body().string();
        Constant.config = new Gson().fromJson(new JsonParser().parse(json).getAsJsonObject().get("result"), Config.class);
        Constant.frame = Constant.config.getBaseConfiguration().getFrame();
        Constant.WEICHAT_APPID = Constant.config.getWeixinAppID();
        Constant.QQ_appid = Constant.config.getQqAPPID();
    }
}
