package com.miritix.phillcollins;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread at a steady pace until stopped; the screens blink the time with it. */
class BlinkTimer {
    /** Time between two ticks in milliseconds. */
    private static final long INTERVAL_MILLIS = 500L;

    /**
     * Ticks run on the main thread even when start() is called from another thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Posting again only after the tick keeps a single chain; stop() removes the pending
            // post, which ends it.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    /** @param tick  run on every tick */
    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; a running timer starts over, so there is never more than one tick chain. */
    void start() {
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    /** Stops ticking. */
    void stop() {
        handler.removeCallbacks(loop);
    }
}
