// Stand-in for GSYVideoPlayer's option builder: collects the options and applies them to a player.
package com.shuyu.gsyvideoplayer.builder;

import android.view.View;

import com.shuyu.gsyvideoplayer.listener.LockClickListener;
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

/**
 * Setters for touch, auto-rotation, land lock, auto fullscreen, animation and cache drop their
 * argument, unlike GSYVideoPlayer's builder; build passes only URL, title, thumb, callbacks and
 * lock settings to setUp.
 */
public class GSYVideoOptionBuilder {
    // 无渲染的替身播放器只用到地址、标题、封面、回调和全屏锁
    private String url, title;
    private View thumb;
    private VideoAllCallBack callBack;
    private LockClickListener lockClickListener;
    private boolean needLockFull;

    public GSYVideoOptionBuilder setThumbImageView(View view) {
        thumb = view;
        return this;
    }

    public GSYVideoOptionBuilder setIsTouchWiget(boolean touch) {
        return this;
    }

    public GSYVideoOptionBuilder setRotateViewAuto(boolean auto) {
        return this;
    }

    public GSYVideoOptionBuilder setLockLand(boolean lockLand) {
        return this;
    }

    public GSYVideoOptionBuilder setAutoFullWithSize(boolean auto) {
        return this;
    }

    public GSYVideoOptionBuilder setShowFullAnimation(boolean show) {
        return this;
    }

    public GSYVideoOptionBuilder setCacheWithPlay(boolean cache) {
        return this;
    }

    public GSYVideoOptionBuilder setNeedLockFull(boolean need) {
        needLockFull = need;
        return this;
    }

    public GSYVideoOptionBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    public GSYVideoOptionBuilder setVideoTitle(String title) {
        this.title = title;
        return this;
    }

    public GSYVideoOptionBuilder setVideoAllCallBack(VideoAllCallBack callBack) {
        this.callBack = callBack;
        return this;
    }

    public GSYVideoOptionBuilder setLockClickListener(LockClickListener listener) {
        lockClickListener = listener;
        return this;
    }

    public void build(StandardGSYVideoPlayer player) {
        player.setUp(url, title, thumb, callBack, lockClickListener, needLockFull);
    }
}
