package com.jalmelin.kumpulansholawatterbaru;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every half second until stopped, for example to make the
 * paused time blink.
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /** Starts the ticks; starting again restarts them rather than adding a second series. */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
