/*
 * Repeats a task every 500 ms through a Handler bound to the looper of the thread that builds the
 * object. start posts the tick at once; each tick runs the task and reposts itself while running
 * is true. stop clears the flag and drops any pending tick.
 */
package com.mivorio.dev455392.app973210;

import android.os.Handler;

/**
 * Runs a Runnable again and again on the thread that built it, until stopped.
 */
public class TimedRunnable {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler();
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running)
                return;
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public TimedRunnable(Runnable task) {
        this.task = task;
    }

    /** Starts the runs; a second start while running changes nothing. */
    public void start() {
        if (running)
            return;
        running = true;
        handler.post(tick);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
