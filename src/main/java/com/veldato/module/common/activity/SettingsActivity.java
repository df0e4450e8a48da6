/*
 * Shows the app version and the cache size, lets the user clear cached data, and logs out. The
 * logout button's visibility follows Constant.user when the screen opens. Logging out removes
 * saved login fields, clears the in-memory user and token, and reloads the home and demand channel
 * lists on background threads.
 */
package com.veldato.module.common.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.R;
import com.veldato.module.common.base.BaseActivity;
import com.veldato.module.common.utils.CleanDataUtils;
import com.veldato.module.common.utils.CommenUtils;
import com.veldato.module.common.utils.SpUtil;
import com.veldato.module.common.utils.Utils;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {
    private TextView versionname, logout, app_cache;
    private RelativeLayout cache_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        String version = Utils.getLocalVersionName(this);
        setTitle("系统设置");
        versionname = $(R.id.versionname);
        logout = $(R.id.logout);
        app_cache = $(R.id.app_cache);
        // The version name gets a V prefix, so 1.2.0 becomes V1.2.0.
        versionname.setText("V" + version);
        if (Constant.isConfiguration) {
            if (Constant.config != null) {
                setHeadBg(Constant.frame.getTop_bg_url(), $(R.id.topbglayout));
            }
        }
        cache_layout = $(R.id.cache_layout);
        // The logout button is hidden from the start when no user is logged in.
        if (Constant.user == null) {
            logout.setVisibility(View.GONE);
        } else {
            logout.setVisibility(View.VISIBLE);
        }
        // If reading the cache size fails, the error is only logged and the label keeps its layout
        // text.
        try {
            app_cache.setText(CleanDataUtils.getTotalCacheSize(getApplicationContext()));
        }catch(Exception e){
            e.printStackTrace();
        }

        logout.setOnClickListener(this);
        cache_layout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == logout) {

            // The stored name, password, login type and openid are removed before the in-memory
            // session is cleared; with no user, only a login prompt is shown.
            if (Constant.user != null) {
                SpUtil.remove(this, "name");
                SpUtil.remove(this, "password");
                SpUtil.remove(this, "loginType");
                SpUtil.remove(this, "openid");
                Constant.user = null;
                // The token becomes an empty string rather than null; other screens send it as a
                // header, as RegisterActivity does.
                Constant.usertoken = "";
                // Both channel reloads start after the user and token are cleared, so they run
                // with the logged-out state; the two threads run with no order between them.
                new Thread(new Runnable() {//获取首页的tab
                    @Override
                    public void run() {
                        CommenUtils.getHomeChannels();
                    }
                }).start();
                new Thread(new Runnable() {//获取需求提交的tab
                    @Override
                    public void run() {
                        CommenUtils.getDemandChannels();
                    }
                }).start();
                toast("注销登录成功");
                // INVISIBLE keeps the button's layout space, unlike the GONE used in onCreate.
                logout.setVisibility(View.INVISIBLE);
            } else {
                toast("请登录");
            }
        } else if (view == cache_layout){
            // The size is read again right after clearing, so the label shows what remains.
            CleanDataUtils.clearAllCache(getApplicationContext());
            toast("清理成功");
            try {
                app_cache.setText(CleanDataUtils.getTotalCacheSize(getApplicationContext()));
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
}
