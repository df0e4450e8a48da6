/*
 * Runs once at process start to prepare the Utils helpers and choose the server base address
 * before any screen opens.
 */
package com.veldato.module.common.base;

import android.app.Application;
import android.text.TextUtils;

import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.utils.SpUtil;
import com.veldato.module.common.utils.Utils;

/**
 * 应用入口：保存全局 Context，并恢复环境切换页保存的服务器地址。
 */
public class BaseApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Utils.init(this);
        String url = SpUtil.getString(this, "url", null);
        // A null or empty stored value leaves the default Constant.URL in place; any other saved
        // string replaces it as given.
        if (!TextUtils.isEmpty(url)) {
            Constant.URL = url;
        }
    }
}
