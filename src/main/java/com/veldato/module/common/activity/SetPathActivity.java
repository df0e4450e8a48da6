/*
 * Lets the user pick which backend the app talks to: production, test or a local server. onCreate
 * checks the radio button that matches the saved type. Each tap stores the chosen base URL and
 * type in preferences and also sets Constant.URL, so requests built later in this process, such as
 * those in RegisterActivity, use the new address.
 */
package com.veldato.module.common.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.R;
import com.veldato.module.common.base.BaseActivity;
import com.veldato.module.common.utils.SpUtil;

public class SetPathActivity extends BaseActivity implements View.OnClickListener {
    private RadioButton real, test, local;
    private TextView title;
    private ImageView back;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setpath);
        real = $(R.id.real_enviro);
        real.setOnClickListener(this);
        test = $(R.id.test_enviro);
        test.setOnClickListener(this);
        local = $(R.id.local_enviro);
        local.setOnClickListener(this);
        title = $(R.id.title);
        title.setText("环境切换");
        back = $(R.id.back);
        back.setOnClickListener(this);
        if (Constant.isConfiguration) {
            if (Constant.config != null) {
                setHeadBg(Constant.frame.getTop_bg_url(), $(R.id.topbglayout));
            }
        }
        // A missing saved type selects the real button; so does an unrecognised one in the else
        // branch below.
        if (SpUtil.getString(this, "type", null) == null) {
            real.setChecked(true);
        } else {
            String type = SpUtil.getString(this, "type", null);
            if ("real".equals(type)) {
                real.setChecked(true);
            } else if ("test".equals(type)) {
                test.setChecked(true);
            } else if ("local".equals(type)) {
                local.setChecked(true);
            } else {
                real.setChecked(true);
            }

        }

    }

    @Override
    public void onClick(View v) {
        // url and type are always written as a pair; type only decides which button is checked on
        // the next visit.
        if (v == real) {
            SpUtil.putString(this, "url", "http://app.example/");
            SpUtil.putString(this, "type", "real");
            // Setting the static field as well as preferences makes the switch apply at once,
            // without a restart.
            Constant.URL = "http://app.example/";
        } else if (v == test) {
            SpUtil.putString(this, "url", "https://test.example/APP-MANAGE-SV-4J/");
            SpUtil.putString(this, "type", "test");
            Constant.URL = "https://test.example/APP-MANAGE-SV-4J/";
        } else if (v == local) {
            SpUtil.putString(this, "url", "http://203.0.113.70:8081/");
            SpUtil.putString(this, "type", "local");
            Constant.URL = "http://203.0.113.70:8081/";
        } else if (v == back) {
            finish();
        }
    }
}
