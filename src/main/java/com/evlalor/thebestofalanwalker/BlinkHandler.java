/*
 * Calls a runnable on the main thread every half second, from one interval after start() until
 * stop(). A wrapper runnable runs it and then posts itself again, and start() and stop() remove
 * that wrapper from the handler's queue.
 */
package com.evlalor.thebestofalanwalker;

import android.os.Handler;
import android.os.Looper;

/** Re-runs a runnable on a timer between start() and stop(). */
public class BlinkHandler {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkHandler(final Runnable runnable) {
        tick = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /** Starts over: the first run comes one interval from now. */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
