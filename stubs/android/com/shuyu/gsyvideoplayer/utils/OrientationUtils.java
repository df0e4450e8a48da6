// Stand-in for GSYVideoPlayer's OrientationUtils: turns the screen to landscape/portrait on click
// and, while enabled, follows the device's rotation sensor.
package com.shuyu.gsyvideoplayer.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;

import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

/**
 * Follows the sensor only on reaching a new portrait (0), landscape (1) or reverse landscape (2)
 * reading, and flips on click; the player argument goes unused, unlike GSYVideoPlayer, which keeps
 * and uses it.
 */
public class OrientationUtils {
    private final Activity activity;
    private final OrientationEventListener listener;
    private boolean landscape;
    private int lastSensor = -1;

    public OrientationUtils(Activity activity, StandardGSYVideoPlayer player) {
        this.activity = activity;
        listener = new OrientationEventListener(activity) {
            @Override
            public void onOrientationChanged(int rotation) {
                if (rotation == ORIENTATION_UNKNOWN) {
                    return;
                }
                int sensor = rotation <= 30 || rotation >= 330 ? 0 : rotation >= 240 && rotation <= 300 ? 1
                        : rotation >= 60 && rotation <= 120 ? 2 : -1;
                // 只在设备转到新的方向时跟随，避免覆盖点击设置的方向
                if (sensor < 0 || sensor == lastSensor) {
                    return;
                }
                lastSensor = sensor;
                landscape = sensor != 0;
                OrientationUtils.this.activity.setRequestedOrientation(sensor == 0 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        : sensor == 1 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
        };
    }

    public void setEnable(boolean enable) {
        if (enable) {
            listener.enable();
        } else {
            listener.disable();
        }
    }

    public void resolveByClick() {
        landscape = !landscape;
        activity.setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    // 横屏时回到竖屏，返回等待转屏的毫秒数
    public int backToProtVideo() {
        if (!landscape) {
            return 0;
        }
        landscape = false;
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return 500;
    }

    public void releaseListener() {
        listener.disable();
    }
}
