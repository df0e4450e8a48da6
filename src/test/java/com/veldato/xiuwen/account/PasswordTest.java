/*
 * Exercises the account screens against the driver's server: registration with code sending, its
 * countdown and field checks, finding a password, the personal info page, changing a password, and
 * error answers from the server. Each test builds a new AppDriver, which resets the shared
 * Constant state, and clears toasts so that expectToast sees only this test's messages. Helpers
 * fill fields with setText and press buttons with performClick. Verification codes are read back
 * from the server rather than guessed.
 */
package com.veldato.xiuwen.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.activity.ChangePasswordActivity;
import com.veldato.module.common.activity.FindPasswordActivity;
import com.veldato.module.common.activity.LoginActivity;
import com.veldato.module.common.activity.RegisterActivity;
import com.veldato.module.common.activity.WebViewActivity;
import com.veldato.xiuwen.AppDriver;
import com.veldato.xiuwen.R;
import com.veldato.xiuwen.activity.MineInfoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Account jobs: register, find password, personal info and change password. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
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
    public void registerSendsCodeCountsDownAndRegisters() throws Exception {
        RegisterActivity reg = driver.open(RegisterActivity.class);
        TextView getCode = (TextView) reg.findViewById(R.id.getcode);
        // The first tap must fail on the empty phone; 13800000000 is an existing account, so the
        // button must stay enabled after that refusal.
        click(reg, R.id.getcode);
        driver.expectToast("手机号不能为空");
        type(reg, R.id.user_account, "13800000000");
        click(reg, R.id.getcode);
        driver.expectToast("该手机号已注册");
        assertTrue(getCode.isEnabled());

        // An unregistered number gets a code. After settle the button is disabled and counts down
        // from 60; it reads 30 after 30 seconds of app clock, and returns to its label and enabled
        // state after 60.
        type(reg, R.id.user_account, "13700000000");
        click(reg, R.id.getcode);
        driver.expectToast("验证码已发送");
        driver.settle();
        assertFalse(getCode.isEnabled());
        assertEquals("请60秒重试", getCode.getText().toString());
        driver.advance(30000);
        assertEquals("请30秒重试", getCode.getText().toString());
        driver.advance(30000);
        assertEquals("获取验证码", getCode.getText().toString());
        assertTrue(getCode.isEnabled());

        // The code issued for registration comes from the server. The wrong value is 111111 when
        // the code is 000000 and 000000 otherwise, so the first attempt always fails.
        String code = driver.server.code("register", "13700000000");
        type(reg, R.id.vericode, code.equals("000000") ? "111111" : "000000");
        type(reg, R.id.password, "abcd1234");
        ((CheckBox) reg.findViewById(R.id.checkbox)).setChecked(true);
        click(reg, R.id.finish);
        driver.expectToast("验证码错误");
        assertFalse(reg.isFinishing());
        type(reg, R.id.vericode, code);
        click(reg, R.id.finish);
        driver.expectToast("注册成功");
        assertTrue(reg.isFinishing());
        // A successful registration finishes the screen and starts the login screen.
        assertEquals(LoginActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
        // 新账号能登录；它没有昵称，个人信息以手机号代替
        driver.signIn("13700000000", "abcd1234");
        String screen = AppDriver.screen(driver.open(MineInfoActivity.class));
        // The surrounding newlines make the check match whole text views: the nickname view and
        // the phone view in a row.
        assertTrue(screen, screen.contains("\n13700000000\n13700000000\n"));
    }

    @Test
    public void registerChecksFieldsInOrderAndShowsAgreementAndPassword() {
        RegisterActivity reg = driver.open(RegisterActivity.class);
        // The checks run in a fixed order: phone, code, password, password length, then agreement.
        // Each tap reports only the first failing check.
        click(reg, R.id.finish);
        driver.expectToast("手机号不能为空");
        type(reg, R.id.user_account, "13700000000");
        click(reg, R.id.finish);
        driver.expectToast("验证码不能为空");
        type(reg, R.id.vericode, "123456");
        click(reg, R.id.finish);
        driver.expectToast("密码不能为空");
        // Seven and seventeen characters both fail the 8-16 length rule; sixteen passes and moves
        // on to the agreement check.
        for (String bad : new String[]{"1234567", "12345678901234567"}) {
            type(reg, R.id.password, bad);
            click(reg, R.id.finish);
            driver.expectToast("请输入长度为8-16位的密码");
        }
        type(reg, R.id.password, "1234567890123456");
        click(reg, R.id.finish);
        driver.expectToast("请同意用户协议");
        // No screen is started while the agreement box is unchecked.
        assertNull(AppDriver.nextStarted());

        TextView agreement = (TextView) reg.findViewById(R.id.user_protocol);
        Spanned text = (Spanned) agreement.getText();
        // The agreement text holds a clickable span over the app title. Clicking it opens the web
        // view screen with an agreement URL and the title 用户协议.
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        String appName = reg.getString(R.string.app_title);
        assertEquals(appName, text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
        link.onClick(agreement);
        Intent page = AppDriver.nextStarted();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url").contains("agreement"));
        assertEquals("用户协议", page.getStringExtra("title"));

        EditText password = (EditText) reg.findViewById(R.id.password);
        // The eye icon toggles between plain and masked password; two taps return to masking.
        click(reg, R.id.iv_eye);
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        click(reg, R.id.iv_eye);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void findPasswordChecksFieldsAndResetsPassword() throws Exception {
        FindPasswordActivity find = driver.open(FindPasswordActivity.class);
        type(find, R.id.user_account, "13500000000");
        // 13500000000 is unknown to the server and 13900000000 is registered, so only the second
        // gets a code and disables the button.
        click(find, R.id.getcode);
        driver.expectToast("该手机号未注册");
        type(find, R.id.user_account, "13900000000");
        click(find, R.id.getcode);
        driver.expectToast("验证码已发送");
        assertFalse(find.findViewById(R.id.getcode).isEnabled());

        // Each row gives phone, code, new password, confirmation and the expected toast. Rows fill
        // one more field at a time, so each exposes the next check, ending with two different
        // passwords.
        String[][] steps = {
                {"", "", "", "", "手机号不能为空"},
                {"13900000000", "", "", "", "验证码不能为空"},
                {"13900000000", "123456", "", "", "密码不能为空"},
                {"13900000000", "123456", "1234567", "1234567", "请输入长度为8-16位的密码"},
                {"13900000000", "123456", "12345678901234567", "12345678901234567", "请输入长度为8-16位的密码"},
                {"13900000000", "123456", "newpass99", "newpass98", "两次输入的密码不相同"}};
        for (String[] s : steps) {
            fill(find, s);
            click(find, R.id.submit);
            driver.expectToast(s[4]);
        }
        // The real forget code with matching passwords resets the password and finishes the
        // screen.
        fill(find, new String[]{"13900000000", driver.server.code("forget", "13900000000"), "newpass99", "newpass99"});
        click(find, R.id.submit);
        driver.expectToast("密码找回成功");
        assertTrue(find.isFinishing());

        // Success starts the login screen. There the old-style wrong password is refused, and the
        // new password signs in as u2.
        LoginActivity login = (LoginActivity) driver.follow();
        type(login, R.id.et_username, "13900000000");
        type(login, R.id.et_pwd, "87654321");
        click(login, R.id.login_text);
        driver.expectToast("用户名或密码错误");
        type(login, R.id.et_pwd, "newpass99");
        click(login, R.id.login_text);
        driver.expectToast("登录成功");
        assertEquals("u2", Constant.user.getUserid());
    }

    @Test
    public void mineInfoShowsUserAndOpensChangePassword() throws Exception {
        driver.signIn("13800000000", "12345678");
        MineInfoActivity info = driver.open(MineInfoActivity.class);
        String screen = AppDriver.screen(info);
        // The signed-in test user has a nickname, so nickname and phone appear on consecutive
        // lines.
        assertTrue(screen, screen.contains("测试用户\n13800000000\n"));
        final ImageView head = (ImageView) info.findViewById(R.id.mineinfo_head);
        // Either drawable type means Glide has replaced the placeholder with a loaded image.
        assertTrue("head image loaded", driver.await(new AppDriver.Condition() {
            public boolean holds() {
                return head.getDrawable() instanceof TransitionDrawable || head.getDrawable() instanceof GlideDrawable;
            }
        }));
        click(info, R.id.mineinfo_changepassword);
        assertTrue(driver.follow() instanceof ChangePasswordActivity);
    }

    @Test
    public void changePasswordChecksFieldsAndChangesIt() throws Exception {
        driver.signIn("13800000000", "12345678");
        ChangePasswordActivity change = driver.open(ChangePasswordActivity.class);
        // Rows give old password, new password, repeat and expected toast. The checks run missing
        // fields, then length, then mismatch, and only then the server's verdict on the old
        // password.
        String[][] steps = {
                {"", "", "", "请输入原密码"},
                {"12345678", "", "", "请输入新密码"},
                {"12345678", "abcd1234", "", "请再次输入新密码"},
                {"12345678", "abc1234", "abc1234", "请输入长度为8-16位的新密码"},
                {"12345678", "abcd1234abcd12345", "abcd1234abcd12345", "请输入长度为8-16位的新密码"},
                {"12345678", "abcd1234", "abcd1235", "两次输入的密码不一样"},
                {"12345679", "abcd1234", "abcd1234", "原密码错误"}};
        for (String[] s : steps) {
            type(change, R.id.oldpassword, s[0]);
            type(change, R.id.newpassword, s[1]);
            type(change, R.id.newpasswordtwice, s[2]);
            click(change, R.id.submit);
            driver.expectToast(s[3]);
        }
        assertFalse(change.isFinishing());
        // The new-password fields still hold abcd1234 from the last row, so correcting the old
        // password alone makes a valid request.
        type(change, R.id.oldpassword, "12345678");
        click(change, R.id.submit);
        driver.expectToast("密码修改成功");
        assertTrue(change.isFinishing());
        // After a change the user is signed out and sent to login; the new password then signs in
        // as the same account u1.
        assertNull(Constant.user);
        assertEquals(LoginActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
        assertEquals("u1", driver.signIn("13800000000", "abcd1234").getUserid());
    }

    @Test
    public void errorPagesKeepTheAccountScreensOpen() throws Exception {
        // Every account endpoint answers with an error page. Each screen must survive the tap and
        // stay open; the code button must stay usable and the signed-in user unchanged.
        for (String path : new String[]{"app/user/getRegisterCode", "app/user/register", "app/user/forgetPassword", "app/user/changePassword"}) {
            driver.server.breakPath(path);
        }
        RegisterActivity reg = driver.open(RegisterActivity.class);
        type(reg, R.id.user_account, "13700000000");
        click(reg, R.id.getcode);
        driver.settle();
        driver.assertNoCrash();
        // A failed code request must not start the countdown.
        assertTrue(reg.findViewById(R.id.getcode).isEnabled());
        type(reg, R.id.vericode, "123456");
        type(reg, R.id.password, "abcd1234");
        ((CheckBox) reg.findViewById(R.id.checkbox)).setChecked(true);
        click(reg, R.id.finish);
        driver.settle();
        driver.assertNoCrash();

        FindPasswordActivity find = driver.open(FindPasswordActivity.class);
        fill(find, new String[]{"13900000000", "123456", "newpass99", "newpass99"});
        click(find, R.id.submit);
        driver.settle();
        driver.assertNoCrash();

        driver.signIn("13800000000", "12345678");
        ChangePasswordActivity change = driver.open(ChangePasswordActivity.class);
        type(change, R.id.oldpassword, "12345678");
        type(change, R.id.newpassword, "abcd1234");
        type(change, R.id.newpasswordtwice, "abcd1234");
        click(change, R.id.submit);
        driver.settle();
        driver.assertNoCrash();
        assertFalse(reg.isFinishing() || find.isFinishing() || change.isFinishing());
        // The failed change leaves the earlier sign-in in place.
        assertEquals("u1", Constant.user.getUserid());
    }

    // ---- helpers ----

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * performClick calls the click listener directly, without touch events.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Fills the find-password fields in the column order of the step rows: phone, code, new
     * password, confirmation. A fifth entry, if present, is ignored.
     */
    private static void fill(Activity find, String[] s) {
        type(find, R.id.user_account, s[0]);
        type(find, R.id.vericode, s[1]);
        type(find, R.id.newpassword, s[2]);
        type(find, R.id.comfirmpwd, s[3]);
    }
}
