/*
 * The account as Constant.user holds it: id, nickname, phone, avatar URL, token, login type and
 * openid, all strings with getters only.
 */
package com.veldato.module.common.Model;

public class User {
    private String userid;
    private String nickname;
    private String phone;
    private String head_url;
    /**
     * RequestUtils reads Constant.usertoken for its header, not this field.
     */
    private String token;
    private String loginType;
    private String openid;

    public String getUserid() {
        return userid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPhone() {
        return phone;
    }

    public String getHead_url() {
        return head_url;
    }

    public String getToken() {
        return token;
    }

    public String getLoginType() {
        return loginType;
    }

    public String getOpenid() {
        return openid;
    }
}
