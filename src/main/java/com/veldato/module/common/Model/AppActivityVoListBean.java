/*
 * One activity entry inside an ActivityModel group: id, name, head image, app URL and a need_login
 * flag, whose getter is getNeed_login rather than an is-prefixed name.
 */
package com.veldato.module.common.Model;

public class AppActivityVoListBean {
    private String activityid;
    private String activity_name;
    private String head_img;
    private String app_url;
    private boolean need_login;

    public String getActivityid() {
        return activityid;
    }

    public String getActivity_name() {
        return activity_name;
    }

    public String getHead_img() {
        return head_img;
    }

    public String getApp_url() {
        return app_url;
    }

    public boolean getNeed_login() {
        return need_login;
    }
}
