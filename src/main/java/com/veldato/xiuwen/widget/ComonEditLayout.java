/*
 * Bottom action bar for one content item, offering comment, like, collect and share actions that
 * go to CommenUtils for the item set through setType and setTargetid. Every constructor stores the
 * context and calls init, which inflates the bar, creates the WeChat API handle and routes all
 * five clickable views to onClick. Comment, like and collect first require a non-null
 * Constant.user, and otherwise open LoginActivity. Sharing instead requires the WeChat app and
 * opens a bottom sheet whose buttons call share. Callers assign url, share_title and share_content
 * before sharing, and isLike and iscollect to choose between each action and its undo call.
 */
package com.veldato.xiuwen.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.activity.LoginActivity;
import com.veldato.module.common.utils.CommenUtils;
import com.veldato.module.common.utils.WechartShareUtil;
import com.veldato.xiuwen.R;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.List;

public class ComonEditLayout extends LinearLayout implements View.OnClickListener{

    /**
     * Created once in init with the configured app id and handed to WechartShareUtil on every
     * share.
     */
    private IWXAPI api;
    public ImageView comment_img;
    public ImageView dianzai;
    public RelativeLayout likelayout,commentlayout;
    public ImageView collection;
    public ImageView share;
    public TextView likecount,commentcount,comment_txt;
    /**
     * Only read in onClick to choose between unLike and like; nothing in this class changes it, so
     * it stays false until assigned from outside.
     */
    public boolean isLike=false;
    /**
     * Same rule as isLike, choosing between unCollect and collect.
     */
    public boolean iscollect=false;
    /**
     * Passed unchanged to WechartShareUtil by share, so they are null unless set before the share
     * sheet is used.
     */
    public String url,share_title,share_content;
    public int likeCounts;
    /**
     * The bar itself; it is hidden while the comment popup is open and made visible again on send
     * or on dismiss.
     */
    private LinearLayout layout;
    /**
     * mPopupWindow holds the share sheet and popWindow holds the comment input; each is replaced
     * by a new window every time its popup opens, and the inner listeners read the field when
     * clicked, so they act on the newest window.
     */
    private PopupWindow mPopupWindow,popWindow;

    /**
     * Forwarded as the first two arguments of every CommenUtils call; both stay null until their
     * setters run.
     */
    private String type,targetid;//类型和id

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTargetid() {
        return targetid;
    }

    public void setTargetid(String targetid) {
        this.targetid = targetid;
    }

    private Context context;
    public ComonEditLayout(final Context context) {
        super(context);
        this.context=context;
        init();
    }

    public ComonEditLayout(final Context context, final @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        init();
    }

    public ComonEditLayout(final Context context, final @Nullable AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context=context;
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ComonEditLayout(final Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context=context;
        init();
    }

    /**
     * Must run before any click arrives, because onClick identifies the clicked view by comparing
     * it against the fields bound here.
     */
    public ComonEditLayout init(){
        api = WXAPIFactory.createWXAPI(context, Constant.WEICHAT_APPID, false);

        // attachToRoot true adds the inflated views as children of this layout, so the
        // findViewById calls below find them.
        LayoutInflater.from(getContext()).inflate(R.layout.edit_comonlayout, this, true);
        layout= findViewById(R.id.edit_layout);
        comment_img = findViewById(R.id.comment_img);
        dianzai = findViewById(R.id.dianzan);
        likecount=findViewById(R.id.like_count);
        commentcount=findViewById(R.id.comment_count);
        likelayout=findViewById(R.id.like_layout);
        commentlayout=findViewById(R.id.comment_layout);
        collection=findViewById(R.id.collect);
        share=findViewById(R.id.share);
        comment_txt=findViewById(R.id.comment_txt);
        comment_img.setOnClickListener(this);
        dianzai.setOnClickListener(this);
        collection.setOnClickListener(this);
        comment_txt.setOnClickListener(this);
        share.setOnClickListener(this);
        return this;
    }
    //跳转到登录界面
    public void goLogin(){
        Intent intent=new Intent(context, LoginActivity.class);
        context.startActivity(intent);

    }
    @Override
    public void onClick(View v) {

        // Both the comment icon and the comment text open the same input popup.
        if((v==comment_img)||(v==comment_txt)){
            if(Constant.user==null){
                goLogin();
                return;
            }
            // A new input view is inflated on each opening, so text typed earlier is not kept.
            final View inputView = LayoutInflater.from(getContext()).inflate(R.layout.layout_input, null);
            final EditText et = inputView.findViewById(R.id.conment_et);
            et.setFocusable(true);
            et.setFocusableInTouchMode(true);
            et.requestFocus();
            TextView send_btn = inputView.findViewById(R.id.commmet_send);
            send_btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The blank check uses trimmed text, so "   " shows the toast and keeps the
                    // popup open, but a non-blank comment is sent as typed, surrounding spaces
                    // included.
                    if("".equals(et.getText().toString().trim())){
                        Toast.makeText(context,"请输入评论",Toast.LENGTH_SHORT).show();
                        return ;
                    }
                        CommenUtils.comment(type,targetid,et.getText().toString());
                    layout.setVisibility(VISIBLE);
                    inputView.setVisibility(View.GONE);
                    // Dismissing also fires the dismiss listener, which sets the bar visible
                    // again.
                    popWindow.dismiss();
                }
            });
            final InputMethodManager manager = (InputMethodManager) et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            manager.showSoftInput(et,0);
            // The constructor's focusable false is overridden by setFocusable(true) next, which
            // lets the EditText take keyboard input.
            popWindow = new PopupWindow(inputView, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,false);
            popWindow.setFocusable(true);
        popWindow.setBackgroundDrawable(new BitmapDrawable());
            // ADJUST_RESIZE shrinks the window above the soft keyboard so the input row stays
            // visible.
            popWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            manager.toggleSoftInput(1000, InputMethodManager.HIDE_NOT_ALWAYS);

            // The popup is anchored at the bottom of the screen. The bar is hidden only after the
            // popup is shown, and the dismiss listener brings it back however the popup closes,
            // including a touch outside it.
            popWindow.showAtLocation(layout, Gravity.BOTTOM, 0, 0);
            popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    layout.setVisibility(VISIBLE);
                }
            });
            layout.setVisibility(GONE);
        }else if(v==dianzai){//点赞
            if(Constant.user==null){
                goLogin();
                return;
            }

            // With isLike false, every tap calls like until something outside this class sets
            // isLike to true.
            if (isLike) {
                CommenUtils.unLike(type,targetid);
            } else {
                CommenUtils.like(type,targetid);
            }
        }else if(v==collection){//收藏
            if(Constant.user==null){
                goLogin();
                return;
            }

            if (iscollect) {
                CommenUtils.unCollect(type,targetid);
            } else {
              CommenUtils.collect(type,targetid);
            }
        }else if(v==share){//分享
            // Checked before the sheet is built, so no share sheet appears when WeChat is missing;
            // this branch needs no login.
            if (!isWeixinAvailable(context)) {
                Toast.makeText(context, "您还没有安装微信，请先安装微信客户端", Toast.LENGTH_SHORT).show();
                return;
            }
            initPopupWindow();
        }
    }
    /**
     * 判断微信是否安装
     */
    public static boolean isWeixinAvailable(Context context)
    {
        // Walks the installed package list looking for WeChat's package name, and returns false
        // when the list is null or has no match.
        final PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        if (pinfo != null)
        {
            for (int i = 0; i < pinfo.size(); i++)
            {
                if (pinfo.get(i).packageName.equals("com.tencent.mm"))
                {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * 初始化分享布局的PopWindows
     */
    private void initPopupWindow() {
        View shareView = View.inflate(context, R.layout.share_layout, null);
        // Taps on the sheet outside the two buttons reach this listener and close it; taps on the
        // buttons go to the buttons' own listeners instead.
        shareView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });

        TextView mWechatButton = shareView.findViewById(R.id.wechat);
        TextView mWechat_mmButton = shareView.findViewById(R.id.wechat_mm);

        mWechatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The wechat button passes flag 1 and wechat_mm passes flag 0 to share; neither
                // closes the sheet.
                share(1);
            }
        });
        mWechat_mmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share(0);
            }
        });


        // Built from this view's context, full width and as tall as its content; outside touches
        // close it.
        mPopupWindow = new PopupWindow(this);
        mPopupWindow.setWidth(LayoutParams.MATCH_PARENT);
        mPopupWindow.setHeight(LayoutParams.WRAP_CONTENT);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setContentView(shareView);
        mPopupWindow.showAtLocation(share, Gravity.BOTTOM, 0, 0);//设置PopupWindow显示在底部
        mPopupWindow.update();
    }
    public void share(int flag){
        // The thumbnail is always the launcher icon, decoded again on each share.
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        WechartShareUtil.getInstance().shareWebpageByNetWork(url,thumb, share_title, share_content,flag,api);

    }

    public void clickCommentLayout(){
        // Runs the same onClick branch as tapping the comment icon, login check included, so other
        // code can open the input popup.
        comment_img.callOnClick();
    }

}
