/*
 * Runs a caller-supplied Runnable repeatedly on the main looper. start schedules the first tick
 * 500 ms ahead, and each run calls the tick and then reposts itself, so ticking goes on until stop
 * removes the pending post.
 */
package com.melrilia.nattinatashaaps.apv;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms until stopped.
 */
public class BlinkTimer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable runner = new Runnable() {
        public void run() {
            tick.run();
            // The repost comes after tick.run, so each 500 ms gap is measured from the end of a
            // tick, and a tick that throws schedules no further ticks.
            handler.postDelayed(this, 500);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; a pending tick is removed first, so repeated starts do not stack. */
    public void start() {
        handler.removeCallbacks(runner);
        handler.postDelayed(runner, 500);
    }

    public void stop() {
        handler.removeCallbacks(runner);
    }
}
