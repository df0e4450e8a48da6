// Stand-in for GSYVideoPlayer's manager: leaves the window fullscreen of a player in the given screen.
package com.shuyu.gsyvideoplayer;

import android.content.Context;

import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

public class GSYVideoManager {

    public static boolean backFromWindowFull(Context context) {
        return StandardGSYVideoPlayer.quitFullscreen(context);
    }
}
