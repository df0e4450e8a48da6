// Stand-in for the QQ SDK: the openid and access token of a QQ sign-in.
package com.tencent.connect.auth;

public class QQToken {
    private String openId, accessToken, expiresIn;

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
    }
}
