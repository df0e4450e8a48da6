// Stand-in for GSYVideoPlayer: fullscreen lock button callback.
package com.shuyu.gsyvideoplayer.listener;

import android.view.View;

public interface LockClickListener {
    void onClick(View view, boolean lock);
}
