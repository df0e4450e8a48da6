// Stand-in for the QQ SDK's Tencent entry point. No QQ app exists here, so login() starts nothing;
// the sign-in answer arrives as a result intent whose "key_response" extra holds the JSON.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    private static final String KEY_RESPONSE = "key_response";
    private final QQToken token = new QQToken();

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    // 本机没有 QQ 客户端，不发起授权，返回 -1
    public int login(Activity activity, String scope, IUiListener listener) {
        return -1;
    }

    public boolean handleLoginData(Intent data, IUiListener listener) {
        String response = data == null ? null : data.getStringExtra(KEY_RESPONSE);
        if (response == null) {
            listener.onError(new UiError(-6, "没有授权结果", null));
            return false;
        }
        try {
            listener.onComplete(new JSONObject(response));
            return true;
        } catch (JSONException e) {
            listener.onError(new UiError(-4, "授权结果格式错误", response));
            return false;
        }
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public QQToken getQQToken() {
        return token;
    }
}
