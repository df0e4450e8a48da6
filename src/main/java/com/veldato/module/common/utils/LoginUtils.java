/*
 * Starts WeChat OAuth login through the WeChat SDK and checks whether the QQ client is installed.
 * loginWechat stops with a toast when WeChat is missing. Otherwise it registers the app id and
 * sends an authorization request, and the SDK delivers the reply outside this class.
 */
package com.veldato.module.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.veldato.module.common.Model.Constant;

// 第三方登录：微信授权（结果回到 WXEntryActivity），QQ 客户端检测
public class LoginUtils {
    private final Activity activity;

    public LoginUtils(Activity activity) {
        this.activity = activity;
    }

    public void loginWechat() {
        IWXAPI api = WXAPIFactory.createWXAPI(activity, Constant.WEICHAT_APPID, false);
        if (!api.isWXAppInstalled()) {
            Toast.makeText(activity, "您还没有安装微信，请先安装微信客户端", Toast.LENGTH_SHORT).show();
            return;
        }
        // The app id is registered with WeChat before sendReq, as the SDK requires.
        api.registerApp(Constant.WEICHAT_APPID);
        SendAuth.Req req = new SendAuth.Req();
        // snsapi_userinfo requests access to the user's profile; the state value is returned in
        // the response and lets the receiver tell this login request apart.
        req.scope = "snsapi_userinfo";
        req.state = "login";
        api.sendReq(req);
    }

    public static boolean isQQClientAvailable(Context context) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed, so
            // reaching the next line means QQ is present.
            context.getPackageManager().getPackageInfo("com.tencent.mobileqq", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
