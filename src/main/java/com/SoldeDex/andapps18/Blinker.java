package com.SoldeDex.andapps18;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second between start() and stop(). */
public final class Blinker {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    /** The first tick comes after one interval; starting again while running restarts the interval. */
    public void start() {
        handler.removeCallbacks(repeat);
        handler.postDelayed(repeat, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(repeat);
    }
}
