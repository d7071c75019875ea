package com.lanteza.meter;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Calls its callback on the main looper every interval seconds, from one interval after it is
 * created until it is stopped.
 */
class RepeatingTimer {
    private static final ArrayList<RepeatingTimer> running = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long intervalMillis;
    private final Runnable tick;
    private boolean stopped;

    abstract static class TimerCallback {
        abstract void onTick(RepeatingTimer timer);
    }

    RepeatingTimer(double intervalSeconds, TimerCallback callback) {
        this.intervalMillis = Math.max(1L, (long) (intervalSeconds * 1000.0));
        this.tick = new Runnable() {
            @Override
            public void run() {
                if (!stopped) {
                    handler.postDelayed(this, intervalMillis);
                    callback.onTick(RepeatingTimer.this);
                }
            }
        };
        running.add(this);
        handler.postDelayed(tick, intervalMillis);
    }

    void stop() {
        stopped = true;
        handler.removeCallbacks(tick);
        running.remove(this);
    }

    void cancel() {
        stop();
    }

    /** Runs every running timer's callback now, as the app leaves the foreground. */
    static void flushAll() {
        for (RepeatingTimer timer : new ArrayList<>(running)) {
            timer.handler.removeCallbacks(timer.tick);
            timer.tick.run();
        }
    }
}
