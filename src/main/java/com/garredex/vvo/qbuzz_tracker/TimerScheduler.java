package com.garredex.vvo.qbuzz_tracker;

import android.os.Handler;
import android.os.Looper;

// Runs a task once, after a delay, on the main thread: every delayed step of the app touches views or the web view.
public final class TimerScheduler {

    private TimerScheduler() {
    }

    public static ScheduledTask schedule(Runnable task, long delayMs) {
        ScheduledTask scheduled = new ScheduledTask(task);
        scheduled.handler.postDelayed(scheduled, delayMs);
        return scheduled;
    }

    public static final class ScheduledTask implements Runnable {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable task;

        private ScheduledTask(Runnable task) {
            this.task = task;
        }

        // Keeps the task from running if it has not run yet.
        public void cancel() {
            handler.removeCallbacks(this);
        }

        @Override
        public void run() {
            task.run();
        }
    }
}
