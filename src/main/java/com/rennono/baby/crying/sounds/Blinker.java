/*
 * Wraps the task in a runnable that posts itself again on the main looper after each run while
 * running is true; stop clears the flag and removes the pending post.
 */
package com.rennono.baby.crying.sounds;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task again and again, every interval milliseconds, on the main thread. The owner posts
 * runnable once and sets running; stop() ends the chain.
 */
final class Blinker {
    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500L;
    final Runnable runnable;

    Blinker(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                // Checked first so that a run already dequeued when stop was called ends the
                // chain.
                if (running) {
                    task.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    void stop() {
        running = false;
        handler.removeCallbacks(runnable);
    }
}
