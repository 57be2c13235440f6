/*
 * Repeats a caller's tick on the main thread, rescheduling after each run, so a slow tick pushes
 * the next one back.
 */
package com.prirodex.walii;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start() until stop(). Starting again
 * restarts the ticks rather than adding a second series.
 */
public class Blinker {

    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            Blinker.this.tick.run();
            Blinker.this.handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Removing the pending loop before posting keeps a single series of ticks, however often
        // start is called.
        this.handler.removeCallbacks(this.loop);
        this.handler.post(this.loop);
    }

    public void stop() {
        this.handler.removeCallbacks(this.loop);
    }
}
