package com.music.mankirtaulakhsongs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every intervalMillis on the main thread until stopped; the caller posts the first run.
 */
final class Blinker {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long intervalMillis = 500L;
    boolean running;
    final Runnable runnable;

    Blinker(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    void stop() {
        running = false;
        handler.removeCallbacks(runnable);
    }
}
