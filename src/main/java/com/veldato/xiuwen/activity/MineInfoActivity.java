/*
 * Shows the signed-in user's avatar, nickname and phone from Constant.user, and opens the password
 * change screen when its row is tapped; with no user the fields keep their layout defaults.
 */
package com.veldato.xiuwen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.activity.ChangePasswordActivity;
import com.veldato.module.common.base.BaseActivity;
import com.veldato.xiuwen.R;

/**
 * 个人信息：头像、昵称、手机号，入口到修改密码
 */
public class MineInfoActivity extends BaseActivity implements View.OnClickListener {
    private TextView changepassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mineinfo);
        setTitle("个人信息");
        // The header background is applied only when configuration is on and a config has been
        // loaded.
        if (Constant.isConfiguration && Constant.config != null) {
            setHeadBg(Constant.frame.getTop_bg_url(), (RelativeLayout) $(R.id.topbglayout));
        }
        ImageView head = $(R.id.mineinfo_head);
        TextView nickname = $(R.id.mineinfo_nickname);
        TextView phone = $(R.id.mineinfo_phone);
        changepassword = $(R.id.mineinfo_changepassword);
        changepassword.setOnClickListener(this);
        if (Constant.user != null) {
            // A user with no nickname shows the phone number twice, once as nickname and once as
            // phone.
            nickname.setText(Constant.user.getNickname() == null ? Constant.user.getPhone() : Constant.user.getNickname());
            phone.setText(Constant.user.getPhone());
            // The placeholder stays until Glide finishes loading the avatar URL.
            Glide.with(this).load(Constant.user.getHead_url()).placeholder(R.mipmap.my_head).into(head);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == changepassword) {
            startActivity(new Intent(this, ChangePasswordActivity.class));
        }
    }
}
