// Stand-in for GSYVideoPlayer's StandardGSYVideoPlayer (no video rendering): a player view with
// cover, title, back, play and fullscreen controls that keeps the URL and callbacks it was built
// with; playing only changes its recorded state and reports through the callbacks.
package com.shuyu.gsyvideoplayer.video;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.shuyu.gsyvideoplayer.listener.LockClickListener;
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;

/**
 * Start taps, pause and resume only step state through normal, playing, pause and error and fire
 * callbacks, with one static fullPlayer for GSYVideoManager to quit; fullscreen is this same view
 * with a flag set.
 */
public class StandardGSYVideoPlayer extends FrameLayout {
    private static final int STATE_NORMAL = 0, STATE_PLAYING = 2, STATE_PAUSE = 5, STATE_ERROR = 7;
    private static StandardGSYVideoPlayer fullPlayer;

    private final FrameLayout thumbLayout;
    private final TextView titleView, startButton, lockView;
    private final ImageView backButton, fullscreenButton;
    private String url, title;
    private VideoAllCallBack callBack;
    private LockClickListener lockClickListener;
    private boolean needLockFull, locked, fullscreen;
    private int state = STATE_NORMAL;

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        thumbLayout = new FrameLayout(context);
        addView(thumbLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        backButton = new ImageView(context);
        backButton.setImageResource(android.R.drawable.ic_menu_revert);
        addView(backButton, new LayoutParams(pad * 5, pad * 5, Gravity.TOP | Gravity.LEFT));
        titleView = whiteText(context);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
        lp.leftMargin = pad * 5;
        lp.topMargin = pad;
        addView(titleView, lp);
        startButton = whiteText(context);
        startButton.setPadding(pad * 2, pad, pad * 2, pad);
        startButton.setBackgroundColor(0x66000000);
        addView(startButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        startButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clickStart();
            }
        });
        fullscreenButton = new ImageView(context);
        fullscreenButton.setImageResource(android.R.drawable.ic_menu_zoom);
        addView(fullscreenButton, new LayoutParams(pad * 5, pad * 5, Gravity.BOTTOM | Gravity.RIGHT));
        lockView = whiteText(context);
        lockView.setPadding(pad, pad, pad, pad);
        addView(lockView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT));
        lockView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                locked = !locked;
                update();
                if (lockClickListener != null) {
                    lockClickListener.onClick(v, locked);
                }
            }
        });
        update();
    }

    private TextView whiteText(Context context) {
        TextView v = new TextView(context);
        v.setTextColor(Color.WHITE);
        return v;
    }

    // 由 GSYVideoOptionBuilder.build 调用
    public void setUp(String url, String title, View thumb, VideoAllCallBack callBack,
                      LockClickListener lockClickListener, boolean needLockFull) {
        this.url = url;
        this.title = title;
        this.callBack = callBack;
        this.lockClickListener = lockClickListener;
        this.needLockFull = needLockFull;
        titleView.setText(title);
        thumbLayout.removeAllViews();
        if (thumb != null) {
            thumbLayout.addView(thumb, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        state = STATE_NORMAL;
        update();
    }

    /**
     * Nothing decodes or plays here: a non-empty URL goes straight to playing and reports
     * onPrepared.
     */
    private void clickStart() {
        if (state == STATE_PLAYING) {
            state = STATE_PAUSE;
        } else if (state == STATE_PAUSE) {
            state = STATE_PLAYING;
        } else if (TextUtils.isEmpty(url)) {
            state = STATE_ERROR;
            if (callBack != null) {
                callBack.onPlayError(url, title, this);
            }
        } else {
            state = STATE_PLAYING;
            if (callBack != null) {
                callBack.onPrepared(url, title, this);
            }
        }
        update();
    }

    private void update() {
        String[] texts = {"播放", "", "正在播放", "", "", "已暂停", "", "播放失败"};
        startButton.setText(texts[state]);
        thumbLayout.setVisibility(state == STATE_PLAYING || state == STATE_PAUSE ? GONE : VISIBLE);
        lockView.setText(locked ? "解锁" : "锁定");
        lockView.setVisibility(fullscreen && needLockFull ? VISIBLE : GONE);
        startButton.setEnabled(!locked);
        fullscreenButton.setEnabled(!locked);
    }

    public TextView getTitleTextView() {
        return titleView;
    }

    public ImageView getBackButton() {
        return backButton;
    }

    public ImageView getFullscreenButton() {
        return fullscreenButton;
    }

    /**
     * Always this, even in fullscreen, unlike GSYVideoPlayer, which returns its fullscreen player
     * while one is open.
     */
    public StandardGSYVideoPlayer getCurrentPlayer() {
        return this;
    }

    public void onVideoPause() {
        if (state == STATE_PLAYING) {
            state = STATE_PAUSE;
            update();
        }
    }

    /**
     * The seek flag is ignored, since nothing plays and there is no position to restore.
     */
    public void onVideoResume(boolean seek) {
        if (state == STATE_PAUSE) {
            state = STATE_PLAYING;
            update();
        }
    }

    public void release() {
        if (fullPlayer == this) {
            fullPlayer = null;
        }
        state = STATE_NORMAL;
        update();
    }

    /**
     * Only flags this view and returns it, ignoring actionBar, while GSYVideoPlayer adds a new
     * player over the whole window and can hide the action bar.
     */
    public StandardGSYVideoPlayer startWindowFullscreen(Context context, boolean actionBar, boolean statusBar) {
        fullscreen = true;
        fullPlayer = this;
        if (statusBar && context instanceof Activity) {
            ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        update();
        return this;
    }

    private void quitFullscreen() {
        fullscreen = false;
        locked = false;
        fullPlayer = null;
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        update();
        if (callBack != null) {
            callBack.onQuitFullscreen(url, title, this);
        }
    }

    // 供 GSYVideoManager.backFromWindowFull 使用：该界面的播放器处于全屏时退出全屏
    public static boolean quitFullscreen(Context context) {
        if (fullPlayer == null || fullPlayer.getContext() != context) {
            return false;
        }
        fullPlayer.quitFullscreen();
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        if (fullPlayer == this) {
            fullPlayer = null;
        }
        super.onDetachedFromWindow();
    }

    // 横屏进入全屏，竖屏退出全屏
    public void onConfigurationChanged(Activity activity, Configuration newConfig, OrientationUtils orientationUtils,
                                       boolean hideActionBar, boolean hideStatusBar) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (!fullscreen) {
                startWindowFullscreen(activity, hideActionBar, hideStatusBar);
            }
        } else if (fullscreen) {
            quitFullscreen();
        }
    }
}
