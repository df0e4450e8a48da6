/*
 * Shows the detail screen for one on-demand video: the intent supplies a DemandModel and a flag to
 * open the comment box. onCreate calls initView() to bind the static views, then initData() starts
 * two background requests, one for the full video details and one for the comment list. Their
 * OkHttp callbacks store results in fields and post handler messages, so the UI work runs on the
 * main thread: message 2 fills the labels, the bottom action bar and the player, and message 1
 * attaches the comment list. Like and collect changes arrive later as EventBus events.
 */
package com.veldato.xiuwen.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.IdRes;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veldato.module.common.Model.Comment;
import com.veldato.module.common.Model.CommentItem;
import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.Model.DemandModel;
import com.veldato.module.common.base.AppResult;
import com.veldato.module.common.event.CommentEvent;
import com.veldato.module.common.event.CommentNumberEvent;
import com.veldato.module.common.event.ManagelEvent;
import com.veldato.module.common.event.NetworkEvent;
import com.veldato.module.common.utils.DateUtils;

import com.veldato.xiuwen.R;
import com.veldato.xiuwen.adapter.CommentAdapter;
import com.veldato.xiuwen.widget.ComonEditLayout;
import com.google.gson.Gson;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder;
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack;
import com.shuyu.gsyvideoplayer.listener.LockClickListener;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class DemandDetailActivity extends AppCompatActivity {

    /**
     * Read from the "demand_data" extra in onCreate; initData dereferences it at once, so the
     * extra must be present.
     */
    DemandModel demand;
    StandardGSYVideoPlayer detailPlayer;
    private TextView title;
    private TextView count;
    private TextView liveTitle;
    private TextView time;
    private ComonEditLayout editLayout;
    private LinearLayout errorLayout;
    private TextView tryagin;
    private CommentAdapter adapter;
    private RecyclerView commentRecycleView;
    /**
     * Shared by getCommentList, which appends on an OkHttp thread, and CommentAdapter, which is
     * built around this same list instance.
     */
    private List<CommentItem> comments = new ArrayList<>();
    /**
     * isPlay turns true only in onPrepared and gates release and rotation handling; isPause
     * mirrors onPause/onResume.
     */
    private boolean isPlay, isPause;
    /**
     * Comes from the "to_comment" extra; it is read only after the details arrive, so the comment
     * box opens once the bottom bar is configured.
     */
    private boolean openKeyBoard;
    private ImageView back;
    /**
     * Created disabled in initView() and enabled only when playback is prepared, so the screen
     * does not rotate before there is video.
     */
    private OrientationUtils orientationUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens before any request starts, so events posted by the network
        // callbacks are not missed.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_liveordemanddetail);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        demand = (DemandModel) this.getIntent().getSerializableExtra("demand_data");
        openKeyBoard = this.getIntent().getBooleanExtra("to_comment", false);
        this.initView();
        this.initData();
    }

    /**
     * Each worker thread only builds and enqueues one request; OkHttp runs the callbacks on its
     * own threads, which is why results come back through handler rather than touching views
     * directly.
     */
    public void initData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                getDemandDetail(demand.getVideoid());
            }
        }).start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Type "2" matches the type that initView(DemandModel) sets on the bottom bar for
                // this content.
                getCommentList("2", demand.getVideoid());
            }
        }).start();
    }

    /**
     * Generic findViewById wrapper so callers get the field's view type without a cast.
     */
    protected <T extends View> T $(@IdRes int id) {
        return super.findViewById(id);
    }

    public void initView() {

        back = $(R.id.back);
        // Keeps the back arrow above the player view that overlaps it in the layout.
        back.bringToFront();
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        detailPlayer = $(R.id.detail_player);
        title = $(R.id.title);
        count = $(R.id.play_count);
        liveTitle = $(R.id.live_title);
        time = $(R.id.time);
        errorLayout = $(R.id.error_layout);
        tryagin = $(R.id.tryagin);
        tryagin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        $(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        editLayout = $(R.id.bottom_layout);
        detailPlayer = $(R.id.detail_player);
        commentRecycleView = $(R.id.comment_recycleview);
        // Hidden until the details response decides which actions are allowed.
        editLayout.setVisibility(View.GONE);
        detailPlayer.getTitleTextView().setVisibility(View.GONE);
        detailPlayer.getBackButton().setVisibility(View.GONE);
        // 外部辅助的旋转，帮助全屏
        orientationUtils = new OrientationUtils(this, detailPlayer);
        //初始化不打开外部的旋转
        orientationUtils.setEnable(false);
        // resolveByClick changes the orientation before the player enters window fullscreen with
        // the action bar and status bar hidden.
        detailPlayer.getFullscreenButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orientationUtils.resolveByClick();
                //直接横屏
                detailPlayer.startWindowFullscreen(DemandDetailActivity.this, true, true);
            }
        });

    }

    /**
     * Triggers the same behaviour as tapping the comment area of the bottom bar.
     */
    public void openKeyBord() {
        editLayout.clickCommentLayout();
    }

    /**
     * Runs on the main thread via handler message 2 with the parsed detail model. It must run
     * after initView(), because it writes into views that initView() bound.
     */
    public void initView(DemandModel demandModel) {
        title.setText(demandModel.getTitle());
        count.setText("播放" + demandModel.getCount_play() + "次");
        time.setText("上传于" + DateUtils.stampToDate(demandModel.getUpdatetime()));
        liveTitle.setText(demandModel.getTitle());
        editLayout.bringToFront();
        // likeCounts is copied here so Manage can adjust the number locally without another
        // request.
        editLayout.likeCounts = demandModel.getLikeNumber();
        editLayout.likecount.setText(demandModel.getLikeNumber() + "");
        editLayout.commentcount.setText(demandModel.getCommentNumber() + "");
        // The bar is shown if any one of the four permissions is set, and each control then
        // follows its own flag; if none is set, the whole bar stays hidden.
        if (demandModel.isAllow_collect() || demandModel.isAllow_comment() || demandModel.isAllow_like() || demandModel.isAllow_share()) {
            editLayout.setVisibility(View.VISIBLE);
            if (demandModel.isAllow_like()) {
                editLayout.likelayout.setVisibility(View.VISIBLE);
            } else {
                editLayout.likelayout.setVisibility(View.GONE);
            }
            if (demandModel.isAllow_comment()) {
                editLayout.commentlayout.setVisibility(View.VISIBLE);
                editLayout.comment_txt.setVisibility(View.VISIBLE);
            } else {
                editLayout.commentlayout.setVisibility(View.GONE);
                editLayout.comment_txt.setVisibility(View.GONE);
            }
            if (demandModel.isAllow_share()) {
                editLayout.share.setVisibility(View.VISIBLE);
            } else {
                editLayout.share.setVisibility(View.GONE);
            }
            if (demandModel.isAllow_collect()) {
                editLayout.collection.setVisibility(View.VISIBLE);
            } else {
                editLayout.collection.setVisibility(View.GONE);
            }
        } else {
            editLayout.setVisibility(View.GONE);
        }
        // Type and target id identify this video to the bar's like, collect and comment actions.
        editLayout.setType("2");
        editLayout.url = Constant.shareURL;
        editLayout.share_title = demandModel.getTitle();
        editLayout.share_content = "";
        editLayout.setTargetid(demandModel.getVideoid());
        // Restores the user's existing collect and like state so the first tap toggles in the
        // right direction.
        if (demandModel.isWhetherCollect()) {
            editLayout.iscollect = true;
            editLayout.collection.setImageResource(R.mipmap.common_collect_select);
        } else {
            editLayout.iscollect = false;
            editLayout.collection.setImageResource(R.mipmap.common_collect);
        }
        if (demandModel.isWhetherLike()) {
            editLayout.isLike = true;
            editLayout.dianzai.setImageResource(R.mipmap.comon_like_select);
        } else {
            editLayout.isLike = false;
            editLayout.dianzai.setImageResource(R.mipmap.common_like);
        }

        // Auto-rotation is off and fullscreen follows the video size; rotation is instead driven
        // by orientationUtils once the callbacks below enable it.
        GSYVideoOptionBuilder gsyVideoOption = new GSYVideoOptionBuilder();
        gsyVideoOption.setIsTouchWiget(true)
                .setRotateViewAuto(false)
                .setLockLand(false)
                .setAutoFullWithSize(true)
                .setShowFullAnimation(false)
                .setNeedLockFull(true)
                .setUrl(demandModel.getPlay_url())
                .setCacheWithPlay(false)
                .setVideoTitle("")
                .setVideoAllCallBack(new GSYSampleCallBack() {
                    // Setting isPlay here lets onConfigurationChanged and onDestroy act on the
                    // player.
                    @Override
                    public void onPrepared(String url, Object... objects) {
                        super.onPrepared(url, objects);
                        //开始播放了才能旋转和全屏
                        orientationUtils.setEnable(true);
                        isPlay = true;
                    }

                    // Returns the activity to portrait when the user leaves fullscreen.
                    @Override
                    public void onQuitFullscreen(String url, Object... objects) {
                        super.onQuitFullscreen(url, objects);
                        if (orientationUtils != null) {
                            orientationUtils.backToProtVideo();
                        }
                    }

                    // Replaces the player with the error layout.
                    @Override
                    public void onPlayError(String url, Object... objects) {
                        super.onPlayError(url, objects);
                        errorLayout.setVisibility(View.VISIBLE);
                        detailPlayer.setVisibility(View.GONE);
                    }

                }).setLockClickListener(new LockClickListener() {
            // While the screen lock is on, orientation changes are disabled, and they are enabled
            // again on unlock.
            @Override
            public void onClick(View view, boolean lock) {
                if (orientationUtils != null) {
                    //配合下方的onConfigurationChanged
                    orientationUtils.setEnable(!lock);
                }
            }
        }).build(detailPlayer);
        // Done last so the bar's visibility and target are already set when the comment box opens.
        if (openKeyBoard) {
            openKeyBord();
        }
    }

    /**
     * Action strings are compared in lower case, so "Like" and "LIKE" both match; any other action
     * is ignored. Example: likeCounts 10 with "like" shows 11, and a later "unlike" shows 10
     * again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Manage(ManagelEvent event) {

        if (("like".equals(event.getAction().toLowerCase()))) {
            editLayout.dianzai.setImageResource(R.mipmap.comon_like_select);
            editLayout.isLike = true;
            editLayout.likeCounts++;
            editLayout.likecount.setText("" + editLayout.likeCounts);
        } else if ("unlike".equals(event.getAction().toLowerCase())) {
            editLayout.dianzai.setImageResource(R.mipmap.common_like);
            editLayout.isLike = false;
            editLayout.likeCounts--;
            editLayout.likecount.setText("" + editLayout.likeCounts);
        } else if ("collect".equals(event.getAction().toLowerCase())) {
            editLayout.collection.setImageResource(R.mipmap.common_collect_select);
            editLayout.iscollect = true;
        } else if ("uncollect".equals(event.getAction().toLowerCase())) {
            editLayout.collection.setImageResource(R.mipmap.common_collect);
            editLayout.iscollect = false;
        }

    }

    /**
     * Confirms a submitted comment; the message says it succeeded and awaits review. The list
     * itself is not reloaded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refresh(CommentEvent event) {
        Toast.makeText(DemandDetailActivity.this, "评论成功，等待审核", Toast.LENGTH_SHORT).show();
    }

    /**
     * Called from handler message 1 after comments were appended; it builds a new adapter each
     * time over the shared list.
     */
    public void initRecycleView() {
        LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        adapter = new CommentAdapter(comments, this);
        commentRecycleView.setLayoutManager(manager);
        commentRecycleView.setAdapter(adapter);
    }

    /**
     * Portrait is restored first; if the player was in window fullscreen, backFromWindowFull
     * consumes the press and the activity stays open.
     */
    @Override
    public void onBackPressed() {
        if (orientationUtils != null) {
            orientationUtils.backToProtVideo();
        }
        // A true result means only the fullscreen view was closed.
        if (GSYVideoManager.backFromWindowFull(this)) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * getCurrentPlayer() targets the fullscreen player when one is showing, otherwise the inline
     * one.
     */
    @Override
    protected void onPause() {
        detailPlayer.getCurrentPlayer().onVideoPause();
        super.onPause();
        isPause = true;
    }

    @Override
    protected void onResume() {
        // The argument tells the player not to seek back to its saved position on resume.
        detailPlayer.getCurrentPlayer().onVideoResume(false);
        super.onResume();
        isPause = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Release is skipped when playback never reached onPrepared.
        if (isPlay) {
            detailPlayer.getCurrentPlayer().release();
        }
        if (orientationUtils != null) orientationUtils.releaseListener();
    }

    /**
     * Rotation changes reach the player only while it plays and is not paused; otherwise the
     * default handling applies.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (isPlay && !isPause) {
            detailPlayer.onConfigurationChanged(this, newConfig, orientationUtils, true, true);
        }
    }

    /**
     * Created on the thread that builds the activity (the main thread), so handleMessage can touch
     * views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                initRecycleView();
            } else if (msg.what == 2) {
                // newDemand is written on the OkHttp thread just before message 2 is sent.
                initView(newDemand);
            }
        }
    };

    /**
     * Posts a JSON body with appKey and token headers and fills comments from the response.
     * Failures and unparseable replies post a NetworkEvent; an empty result ends the call
     * silently.
     */
    public void getCommentList(String type, String targetid) {
        String url = Constant.URL + "app/Interaction/getUserCommentList";
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("targetid", targetid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // FormBody.create here is RequestBody.create, so the body is plain JSON text with a JSON
        // media type, not form fields.
        RequestBody body = FormBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());
        Request request = new Request.Builder()
                .addHeader("appKey", Constant.appKey)
                .addHeader("token", Constant.usertoken)
                .url(url).post(body).build();
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .build();
        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                EventBus.getDefault().post(new NetworkEvent());
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                Gson gson = new Gson();
                // A null parse result is treated like a network failure, so listeners get the same
                // NetworkEvent.
                AppResult appResult = AppResult.parse(response.body().string());
                if (appResult == null) {
                    onFailure(call, new IOException("服务器数据异常"));
                    return;
                }
                if (appResult.getResult() == null) {
                    return;
                }
                // The loosely typed result is written back to JSON so Gson can map it onto the
                // Comment class.
                String result = gson.toJson(appResult.getResult());
                if (result == null || "".equals(result)) {
                    return;
                }
                Comment mycomments = gson.fromJson(result, Comment.class);
                if (mycomments != null) {
                    // Pinned comments are appended before normal ones. Example: 2 pinned and 5
                    // normal give 7 items, pinned first.
                    if (mycomments.getTopList() != null && mycomments.getTopList().size() > 0)
                        comments.addAll(mycomments.getTopList());//置顶评论信息
                    if (mycomments.getNormalList() != null && mycomments.getNormalList().size() > 0)
                        comments.addAll(mycomments.getNormalList());//普通评论信息
                    handler.sendEmptyMessage(1);
                }
                // Posted even when the result parsed to null, in which case it carries the current
                // list size.
                EventBus.getDefault().post(new CommentNumberEvent(comments.size()));
            }
        });
    }

    /**
     * Last detail model from getDemandDetail; the handler reads it for message 2.
     */
    DemandModel newDemand;

    /**
     * Same request pattern as getCommentList, keyed by videoid instead of type and target.
     */
    public void getDemandDetail(String videoid) {
        String url = Constant.URL + "app/onDemand/demandVideoDetails";
        JSONObject json = new JSONObject();
        try {
            json.put("videoid", videoid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody body = FormBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());
        Request request = new Request.Builder()
                .addHeader("appKey", Constant.appKey)
                .addHeader("token", Constant.usertoken)
                .url(url).post(body).build();
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .build();
        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                EventBus.getDefault().post(new NetworkEvent());
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                Gson gson = new Gson();
                AppResult appResult = AppResult.parse(response.body().string());
                if (appResult == null) {
                    onFailure(call, new IOException("服务器数据异常"));
                    return;
                }
                if (appResult.getResult() == null) {
                    return;
                }
                String result = gson.toJson(appResult.getResult());
                // Only a true status fills the screen; a false status leaves the bar hidden and
                // the player without a URL.
                if (appResult.isStatus() == true) {
                    //获取详情
                    newDemand = gson.fromJson(result, DemandModel.class);
                    handler.sendEmptyMessage(2);
                }
            }
        });
    }

}
