/*
 * Repeats a task every 500 ms on the main thread through a Runnable that posts itself again, gated
 * by a flag that start() and stop() switch.
 */
package net.mivorio.dev715649.app1005873;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread once per blink interval, from start() until stop().
 */
final class Blinker {
    private static final long BLINK_INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The flag is checked before each run, so a tick that stop() could not remove does
            // nothing and is not posted again.
            if (running) {
                task.run();
                handler.postDelayed(this, BLINK_INTERVAL_MILLIS);
            }
        }
    };

    Blinker(Runnable task) {
        this.task = task;
    }

    /**
     * Starts blinking; a second start while running changes nothing.
     */
    void start() {
        if (!running) {
            running = true;
            // The first run comes one interval after start(), not at once.
            handler.postDelayed(tick, BLINK_INTERVAL_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
