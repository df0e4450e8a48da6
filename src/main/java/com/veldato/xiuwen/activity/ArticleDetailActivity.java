/*
 * Shows one news article, found by an id passed in the intent, inside a DWebView, with a bottom
 * action bar for like, comment, share and collect. onCreate binds the views and hides the bar, and
 * initData checks the network before posting a detail request. On success the response is parsed
 * with Gson, and initView sets the title, counts, bar visibility and icon states, then loads the
 * article URL. EventBus subscribers update the like and collect icons and the like counter, and
 * show a toast after a comment. onDestroy unregisters from EventBus and destroys the web view.
 */
package com.veldato.xiuwen.activity;

import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldato.module.common.Model.Article;
import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.base.BaseActivity;
import com.veldato.module.common.event.CommentEvent;
import com.veldato.module.common.event.ManagelEvent;
import com.veldato.module.common.event.NetworkEvent;
import com.veldato.module.common.net.RequestUtils;
import com.veldato.module.common.net.listener.DisposeDataListener;
import com.veldato.module.common.utils.NetworkUtils;
import com.veldato.xiuwen.R;
import com.veldato.xiuwen.widget.ComonEditLayout;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import wendu.dsbridge.DWebView;

/**
 * Registers itself on EventBus in onCreate and unregisters in onDestroy, so its subscriber methods
 * receive events only while the screen exists.
 */
public class ArticleDetailActivity  extends BaseActivity {
    private ImageView back;
    private DWebView webView;
    private ComonEditLayout editLayout;
    /**
     * Id read from the "article" intent extra. It is reused by every retry, so it stays fixed for
     * the life of the screen.
     */
    private String articleid;
    private TextView title;

    private LinearLayout netErrorLayout, nocontent;
    private RelativeLayout webViewlayout;
    private TextView tryAgain;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EventBus throws if the same subscriber registers twice, so the check guards against a
        // repeated register call.
        if (!EventBus.getDefault().isRegistered(this)) { //加上判断
            EventBus.getDefault().register(this);
        }
        setContentView(R.layout.activity_webview);
        title=$(R.id.title);
        back=$(R.id.back);
        webView=$(R.id.webView);
        netErrorLayout = $(R.id.neterrolayout);
        webViewlayout = $(R.id.webviewlayout);
        tryAgain = $(R.id.tryagin);
        nocontent=$(R.id.nocontentlayout);
        articleid = getIntent().getStringExtra("article");
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        editLayout = $(R.id.bottom_layout);
        // The bar is brought above the web view but kept hidden until initView decides which parts
        // the article allows.
        editLayout.bringToFront();
        editLayout.setVisibility(View.GONE);

        // The first load runs before the retry listener is attached. Both paths go through
        // initData, so the network check is repeated on each retry.
        initData();
        if (Constant.isConfiguration && Constant.config != null) {
            setHeadBg(Constant.frame.getTop_bg_url(), $(R.id.topbglayout));
        }
        tryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initData();
            }
        });
    }

    /**
     * With no connection only the error layout shows and no request is sent; otherwise the web
     * layout shows and the detail request starts.
     */
    private void initData() {
        if (!NetworkUtils.isConnected()) {
            netErrorLayout.setVisibility(View.VISIBLE);
            webViewlayout.setVisibility(View.GONE);
        } else {
            netErrorLayout.setVisibility(View.GONE);
            webViewlayout.setVisibility(View.VISIBLE);
            getArticleDetail(articleid);
        }
    }
    /**
     * Called from the request's success callback with the parsed article. It copies the server's
     * counts and flags into the bar before loading the page.
     */
    public void initView(Article myArticle) {
        title.setText(myArticle.getTitle());
        // Seeds the counter that Manage changes, so later like or unlike events count up or down
        // from the server's value.
        editLayout.likeCounts=myArticle.getLikeNumber();
        editLayout.likecount.setText(""+myArticle.getLikeNumber());
        editLayout.commentcount.setText("" + myArticle.getCommentNumber());
        // When all four allow flags are false, the whole bar is hidden; otherwise each part is
        // shown or hidden by its own flag.
        if(!myArticle.isAllow_collect()&&!myArticle.isAllow_comment()&&!myArticle.isAllow_like()&&!myArticle.isAllow_share()){
            editLayout.setVisibility(View.GONE);
        }else{
            editLayout.setVisibility(View.VISIBLE);
            if(myArticle.isAllow_like()){
                editLayout.likelayout.setVisibility(View.VISIBLE);
            }else{
                editLayout.likelayout.setVisibility(View.GONE);
            }
            if(myArticle.isAllow_comment()){
                editLayout.commentlayout.setVisibility(View.VISIBLE);
                editLayout.comment_txt.setVisibility(View.VISIBLE);
            }else{
                editLayout.commentlayout.setVisibility(View.GONE);
                editLayout.comment_txt.setVisibility(View.GONE);
            }
            if(myArticle.isAllow_share()){
                editLayout.share.setVisibility(View.VISIBLE);
            }else{
                editLayout.share.setVisibility(View.GONE);
            }
            if(myArticle.isAllow_collect()){
                editLayout.collection.setVisibility(View.VISIBLE);
            }else{
                editLayout.collection.setVisibility(View.GONE);
            }
        }
        editLayout.setType("1");
        editLayout.url = myArticle.getArticle_url();
        editLayout.share_title=myArticle.getTitle();
        // The share text is left empty, so a share carries only the article title and URL.
        editLayout.share_content="";
        editLayout.setTargetid(myArticle.getArticleid());
        // The icon and the iscollect flag are set together from the server state, so Manage's
        // later toggles start from the right state.
        if(myArticle.isWhetherCollect()){
            editLayout.iscollect=true;
            editLayout.collection.setImageResource(R.mipmap.common_collect_select);
        }else{
            editLayout.iscollect=false;
            editLayout.collection.setImageResource(R.mipmap.common_collect);
        }
        if(myArticle.isWhetherLike()){
            editLayout.isLike=true;
            editLayout.dianzai.setImageResource(R.mipmap.comon_like_select);
        }else{
            editLayout.isLike=false;
            editLayout.dianzai.setImageResource(R.mipmap.common_like);
        }
        // Any SSL error cancels that page load rather than continuing.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }
        });
        webView.loadUrl(myArticle.getArticle_url());
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refresh(CommentEvent event) {
        toast("评论成功，等待审核");
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Manage(ManagelEvent event) {
        // Lowercasing makes the match case-insensitive, so "LIKE" and "like" both count. With a
        // starting count of 12, a like event shows 13.
        if ("like".equals(event.getAction().toLowerCase())) {
            editLayout.dianzai.setImageResource(R.mipmap.comon_like_select);
            editLayout.isLike = true;
            editLayout.likeCounts++;
            editLayout.likecount.setText(""+editLayout.likeCounts);
        } else if ("unlike".equals(event.getAction().toLowerCase())) {
            editLayout.dianzai.setImageResource(R.mipmap.common_like);
            editLayout.isLike = false;
            // An unlike lowers the local count by one without any bound, so the shown number
            // follows the events received, not the server.
            editLayout.likeCounts--;
            editLayout.likecount.setText(""+editLayout.likeCounts);
        } else if ("collect".equals(event.getAction().toLowerCase())) {
            editLayout.collection.setImageResource(R.mipmap.common_collect_select);
            editLayout.iscollect = true;
        } else if ("uncollect".equals(event.getAction().toLowerCase())) {
            editLayout.collection.setImageResource(R.mipmap.common_collect);
            editLayout.iscollect = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // The web view is destroyed after unregistering, so the activity no longer handles events
        // while the view is being torn down.
        webView.destroy();
    }

    /**
     * Holds the last parsed article; it is set only in the success callback.
     */
    Article myArticle;
    public  void getArticleDetail(String articleId){
        String url = Constant.URL + "app/newsArticle/newsArticleDetails";
        JSONObject jsonObject = new JSONObject();
        try {
            // The id goes in the JSON body under "articleid". If the put fails, the error is
            // printed and the request is still sent with whatever the object holds.
            jsonObject.put("articleid", articleId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestUtils.postRequest(url, jsonObject, new DisposeDataListener() {
            @Override
            public void onSuccess(String responseObj) {
                Gson gson = new Gson();
                // An empty response hides both the web and error layouts and shows the no-content
                // layout instead.
                if (!TextUtils.isEmpty(responseObj)) {
                    myArticle = gson.fromJson(responseObj, Article.class);
                    initView(myArticle);
                } else {
                    netErrorLayout.setVisibility(View.GONE);
                    webViewlayout.setVisibility(View.GONE);
                    nocontent.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onFailure(String responseObj) {
                // A failed request only posts a NetworkEvent; this screen changes no layout of its
                // own here.
                EventBus.getDefault().post(new NetworkEvent());
            }
        });
    }
}
