package com.ixranix.oumkaltoum;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second, from start() until stop().
 */
public class BlinkTimer {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable task;

    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            if (running) {
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkTimer(final Runnable task) {
        this.task = task;
    }

    // A timer already running keeps its pace.
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
