package com.welreria.developer;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms, from start() until stop().
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            BlinkTimer.this.tick.run();
            // Each tick re-posts the loop after it runs, so ticks come 500 ms apart plus the
            // tick's own running time.
            BlinkTimer.this.handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // A second start restarts the cycle instead of running two at once.
        this.handler.removeCallbacks(this.loop);
        // The first tick comes one full interval after start, not at once.
        this.handler.postDelayed(this.loop, INTERVAL_MILLIS);
    }

    public void stop() {
        this.handler.removeCallbacks(this.loop);
    }
}
