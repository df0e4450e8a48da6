// Stand-in for the QQ SDK's UserInfo: answers the QQ profile of the signed-in openid.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gives a fixed profile, its nickname ending in the openid's last four characters, instead of
 * querying QQ's servers like the SDK.
 */
public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    // 结果在主线程回调
    public void getUserInfo(final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String openId = token.getOpenId();
                if (openId == null || token.getAccessToken() == null) {
                    listener.onError(new UiError(100030, "未登录", null));
                    return;
                }
                try {
                    JSONObject profile = new JSONObject();
                    profile.put("ret", 0);
                    profile.put("nickname", "QQ用户" + openId.substring(Math.max(0, openId.length() - 4)));
                    profile.put("gender", "男");
                    profile.put("figureurl_qq", "http://app.example/static/img/qq.png");
                    listener.onComplete(profile);
                } catch (JSONException e) {
                    listener.onError(new UiError(-4, e.getMessage(), null));
                }
            }
        });
    }
}
