/*
 * Builds the profile page: a header with the signed-in user's name and head image or a signed-out
 * placeholder, a set of entries that open other activities, and an optional ad banner. initView
 * binds the views, sets one click listener for all of them and calls initData. initData reads
 * Constant.user and, while configuration is on, fetches the banner. isFirst marks that first
 * initData run. After it, onResume and a visible hint re-run initData so the header matches
 * Constant.user. For the entries that need an account, the click handler sends signed-out users to
 * the login screen.
 */
package com.veldato.xiuwen.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.carbs.android.avatarimageview.library.AvatarImageView;

import com.bumptech.glide.Glide;
import com.veldato.module.common.Model.Advertise;
import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.activity.AdviceActivity;
import com.veldato.module.common.activity.LoginActivity;
import com.veldato.module.common.activity.SettingsActivity;
import com.veldato.module.common.activity.WebViewActivity;
import com.veldato.module.common.base.BaseFragment;
import com.veldato.module.common.net.RequestUtils;
import com.veldato.module.common.net.listener.DisposeDataListener;
import com.veldato.xiuwen.R;
import com.veldato.xiuwen.activity.MineInfoActivity;
import com.veldato.xiuwen.activity.MyCollecttionActivity;
import com.veldato.xiuwen.activity.MyCommentActivity;
import com.veldato.xiuwen.activity.MyJoinActivity;
import com.google.gson.Gson;

public class MineFragment extends BaseFragment implements View.OnClickListener {
    private String title;
    private TextView edit;
    private ImageView guanshanurl;
    private TextView username;
    private RelativeLayout setting_layout;
    private RelativeLayout activity_layout;
    private RelativeLayout advice_layout;
    private RelativeLayout userInfolayout;
    private LinearLayout mycollection;
    private LinearLayout mycomment;
    private AvatarImageView userhead;
    private boolean isFirst = true;
    Advertise ad;

    /**
     * The title goes only into this instance's field; the Bundle set as arguments stays empty.
     */
    public static MineFragment getInstance(String title) {
        MineFragment fragment = new MineFragment();
        fragment.setArguments(new Bundle());
        fragment.title = title;
        return fragment;
    }
    @Override
    public View initView() {
        View view = View.inflate(getActivity(), R.layout.fragment_mine, null);
        mycollection = view.findViewById(R.id.mycollection);
        username = view.findViewById(R.id.username);
        // Color.parseColor throws IllegalArgumentException unless Constant.titleColor is a color
        // string it accepts, such as "#RRGGBB".
        username.setTextColor(Color.parseColor(Constant.titleColor));
        setting_layout = view.findViewById(R.id.setting_layout);
        activity_layout = view.findViewById(R.id.activity_layout);
        advice_layout = view.findViewById(R.id.advice_layout);
        userInfolayout = view.findViewById(R.id.userinfo_layout);
        mycomment = view.findViewById(R.id.mycomment);
        userhead = view.findViewById(R.id.user_head);
        edit = view.findViewById(R.id.edit_information);
        edit.setTextColor(Color.parseColor(Constant.titleColor));
        guanshanurl = view.findViewById(R.id.guanshanurl);

        mycollection.setOnClickListener(this);
        setting_layout.setOnClickListener(this);
        activity_layout.setOnClickListener(this);
        advice_layout.setOnClickListener(this);
        userInfolayout.setOnClickListener(this);
        guanshanurl.setOnClickListener(this);
        mycomment.setOnClickListener(this);
        // initData fills the views found above, so it must follow the findViewById calls. It also
        // clears isFirst.
        initData();
        // The center background URL from Constant.frame is applied to the user info layout only
        // while configuration is on and Constant.config is set.
        if(Constant.isConfiguration&&Constant.config!=null)
            setTopbg(Constant.frame.getCenter_bg_url(),view.findViewById(R.id.userinfo_layout));
        return view;
    }

    @Override
    public void initData() {
        isFirst = false;
        if(Constant.user!=null){
            // Only a null nickname falls back to the phone number. An empty nickname is not null,
            // so it shows as blank text.
            username.setText(Constant.user.getNickname() == null?Constant.user.getPhone():Constant.user.getNickname());
            edit.setVisibility(View.VISIBLE);
            Glide.with(this).load(Constant.user.getHead_url()).into(userhead);
        }else {
            // In the signed-out state the page shows placeholder text and the default head image,
            // and hides the edit link.
            username.setText("未登录");
            userhead.setImageResource(R.mipmap.my_head);
            edit.setVisibility(View.GONE);
        }
        if(Constant.isConfiguration){
            // The banner is fetched again on every initData, so also on each resume and each
            // visible hint after the first build.
            getImageSource();
        }
    }

    /**
     * Reloads when the pager shows the page again, once the views exist.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getUserVisibleHint()) {
            if (!isFirst) {
                initData();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // isFirst is false once initView has run. From then on, each resume re-reads Constant.user
        // and fetches the banner again.
        if(!isFirst){
            initData();
        }
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity. Comments, collection, user info and the joined-activities
        // entry need Constant.user and otherwise open login; settings and advice open for anyone.
        if(v== mycomment){
            if(Constant.user == null){
                goLogin();
            }else {
                Intent intent = new Intent(getContext(), MyCommentActivity.class);
                startActivity(intent);
            }

        }
       else if(v== mycollection){
            if(Constant.user == null){
                goLogin();
            }else{
                Intent intent = new Intent(getContext(), MyCollecttionActivity.class);
                startActivity(intent);
            }

        }
        else if(v==userInfolayout){
            if(Constant.user == null){
                goLogin();
            }
            else{
                Intent intent = new Intent(getContext(), MineInfoActivity.class);
                startActivity(intent);
            }

        }
        else if (v == setting_layout){
            Intent intent = new Intent(getContext(), SettingsActivity.class);
            startActivity(intent);
        }
        else if(v==activity_layout){
            if(Constant.user == null){
                goLogin();
            }
            else{
                Intent intent = new Intent(getContext(), MyJoinActivity.class);//我参加的
                startActivity(intent);
            }

        }
        else if(v ==advice_layout){
            Intent intent = new Intent(getContext(), AdviceActivity.class);
            startActivity(intent);
        }else if(v == guanshanurl){
            // ad holds the last banner parsed by getImageSource, and an empty jump URL makes the
            // click do nothing. Otherwise the URL and title go to WebViewActivity as the "url" and
            // "title" extras.
            if(TextUtils.isEmpty(ad.getJump_url())) return;
            Intent intent = new Intent(getContext(), WebViewActivity.class);
            intent.putExtra("url",ad.getJump_url());
            intent.putExtra("title",ad.getTitle());
            startActivity(intent);
        }
    }
    /**
     * Starts LoginActivity through the context's startActivity, not the fragment's own.
     */
    public void goLogin(){
        Intent intent = new Intent(getContext(), LoginActivity.class);
        getContext().startActivity(intent);
    }
    /**
     * Sends a GET for the embedded ad with no parameters.
     */
    public void getImageSource(){
        String url = Constant.URL+"app/BootPage/getEmbeddedAdv";
        RequestUtils.getRequest(url, null, new DisposeDataListener() {
            @Override
            public void onSuccess(String string) {
                // Glide.with(getContext()) below needs the fragment to still be attached.
                if (!isAdded()) {
                    return; // 页面已离开
                }
                Gson gson = new Gson();
                  ad = gson.fromJson(string,Advertise.class);
                  // The banner shows only while configuration is still on and the reply parsed to
                  // an Advertise; otherwise it is hidden.
                  if(Constant.isConfiguration&&ad!=null){
                      guanshanurl.setVisibility(View.VISIBLE);
                      Glide.with(getContext()).load(ad.getBg_url()).into(guanshanurl);
                  }
                  else{
                      guanshanurl.setVisibility(View.GONE);
                  }
            }

            // A failed request leaves the banner's visibility and ad as they were.
            @Override
            public void onFailure(String error) {

            }
        });
    }
}
