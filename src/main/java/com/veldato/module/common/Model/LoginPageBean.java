/*
 * Six image URLs for the login screen: background, logo, the login and register button images, and
 * the username and password field icons. It is reached through
 * Config.BaseConfiguration.getLoginPage and offers getters only.
 */
package com.veldato.module.common.Model;

public class LoginPageBean {
    private String login_bg_url;
    private String login_logo_url;
    private String login_btn_url;
    private String register_btn_url;
    private String username_icon;
    private String password_icon;

    public String getLogin_bg_url() {
        return login_bg_url;
    }

    public String getLogin_logo_url() {
        return login_logo_url;
    }

    public String getLogin_btn_url() {
        return login_btn_url;
    }

    public String getRegister_btn_url() {
        return register_btn_url;
    }

    public String getUsername_icon() {
        return username_icon;
    }

    public String getPassword_icon() {
        return password_icon;
    }
}
