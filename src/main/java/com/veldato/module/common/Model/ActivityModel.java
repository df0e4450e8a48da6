/*
 * Holds one named group of activity entries: a type name plus the list of AppActivityVoListBean
 * items shown under it, both read-only.
 */
package com.veldato.module.common.Model;

import java.util.List;

public class ActivityModel {
    private String type_name;
    private List<AppActivityVoListBean> appActivityVoList;

    public String getType_name() {
        return type_name;
    }

    public List<AppActivityVoListBean> getAppActivityVoList() {
        return appActivityVoList;
    }
}
