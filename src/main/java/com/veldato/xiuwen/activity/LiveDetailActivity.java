/*
 * Plays one live broadcast passed in the intent as a serialized LiveItem and shows its title, time
 * span, play count, an interaction bar and a comment list. onCreate fills the views and the
 * like/collect state from the item, configures the video player and starts a thread that queues
 * the comment request. The comment callback appends to comments and signals the handler, which
 * then builds the adapter. EventBus events from the bar update the like and collect state. The
 * lifecycle methods keep the player and OrientationUtils in step through the isPlay and isPause
 * flags.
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
import com.veldato.module.common.Model.LiveItem;
import com.veldato.module.common.base.AppResult;
import com.veldato.module.common.event.CommentEvent;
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
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveDetailActivity extends AppCompatActivity {
    private ImageView back;
    private TextView title,count;
    private TextView time;
    private CommentAdapter adapter;
    private RecyclerView commentRecycleView;
    private TextView liveTitle;
    private List<CommentItem> comments = new ArrayList<>();
    StandardGSYVideoPlayer detailPlayer;
    private LinearLayout errorLayout;
    private TextView tryagin;
    private ComonEditLayout editLayout;
    /**
     * Becomes true once the player reports onPrepared. Releasing on destroy and forwarding
     * configuration changes both depend on it.
     */
    private boolean isPlay;
    /**
     * True between onPause and onResume, so rotation is not passed to a paused player.
     */
    private boolean isPause;
    private LiveItem newlive;
    private OrientationUtils orientationUtils;
    /**
     * The cast is unchecked, so assigning the view to a field of the wrong type fails with
     * ClassCastException at the call site.
     */
    protected <T extends View> T $(@IdRes int id) {
        return (T) super.findViewById(id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check avoids the exception EventBus throws when the same subscriber registers twice.
        // onDestroy unregisters it.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
        // Android requires window features to be requested before setContentView, which is why
        // this comes before the layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Every later step reads this item, so the intent must carry "live_data". Without it the
        // first getter call throws.
        final LiveItem live = (LiveItem) getIntent().getSerializableExtra("live_data");
        setContentView(R.layout.activity_liveordemanddetail);
        errorLayout = $(R.id.error_layout);
        tryagin = $(R.id.tryagin);
        tryagin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        back = $(R.id.back);
        back.bringToFront();
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              finish();
            }
        });


        detailPlayer = $(R.id.detail_player);
        title = $(R.id.title);
        time = $(R.id.time);
        // Start and end stamps are each formatted by DateUtils and joined with "-".
        time.setText("直播时间: " + DateUtils.stampToDate(live.getExpiry_date_start()) + "-" + DateUtils.stampToDate(live.getExpiry_date_end()));
        title.setText(live.getLive_name());
        count = $(R.id.play_count);
        count.setText("播放"+live.getCount_play()+"次");
        editLayout = $(R.id.bottom_layout);
        editLayout.bringToFront();
        // The counter starts from the server's like count, so Manage's increments build on it. For
        // example, 5 likes become 6 after "like" and go back to 5 after "unlike".
        editLayout.likeCounts = live.getLikeNumber();
        editLayout.likecount.setText(""+live.getLikeNumber());
        editLayout.commentcount.setText(""+live.getCommentNumber());


        // The bar appears if any of the four flags is set, and each button then follows its own
        // flag. With only allow_like set, the bar and the like button show, while comment, share
        // and collect are hidden.
        if(live.isAllow_collect()||live.isAllow_comment()||live.isAllow_like()||live.isAllow_share()){
            editLayout.setVisibility(View.VISIBLE);
            if(live.isAllow_like()){
                editLayout.likelayout.setVisibility(View.VISIBLE);
            }else{
                editLayout.likelayout.setVisibility(View.GONE);
            }
            if(live.isAllow_comment()){
                editLayout.commentlayout.setVisibility(View.VISIBLE);
                editLayout.comment_txt.setVisibility(View.VISIBLE);
            }else{
                editLayout.commentlayout.setVisibility(View.GONE);
                editLayout.comment_txt.setVisibility(View.GONE);
            }
            if(live.isAllow_share()){
                editLayout.share.setVisibility(View.VISIBLE);
            }else{
                editLayout.share.setVisibility(View.GONE);
            }
            if(live.isAllow_collect()){
                editLayout.collection.setVisibility(View.VISIBLE);
            }else{
                editLayout.collection.setVisibility(View.GONE);
            }

        }else{
            editLayout.setVisibility(View.GONE);
        }

       //编辑需要用到的数据
        editLayout.setType("3");
        editLayout.url = Constant.shareURL;
        editLayout.share_title = live.getLive_name();
        editLayout.share_content ="";
        // The bar uses this type and target id for its own requests. The type "3" is the same one
        // the comment request below uses.
        editLayout.setTargetid(live.getLiveid());
        // Icons and flags start from the user's saved collect and like state. Manage keeps them in
        // sync afterwards.
        if(live.isWhetherCollect()){
            editLayout.iscollect = true;
            editLayout.collection.setImageResource(R.mipmap.common_collect_select);
        }else {
            editLayout.iscollect = false;
            editLayout.collection.setImageResource(R.mipmap.common_collect);
        }
        if(live.isWhetherLike()){
            editLayout.isLike = true;
            editLayout.dianzai.setImageResource(R.mipmap.comon_like_select);
        }else {
            editLayout.isLike = false;
            editLayout.dianzai.setImageResource(R.mipmap.common_like);
        }

        liveTitle = $(R.id.live_title);
        liveTitle.setText(live.getLive_name());

        $(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        commentRecycleView = $(R.id.comment_recycleview);
        String source = live.getLive_url();
         // An empty ImageView serves as the player's thumbnail. No image is loaded into it here.
         final ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        detailPlayer.getTitleTextView().setVisibility(View.GONE);
        detailPlayer.getBackButton().setVisibility(View.GONE);
        orientationUtils = new OrientationUtils(this, detailPlayer);
         //设置不能点击横屏
        orientationUtils.setEnable(false);

       // Full screen follows the video size and can be locked, no rotation happens automatically,
       // and playback is not cached.
       GSYVideoOptionBuilder gsyVideoOption = new GSYVideoOptionBuilder();
        gsyVideoOption.setThumbImageView(imageView)
                .setIsTouchWiget(true)
                .setRotateViewAuto(false)
                .setLockLand(false)
                .setAutoFullWithSize(true)
                .setShowFullAnimation(false)
                .setNeedLockFull(true)
                .setUrl(source)
                .setCacheWithPlay(false)
                .setVideoTitle("")
                .setVideoAllCallBack(new GSYSampleCallBack() {
                    @Override
                    public void onPrepared(String url, Object... objects) {
                        super.onPrepared(url, objects);
                        // Rotation by the sensor is allowed only after the stream is prepared, and
                        // isPlay is set from this point.
                        orientationUtils.setEnable(true);
                        isPlay = true;
                    }

                    @Override
                    public void onQuitFullscreen(String url, Object... objects) {
                        super.onQuitFullscreen(url, objects);
                        if (orientationUtils != null)
                            orientationUtils.backToProtVideo();
                    }

                    @Override
                    public void onPlayError(String url, Object... objects) {
                        super.onPlayError(url, objects);
                        // A play error swaps the player for the error layout.
                        errorLayout.setVisibility(View.VISIBLE);
                        detailPlayer.setVisibility(View.GONE);
                    }
                }).setLockClickListener(new LockClickListener() {
            @Override
            public void onClick(View view, boolean lock) {
                // While the screen is locked, orientation changes are turned off, and unlocking
                // turns them back on.
                if (orientationUtils != null) {
                    //配合下方的onConfigurationChanged
                    orientationUtils.setEnable(!lock);
                }
            }
        }).build(detailPlayer);

        // Tapping the button rotates to landscape first, then opens the full-window player with
        // the action bar and status bar hidden.
        detailPlayer.getFullscreenButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //直接横屏
                orientationUtils.resolveByClick();
                //第一个true是否需要隐藏actionbar，第二个true是否需要隐藏statusbar
                detailPlayer.startWindowFullscreen(LiveDetailActivity.this, true, true);
            }
        });
        // The request is queued from a separate thread. Its reply arrives on OkHttp's thread and
        // reaches the UI through the handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getCommentList("3",live.getLiveid());
            }
        }).start();

    }

    /**
     * Comments go into review, so this only shows a toast and does not reload the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refresh(CommentEvent event){

        Toast.makeText(LiveDetailActivity.this,"评论成功，等待审核",Toast.LENGTH_SHORT).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Manage(ManagelEvent event){
        // Actions are matched case-insensitively, so "LIKE" and "like" are treated the same.
        // Unknown actions change nothing.
        if("like".equals(event.getAction().toLowerCase())){
            editLayout.dianzai.setImageResource(R.mipmap.comon_like_select);
            editLayout.isLike = true;
            editLayout.likeCounts++;
            editLayout.likecount.setText(""+editLayout.likeCounts);
        }else if("unlike".equals(event.getAction().toLowerCase())){
            editLayout.dianzai.setImageResource(R.mipmap.common_like);
            editLayout.isLike = false;
            editLayout.likeCounts--;
            editLayout.likecount.setText(""+editLayout.likeCounts);
        }else if("collect".equals(event.getAction().toLowerCase())){
            editLayout.collection.setImageResource(R.mipmap.common_collect_select);
            editLayout.iscollect = true;
        }else if("uncollect".equals(event.getAction().toLowerCase())){
            editLayout.collection.setImageResource(R.mipmap.common_collect);
            editLayout.iscollect = false;
        }

    }
    /**
     * Created with the activity on the main thread, so initRecycleView runs there. Only message 1
     * has any effect.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==1){
                initRecycleView();
            }
        }
    };
    /**
     * This builds a new adapter over the shared comments list each time. It runs after the
     * callback has appended to that list.
     */
    public void initRecycleView(){
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(LiveDetailActivity.this,RecyclerView.VERTICAL,false);
        adapter = new CommentAdapter(comments,LiveDetailActivity.this);
        commentRecycleView.setLayoutManager(linearLayoutManager);
        commentRecycleView.setAdapter(adapter);

    }

    @Override
    public void onBackPressed() {
        // The view returns to portrait first. If the player was in full window, leaving that
        // consumes the back press and the activity stays open.
        if (orientationUtils != null) {
            orientationUtils.backToProtVideo();
        }

        if (GSYVideoManager.backFromWindowFull(this)) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // The player is paused before the superclass call. isPause is set afterwards so
        // onConfigurationChanged skips rotations while paused.
        detailPlayer.getCurrentPlayer().onVideoPause();

        super.onPause();
        isPause = true;
    }

    @Override
    protected void onResume() {
        // Passing false resumes the paused video rather than seeking or starting it again.
        detailPlayer.getCurrentPlayer().onVideoResume(false);
        super.onResume();
        isPause = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the subscriber registered in onCreate. The player is released only if it
        // ever got as far as onPrepared.
        EventBus.getDefault().unregister(this);
        if (isPlay) {
            detailPlayer.getCurrentPlayer().release();
        }
        if (orientationUtils != null)
            orientationUtils.releaseListener();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rotation is forwarded to the player, with the action bar and status bar hidden, only
        // while a prepared video is not paused.
        if (isPlay && !isPause) {
            detailPlayer.onConfigurationChanged(this, newConfig, orientationUtils, true, true);
        }

    }

    public void getCommentList(String type,String targetId){

        // The request sends the content type and target id as JSON. Top comments are added before
        // normal ones.
        String url = Constant.URL+"app/Interaction/getUserCommentList";
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("type",type);
            jsonObject.put("targetid",targetId);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestBody requestBody = FormBody.create(MediaType.parse("application/json; charset=utf-8"),jsonObject.toString());
        Request request = new Request.Builder().addHeader("appKey", Constant.appKey).addHeader("token", Constant.usertoken).url(url).post(requestBody).build();
        OkHttpClient client = new OkHttpClient.Builder().build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                EventBus.getDefault().post(new NetworkEvent());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Gson gson = new Gson();
                AppResult res = AppResult.parse(response.body().string());
                if (res == null) {
                    onFailure(call, new IOException("服务器数据异常"));
                    return;
                }
                if (res.getResult() == null) {
                    return;
                }
                String objectStr = gson.toJson(res.getResult());

                if (objectStr != null || !"".equals(objectStr)) {
                    Comment comment = gson.fromJson(objectStr,Comment.class);
                    if(comment!=null){
                        // Null or empty lists are skipped. A parsed Comment with both lists empty
                        // still sends message 1, so the list is shown empty.
                        if(comment.getTopList()!=null&&comment.getTopList().size()>0){
                            comments.addAll(comment.getTopList());
                        }
                        if(comment.getNormalList()!=null&&comment.getNormalList().size()>0){
                            comments.addAll(comment.getNormalList());
                        }
                        handler.sendEmptyMessage(1);
                    }
                }

            }


        });
    }


    public void getLiveDetail(String liveId){

        // Posts the live id. When the result says the call succeeded, the parsed LiveItem is
        // stored in newlive and message 2 is sent to the handler.
        String url = Constant.URL+"app/liveBroad/liveBroadcastDetails";
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("liveid",liveId);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestBody requestBody = FormBody.create(MediaType.parse("application/json; charset=utf-8"),jsonObject.toString());
        Request request = new Request.Builder().addHeader("appKey", Constant.appKey).addHeader("token", Constant.usertoken).url(url).post(requestBody).build();
        OkHttpClient client = new OkHttpClient.Builder().build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                EventBus.getDefault().post(new NetworkEvent());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Gson gson = new Gson();
                AppResult res = AppResult.parse(response.body().string());
                if (res == null) {
                    onFailure(call, new IOException("服务器数据异常"));
                    return;
                }
                if (res.getResult() == null) {
                    return;
                }
                String objectStr = gson.toJson(res.getResult());
                // With a false status, nothing is stored and no message is sent.
                if(res.isStatus()){
                    newlive = gson.fromJson(objectStr,LiveItem.class);
                    handler.sendEmptyMessage(2);
                }

            }
        });
    }

}
