/*
 * Reposts the wrapped task on the main looper after each run, so start begins the loop and stop
 * breaks it by removing the pending post.
 */
package com.selvario.kou.exo;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second, to make a view blink, until stopped.
 */
public class BlinkController {
    private static final int INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;

    public BlinkController(final Runnable task) {
        blink = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL);
            }
        };
    }

    public void start() {
        // Removing first keeps a second start from running two loops at once.
        handler.removeCallbacks(blink);
        handler.post(blink);
    }

    public void stop() {
        handler.removeCallbacks(blink);
    }
}
