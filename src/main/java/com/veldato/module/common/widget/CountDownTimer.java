package com.veldato.module.common.widget;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * 倒计时：start() 可在任意线程调用，onTick/onFinish 总在主线程回调。
 */
public abstract class CountDownTimer {
    private final long millisInFuture;
    private final long interval;
    /**
     * Bound to the main looper, so both callbacks run there whichever thread calls start.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long startTime;
    private int ticks;

    /**
     * The remaining time comes from the tick count, not the clock. Example: millisInFuture 2500
     * and interval 1000 give onTick(2500), onTick(1500) and onTick(500), the last one scheduled at
     * start+2500 by min; the next run computes -500 and calls onFinish.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long left = millisInFuture - ticks * interval;
            if (left <= 0) {
                onFinish();
                return;
            }
            onTick(left);
            ticks++;
            // 按起始时间对齐，避免误差累积
            handler.postAtTime(this, startTime + Math.min(ticks * interval, millisInFuture));
        }
    };

    private final Runnable begin = new Runnable() {
        @Override
        public void run() {
            // uptimeMillis uses the same time base as postAtTime, so the scheduled times line up.
            startTime = SystemClock.uptimeMillis();
            ticks = 0;
            tick.run();
        }
    };

    public CountDownTimer(long millisInFuture, long countDownInterval) {
        this.millisInFuture = millisInFuture;
        this.interval = countDownInterval;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    public CountDownTimer start() {
        // Cancelling first stops an earlier chain, so a restart never runs two countdowns
        // together.
        cancel();
        // startTime and ticks are reset inside a runnable on the main thread, so the tick runnable
        // reads them on the same thread.
        handler.post(begin);
        return this;
    }

    public void cancel() {
        handler.removeCallbacks(begin);
        handler.removeCallbacks(tick);
    }
}
